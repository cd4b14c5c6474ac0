/*
 * Looks up strings by the app's integer ids through the StringIds.ids resource table and strips
 * every "$s" from them. Ids beyond the table return an error text instead of throwing.
 */
package se.pridatra.android.client.loader;

import android.content.res.Resources;

import se.pridatra.core.support.StringIds;
import se.pridatra.support.StringTable;

public class ResourceStrings implements StringTable {

	private Resources resources;

	public ResourceStrings(Resources resources) {
		this.resources = resources;
	}
	
	@Override
	public String getString(int id) {
		if (id < StringIds.ids.length) {
			return resources.getString(StringIds.ids[id]).replace("$s", "");
		}
		return "Invalid resourceId: " + id;
	}

	public Resources getResources() {
		return resources;
	}

	@Override
	public String format(byte color, Object msg) {
		return null;
	}

	@Override
	public String getText(int id) {
		return getString(id);
	}
	
}

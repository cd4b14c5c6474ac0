/*
 * Loads a drawable resource lazily. The first getBitmap decodes it and marks it owned; after
 * recycling, the field is null, so the next call decodes again. Resource id 255 is named R.ff.
 */
package se.pridatra.android.client.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import se.pridatra.android.client.loader.ResourceStrings;
import se.pridatra.support.Services;

public class ResourceBitmap extends CachedBitmap {

	private int resourceId;

	public ResourceBitmap(int resourceId) {
		super(null, "R."+Integer.toHexString(resourceId), false);
		this.resourceId = resourceId;
	}
	
	@Override
	public Bitmap getBitmap() {
		if(bitmap==null){
			bitmap = BitmapFactory.decodeResource(((ResourceStrings)Services.stringTable).getResources(), resourceId);
			BitmapDebugger.registerBitmap(bitmap, name);
			ownsBitmap = true;
		}
		return bitmap;
	}
	
}

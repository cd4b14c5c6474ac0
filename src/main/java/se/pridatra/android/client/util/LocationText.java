/*
 * Builds a marker's display name; while navigation is active, the name and the URL-encoded target
 * name are formatted into a text resource instead of being returned plain.
 */
package se.pridatra.android.client.util;

import se.pridatra.core.AppCore;
import se.pridatra.core.NavigationService;
import se.pridatra.model.Page;
import se.pridatra.util.Util;

public class LocationText {

    public static String getLocationName(Page marker) {
        NavigationService nav = AppCore.getInstance().navigation;

		String name = marker.getName();

        if (nav != null && nav.isActive()) {
			return Util.formatResource(956, name, Util.encodeUrl(nav.getTargetName()));
        } else {
            return name;
        }
    }

	public static String getLocationNameWithSuffix(Page marker, String suffix) {
		// Joined with a single space.
		return getLocationName(marker) + " " + suffix;
	}
}

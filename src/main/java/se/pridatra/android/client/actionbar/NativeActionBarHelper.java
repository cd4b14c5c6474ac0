/*
 * Adds nothing to MenuAwareHelper; create picks it on level 14 and up.
 */
package se.pridatra.android.client.actionbar;

import android.app.Activity;

public class NativeActionBarHelper extends MenuAwareHelper {

    protected NativeActionBarHelper(Activity activity) {
        super(activity);
    }

}

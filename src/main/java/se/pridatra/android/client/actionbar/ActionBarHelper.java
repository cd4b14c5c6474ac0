/*
 * Chooses an action-bar strategy by platform level and gives the activity hooks to call around
 * creation, menu inflation, menu preparation and title changes. The base versions do nothing, pass
 * the inflater through or return true, so subclasses override only what they need.
 */
package se.pridatra.android.client.actionbar;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import se.pridatra.android.client.util.device.DeviceInfo;

public abstract class ActionBarHelper {

    public static ActionBarHelper create(Activity activity) {
        // Level 14 and up gets the native helper, 11 to 13 the menu-aware one, and anything older
        // the compat one that draws its own bar.
        return DeviceInfo.sdkAtLeast14 ? new NativeActionBarHelper(activity)
                : (DeviceInfo.sdkAtLeast11 ? new MenuAwareHelper(activity) : new CompatActionBarHelper(activity));
    }

    protected Activity activity;

    protected ActionBarHelper(Activity activity) {
        this.activity = activity;
    }

    public void preCreate(Bundle savedInstanceState) {
    }

    public void postCreate(Bundle savedInstanceState) {
    }

    public MenuInflater wrapMenuInflater(MenuInflater inflater) {
        return inflater;
    }

    public boolean prepareMenu(Menu menu) {
        return true;
    }

    public void setTitle(CharSequence title, int resourceId) {
    }
}

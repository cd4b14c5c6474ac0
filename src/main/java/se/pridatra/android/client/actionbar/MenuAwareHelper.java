/*
 * Remembers the last menu passed to prepareMenu, then keeps the base behaviour of letting the menu
 * show.
 */
package se.pridatra.android.client.actionbar;

import android.app.Activity;
import android.view.Menu;

public class MenuAwareHelper extends ActionBarHelper {

    private Menu menu;

    protected MenuAwareHelper(Activity activity) {
        super(activity);
    }

    @Override
    public boolean prepareMenu(Menu menu) {
        this.menu = menu;
        return super.prepareMenu(menu);
    }

}

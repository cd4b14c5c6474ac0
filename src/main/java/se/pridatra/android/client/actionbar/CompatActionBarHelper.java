/*
 * Builds a hand-made action bar in a custom window title for platforms without a native one. The
 * activity calls preCreate before its content is set, because Android accepts window feature
 * requests only then, and calls postCreate afterwards. postCreate fills the custom title with a
 * home button and title text, then replays the activity's menu creation into a throwaway
 * CompatMenu so items flagged to show as actions become image buttons. The ids of those items are
 * collected by CompatMenuInflater as a side effect of inflating, so menus must be inflated through
 * wrapMenuInflater. prepareMenu later hides those ids in the real options menu so they are not
 * shown twice.
 */
package se.pridatra.android.client.actionbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.microemu.android.se.pridatra.lp.A1Navi.R;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A helper class to enable Action Bar functionality on Android pre 3.0 devices.
 */
public class CompatActionBarHelper extends ActionBarHelper {

    /**
     * Ids of menu items whose XML asks to show as an action; filled while inflating and read in
     * postCreate and prepareMenu. Because it is a set, inflating the same menu again adds no
     * duplicates.
     */
    protected Set<Integer> actionItemIds = new HashSet<Integer>();

    protected CompatActionBarHelper(Activity activity) {
        super(activity);
    }

    @Override
    public void preCreate(Bundle savedInstanceState) {
        // Must run before the activity sets its content view.
        activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    @Override
    public void postCreate(Bundle savedInstanceState) {
        // Puts the compat layout into the custom title area; this has to precede
        // setupCustomActionBar, which looks up the bar view inside that layout.
        activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar_compat);
        setupCustomActionBar();

        // Create temporarily menu and get Menu Items that are meant to be in Action Bar
        CompatMenu compatMenu = new CompatMenu(activity);
        // If the activity inflates through wrapMenuInflater, replaying its menu callbacks here
        // fills actionItemIds, so the id check below sees this menu's action items.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, compatMenu);
        activity.onPrepareOptionsMenu(compatMenu);
        // Buttons are appended in menu order, after the home button and the title.
        for (int i = 0; i < compatMenu.size(); i++) {
            MenuItem mi = compatMenu.getItem(i);
            if (actionItemIds.contains(mi.getItemId())) {
                addActionItem(mi);
            }
        }
    }

    /**
     * Does nothing when the compat layout has no bar view.
     */
    private void setupCustomActionBar() {
        ViewGroup actionBar = findActionBarView();
        if (actionBar != null) {
            // Creating LinearLayout.LayoutParams configured for main TextView title.
            // Setting weight to 1 so that the title takes the remaining space
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT);
            // A width of 0 with weight 1 makes the title take whatever width the buttons leave.
            params.weight = 1;

            // Default item on the left
            CompatMenu compatMenu = new CompatMenu(activity);
            // A synthetic home item that comes from no menu; it is added first and gets home
            // styling in addActionItem.
            ActionMenuItem mi = new ActionMenuItem(compatMenu, android.R.id.home, 0, activity.getString(R.string.app_name));
            mi.setIcon(R.drawable.largeicon_act);
            addActionItem(mi);

            // Adding main TextView Title with configured LayoutParams
            TextView title =
                    new TextView(activity, null, R.attr.actionbarCompatTitleStyle);
            title.setLayoutParams(params);

            title.setText(activity.getTitle());
            actionBar.addView(title);
        }
    }

    @Override
    public boolean prepareMenu(Menu menu) {
        for (Integer id : actionItemIds) {
            // Items are hidden rather than removed, so they stay in the menu and the bar buttons
            // can still select them. Every collected id is expected to exist in the menu passed
            // here.
            menu.findItem(id).setVisible(false);
        }
        return true;
    }

    @Override
    public void setTitle(CharSequence title, int resourceId) {
        // Does nothing when no view with this id exists; resourceId is not used.
        TextView titleView = (TextView) activity.findViewById(R.id.actionbar_compat_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public MenuInflater wrapMenuInflater(MenuInflater inflater) {
        return new CompatMenuInflater(activity, inflater);
    }

    /**
     * Wraps the activity's inflater so each inflate first scans the menu XML for action items and
     * then lets the real inflater build the menu.
     */
    private class CompatMenuInflater extends MenuInflater {
        MenuInflater delegate;

        public CompatMenuInflater(Context context, MenuInflater inflater) {
            super(context);
            delegate = inflater;
        }

        @Override
        public void inflate(int menuRes, Menu menu) {
            collectShowAsActionItems(menuRes);
            delegate.inflate(menuRes, menu);
        }

        private void collectShowAsActionItems(int menuRes) {
            XmlResourceParser parser = null;
            try {
                parser = activity.getResources().getXml(menuRes);

                // Walks the pull events by hand until END_DOCUMENT; only START_TAG and
                // END_DOCUMENT events are acted on.
                int eventType = parser.getEventType();
                int id = 0;
                boolean lookForEndOfFile = false;

                do {
                    switch (eventType) {
                        case XmlPullParser.START_TAG: {
                            String nodeName = parser.getName();
                            if (nodeName.equals("item")) {
                                // An item without android:id resolves to 0 and is skipped, since
                                // it could never be matched against menu items later.
                                id = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0);
                                if (id != 0) {
                                    // Read as a plain int, -1 when absent. Only values exactly
                                    // equal to ALWAYS or IF_ROOM are collected, so a combined
                                    // value such as IF_ROOM with WITH_TEXT (1 + 4 = 5) is not.
                                    int showAsAction = parser.getAttributeIntValue("http://schemas.android.com/apk/res/android", "showAsAction", -1);
                                    if (showAsAction == MenuItem.SHOW_AS_ACTION_ALWAYS || showAsAction == MenuItem.SHOW_AS_ACTION_IF_ROOM) {
                                        actionItemIds.add(id);
                                    }
                                }
                            }
                            break;
                        }
                        case XmlPullParser.END_DOCUMENT: {
                            lookForEndOfFile = true;
                            break;
                        }
                    }
                    eventType = parser.next();
                } while (lookForEndOfFile != true);

            } catch (XmlPullParserException e) {
                // Parse and I/O errors both become the unchecked InflateException, so inflate
                // keeps MenuInflater's signature.
                throw new InflateException("Error inflating menu XML", e);
            } catch (IOException e) {
                throw new InflateException("Error inflating menu XML", e);
            } finally {
                // Closes the resource parser on every path, including after an error.
                if (parser != null)
                    parser.close();
            }
        }
    }

    private ViewGroup findActionBarView() {
        return (ViewGroup) activity.findViewById(R.id.actionbar_compat);
    }

    /**
     * Builds an image button for the item and appends it to the bar, returning null and adding
     * nothing if the bar view is missing. A click forwards the item to the activity's normal menu
     * selection handling, so bar buttons and menu entries go through the same code.
     */
    private View addActionItem(final MenuItem item) {
        int id = item.getItemId();

        ViewGroup actionBar = findActionBarView();
        if (actionBar == null) {
            return null;
        }

        // The home item gets its own style, its own width and a fixed view id.
        ImageButton actionBarItem = new ImageButton(activity, null,
                id == android.R.id.home ? R.attr.actionbarCompatItemHomeStyle : R.attr.actionbarCompatItemStyle);
        if (id == android.R.id.home) {
            actionBarItem.setId(R.id.actionbar_compat_home_item);
        }

        actionBarItem.setLayoutParams(new ViewGroup.LayoutParams((int)activity.getResources().getDimension((id == android.R.id.home ?
                R.dimen.actionbar_compat_button_home_width : R.dimen.actionbar_compat_button_width)),
                ViewGroup.LayoutParams.FILL_PARENT));

        // The map item is given the compat refresh item's view id.
        if (id == R.id.menu_map) {
            actionBarItem.setId(R.id.actionbar_compat_item_refresh);
        }

        // The padding dimension is converted to whole pixels by truncation and used on all four
        // sides.
        int resId = (int) activity.getResources().getDimension(R.dimen.actionbar_icon_padding);
        actionBarItem.setPadding(resId, resId, resId, resId);
        actionBarItem.setImageDrawable(item.getIcon());
        actionBarItem.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        actionBarItem.setContentDescription(item.getTitle());

        if (id == android.R.id.home) {
            // Home is disabled, so its click listener does not fire while it stays disabled.
            actionBarItem.setEnabled(false);
        }

        actionBarItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }
        });

        actionBar.addView(actionBarItem);
        return actionBarItem;
    }
}

/*
 * Presents the top-level search menu and starts the search screen that matches the chosen row.
 * Each FindItem carries a drawable name, a label and the label's string resource id, and that id
 * doubles as the row's stable id. The click handler switches on that id to pick
 * FindPlacesActivity, or FindGeneralActivity with an activity type and context written into the
 * intent. Person and company rows are added only when ItemTable reports the matching item kinds,
 * and a "showOLS" extra opens the search UI straight away.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.Tracker;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.model.ItemTable;

public final class FindActivity extends LocalSearchBaseActivity
{
    /**
     * Holds the menu rows in the order they are added, which is also their order on screen.
     */
    CompositeAdapter<CompositeAdapter.AdapterItem> adapter;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (!checkReady())
            return;

        setContentView(R.layout.activity_find);
        setTitle(getString(R.string.BUTTON_FIND));

        ListView listView = (ListView)findViewById(android.R.id.list);
        adapter = new CompositeAdapter<CompositeAdapter.AdapterItem>(this,
                                                                     R.layout.composite_list_item_level_1_no_icon);

        // The ids are the resource ids matched in the click handler below
        adapter.addItem(new FindItem("find_p_o_i_sic", getString(R.string.BUTTON_PLACES),
                                     R.string.BUTTON_PLACES));
        adapter.addItem(new FindItem("find_address_sic", getString(R.string.BUTTON_ADDRESS),
                                     R.string.BUTTON_ADDRESS));
        adapter.addItem(new FindItem("find_intersection_sic", getString(R.string.BUTTON_INTERSECTION),
                                     R.string.BUTTON_INTERSECTION));
        adapter.addItem(new FindItem("find_position_sic", getString(R.string.BUTTON_POSITION),
                                     R.string.BUTTON_POSITION));

        // Person and company rows depend on flags in ItemTable, so the menu has four to six rows.
        if (ItemTable.hasStaticItems)
            adapter.addItem(new FindItem("find_person_sic", getString(R.string.BUTTON_PERSON),
                                         R.string.BUTTON_PERSON));

        if (ItemTable.hasInstanceItems)
            adapter.addItem(new FindItem("find_company_sic", getString(R.string.BUTTON_COMPANY),
                                         R.string.BUTTON_COMPANY));

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                // Routing uses the row's stable id rather than its position, so it does not depend
                // on which optional rows were added.
                FindItem item = (FindItem)adapter.getItem(pos);
                Intent intent = null;
                // The cast loses nothing because every id was passed in as an int string resource
                // id.
                switch ((int)item.getStableId())
                {
                    case R.string.BUTTON_ADDRESS:
                        intent = ActivityIntents.createIntent(FindActivity.this,
                                                              FindGeneralActivity.class);
                        putActivityType(intent, 5);
                        ActivityIntents.setActivityContext(intent, 1);
                        break;

                    case R.string.BUTTON_COMPANY:
                        intent = ActivityIntents.createIntent(FindActivity.this,
                                                              FindGeneralActivity.class);
                        putActivityType(intent, 4);
                        ActivityIntents.setActivityContext(intent, 3);
                        break;

                    case R.string.BUTTON_INTERSECTION:
                        intent = ActivityIntents.createIntent(FindActivity.this,
                                                              FindGeneralActivity.class);
                        putActivityType(intent, 7);
                        ActivityIntents.setActivityContext(intent, 4);
                        break;

                    case R.string.BUTTON_PERSON:
                        intent = ActivityIntents.createIntent(FindActivity.this,
                                                              FindGeneralActivity.class);
                        putActivityType(intent, 6);
                        ActivityIntents.setActivityContext(intent, 2);
                        break;

                    // Places opens its own activity and needs no type or context extras.
                    case R.string.BUTTON_PLACES:
                        intent = ActivityIntents.createIntent(FindActivity.this,
                                                              FindPlacesActivity.class);
                        break;

                    case R.string.BUTTON_POSITION:
                        intent = ActivityIntents.createIntent(FindActivity.this,
                                                              FindGeneralActivity.class);
                        putActivityType(intent, 9);
                        ActivityIntents.setActivityContext(intent, 5);
                        break;
                }

                // intent stays null only for an id that matches no case, and then nothing is
                // started.
                if (intent != null)
                    ActivityIntents.startActivity(FindActivity.this, intent);
            }

        });

        if (getIntent() != null)
        {
            // A true "showOLS" extra opens the search UI as soon as the menu is built.
            if (getIntent().getBooleanExtra("showOLS", false))
            {
                onSearchRequested();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (!restarting && checkReady())
            return;
    }

    public class FindItem extends CompositeAdapter.AdapterItem
    {
        String label = null;
        /**
         * The string resource id of the label; it stays -1 only until the constructor sets it.
         */
        long resourceId = -1;
        String drawableName;

        public FindItem(String drawableName, String label, long resourceId)
        {
            this.drawableName = drawableName;
            this.label = label;
            this.resourceId = resourceId;
        }

        @Override
        public String getTitle()
        {
            return label;
        }

        @Override
        public void loadImage(ImageView view)
        {
            // getIdentifier returns 0 when no drawable has that name.
            int normalDrawableId = getResources().getIdentifier(drawableName, "drawable",
                                                               getApplicationContext().getPackageName());

            // Looks for a pressed variant named by appending "_selected", such as
            // "find_address_sic_selected" for the address row.
            int selectedDrawableId = getResources().getIdentifier(drawableName + "_selected", "drawable",
                                                                  getApplicationContext().getPackageName());

            // Without a selected variant, the row uses the plain image in every state.
            if (selectedDrawableId != 0)
            {
                StateListDrawable drawable = new StateListDrawable();
                drawable.addState(new int[]{android.R.attr.state_pressed},
                                  getResources().getDrawable(selectedDrawableId));
                drawable.addState(new int[]{android.R.attr.state_focused},
                                  getResources().getDrawable(selectedDrawableId));
                // The empty state set matches any state and StateListDrawable uses the first
                // match, so this entry comes last, after the pressed and focused ones.
                drawable.addState(new int[]{},
                                  getResources().getDrawable(normalDrawableId));
                view.setImageDrawable(drawable);
            }
            else
            {
                view.setImageResource(normalDrawableId);
            }
        }

        @Override
        public long getStableId()
        {
            return resourceId;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The back event is logged after the default back handling has run.
        Tracker.logEvent(this, "Back from search page");
    }
}

/*
 * Lists the stops of the route held by AppCore's navigation, keeping the Page objects alongside
 * the display strings so a tapped position maps back to its stop. The list is rebuilt from the
 * route in onResume and after handleReroute. handleReroute runs for the launch intent and for each
 * new intent delivered to the running screen. The Reroute extra is removed once acted on, so the
 * same intent does not trigger a second reroute.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.core.AppCore;
import se.pridatra.model.Page;
import se.pridatra.speech.DriveRoute;

/**
 * The itinerary: the stops of the current route still ahead, in order, the last one being the
 * destination. With the extra "Reroute" (a stop was just added) the route is computed again; with
 * "BottomBar" the map/itinerary tabs show, the map tab going back. A tap on a stop shows it.
 */
public class TravelPlanActivity extends BaseActivity
{
	/**
	 * Same order and size as the adapter rows; showStops clears and fills both together.
	 */
	private final ArrayList<Page> stops = new ArrayList<Page>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!checkReady())
		{
			return;
		}
		setContentView(R.layout.activity_travel_plan);
		setTitle(getString(R.string.GENERAL_ITINERARY));

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView list = (ListView) findViewById(android.R.id.list);
		// The empty view shows when there is no route or it has no stops.
		list.setEmptyView(findViewById(android.R.id.empty));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = ActivityIntents.createIntent(TravelPlanActivity.this, DestinationInfoActivity.class);
				DestinationInfoActivity.putPage(intent, stops.get(position));
				ActivityIntents.startActivity(TravelPlanActivity.this, intent);
			}
		});

		View bottomBar = findViewById(R.id.bottom_bar);
		if (getIntent().getBooleanExtra("BottomBar", false))
		{
			bottomBar.setVisibility(View.VISIBLE);
			((RadioButton) bottomBar.findViewById(R.id.radio2)).setChecked(true);
			bottomBar.findViewById(R.id.radio1).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
		}
		else
		{
			bottomBar.setVisibility(View.GONE);
		}
		handleReroute(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Needed so that getIntent afterwards returns this intent instead of the launch one.
		setIntent(intent);
		handleReroute(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// adapter is null when checkReady failed in onCreate, and showStops would then throw.
		if (adapter != null)
		{
			showStops();
		}
	}

	private void handleReroute(Intent intent)
	{
		// Acts only when a route exists; with no route the extra stays in place and the list is
		// only refreshed.
		if (intent.getBooleanExtra("Reroute", false) && AppCore.getInstance().navigation.getRoute() != null)
		{
			// With the extra gone, a later handleReroute on this same intent does not reroute
			// again.
			intent.removeExtra("Reroute");
			AppCore.getInstance().navigation.reroute();
			Toast.makeText(this, R.string.INFO_REROUTING, Toast.LENGTH_SHORT).show();
		}
		// The stops are read right after reroute() returns, and onResume reads them again later.
		showStops();
	}

	private void showStops()
	{
		stops.clear();
		adapter.clear();
		DriveRoute route = AppCore.getInstance().navigation.getRoute();
		if (route != null)
		{
			Vector routes = route.getRoutes();
			for (int i = 0; i < routes.size(); i++)
			{
				Page stop = (Page) routes.elementAt(i);
				stops.add(stop);
				// The first stop shows as "1. " plus its name: rows are numbered from 1, while
				// positions start at 0.
				adapter.add((i + 1) + ". " + stop.getName());
			}
		}
		adapter.notifyDataSetChanged();
	}
}

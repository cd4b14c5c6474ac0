/*
 * Shows the routes from a transit search, one row per route, and opens the details screen for a
 * tapped row. putRoutesExtra packs the routes into the intent as a binary array. onCreate reads
 * them once, and the same array backs both the list rows and the position lookup in
 * openRouteDetails. On resume the subtitle gives the day span from the first route's start to the
 * last route's end.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.model.Route;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.support.Services;
import se.pridatra.support.Timestamp;
import se.pridatra.util.Util;

public class PublicTransportResultsActivity extends BaseActivity
{
	private Route[] routes;
    private SimpleAdapter routeAdapter;
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!checkReady())
		{		
			return;
		}

		setContentView(R.layout.activity_publictransport_results);
		
		setTitle(getString(R.string.PUBLIC_TRANSPORT_TRIP_SUGGESTIONS));
		
		routes = loadRoutes();
		if (routes == null)
		{
			// An empty result is stored as no array at all.
			routes = new Route[0];
		}
		
    	ListView listView = (ListView)findViewById(android.R.id.list);
    	
    	ArrayList<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();
    	fillRouteList(entries);

    	routeAdapter = new SimpleAdapter(this, entries,
        		R.layout.composite_list_item_two_row_with_arrow_no_icon,
                new String [] {"text1", "text2", "text3" },
                new int [] {R.id.text1, R.id.text2, R.id.text3 });
 
        listView.setAdapter(routeAdapter);
       
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        	{
        		openRouteDetails(position);
        	}
        });        
	}
	
    @Override
    protected void onPause()
    {
    	super.onPause();
	}

    @Override
    protected void onResume()
	{	
		super.onResume();
		if (restarting || !checkReady())
		{
			return;
		}
		
		setSubtitle(buildRouteTitle());
	}
    
	/**
	 * Also marks the intent with activity type 2. On an IOException the routes are left out and
	 * only a log entry is written.
	 */
	public static void putRoutesExtra(Intent intent, Route[] routes)
	{
		BaseActivity.putActivityType(intent, 2);

		try
		{
			ActivityIntents.putBinaryArray(intent, "se.pridatra.android.client.data", routes);
		}
		catch (IOException e)
		{
			Services.logger.error("Failed to put routes in intent", e);
		}
	}
	
	private Route[] loadRoutes()
	{
		try
		{
			return ActivityIntents.getBinaryArray(getIntent(), "se.pridatra.android.client.data", Route.class);
		}
		catch (IOException e)
		{
			// A read failure gives null routes, which onCreate treats as an empty result.
			return null;
		}
	}
		
	/**
	 * text1 holds the route's toString text and text2 its step summary; text3 is never filled.
	 */
	private void fillRouteList(List<HashMap<String, String>> list)
	{
		list.clear();
		for (Route route : routes)
		{
	    	HashMap<String, String> entry = new HashMap<String, String>();
			entry.put("text1", route.toString());
			if (route.getSteps() != null && route.getSteps().length > 0)
			{
				// Routes without steps leave "text2" unset, so that line of the row stays empty.
				entry.put("text2", route.describeCount() + ": " + route.describeSteps());
			}

			list.add(entry);
		}
	}

	private void openRouteDetails(int position)
	{
		Intent intent = new Intent(this, PublicTransportDetailsActivity.class);
		// Row positions equal array indices, because fillRouteList adds one entry per route in
		// array order.
		PublicTransportDetailsActivity.putRouteExtra(intent, routes[position]);
		startActivity(intent);
	}

	/**
	 * Returns null when there are no routes. Otherwise it formats the day of the first visible
	 * step's start in the first route and of the last visible step's end in the last route. When
	 * both format the same it gives one day, otherwise "first - last".
	 */
	private String buildRouteTitle()
	{
		if (routes == null || routes.length == 0)
		{
			return null;
		}

		Route firstRoute = routes[0];
		Route lastRoute = routes[routes.length - 1];
		Timestamp firstTime = firstRoute.getFirstVisibleStep().startTime;
		Timestamp lastTime = lastRoute.getLastVisibleStep().endTime;

		String firstDate = Util.formatDayMonth(firstTime);
		String lastDate = Util.formatDayMonth(lastTime);
		StringBuffer buf = new StringBuffer();
		if (firstDate.equals(lastDate))
		{
			buf.append(firstDate);
		}
		else
		{
			buf.append(firstDate).append(" - ").append(lastDate);
		}

		return buf.toString();
	}
}

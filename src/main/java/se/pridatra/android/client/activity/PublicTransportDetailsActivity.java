/*
 * Shows a single route that putRouteExtra stored in the launching intent as binary data and that
 * onCreate reads back with the same key. Each step that is not skipped becomes a map of three
 * strings, which a SimpleAdapter binds by key to the three text views of the row layout. When the
 * route cannot be read or has no steps, the screen closes at once.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.model.Route;
import se.pridatra.model.Step;
import se.pridatra.support.Services;
import se.pridatra.util.Util;

/**
 * One public-transport trip: its number of changes as the subtitle and each visible step with its
 * times, instruction and distance.
 */
public class PublicTransportDetailsActivity extends BaseActivity
{
	/**
	 * Used for both writing and reading, so the two sides always match.
	 */
	private static final String ROUTE_KEY = "se.pridatra.android.client.route";

	public static void putRouteExtra(Intent intent, Route route)
	{
		try
		{
			// A failure to store is only logged; the caller is not told and can still start the
			// screen with that intent.
			ActivityIntents.putBinary(intent, ROUTE_KEY, route);
		}
		catch (IOException e)
		{
			Services.logger.error("Failed to store route", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!checkReady())
		{
			return;
		}
		setContentView(R.layout.activity_publictransport_details);
		setTitle(getString(R.string.PUBLIC_TRANSPORT_TRIP_SUGGESTIONS));

		Route route = null;
		try
		{
			route = ActivityIntents.getBinary(getIntent(), ROUTE_KEY, Route.class);
		}
		catch (IOException e)
		{
			Services.logger.error("Failed to read route", e);
		}
		// A failed read leaves route null and ends here too, so a bad extra never shows an empty
		// list.
		if (route == null || route.getSteps() == null)
		{
			finish();
			return;
		}
		setSubtitle(route.describeCount());

		ArrayList<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();
		for (Step step : route.getSteps())
		{
			// type 1 steps are not shown, as in the result list
			if (step == null || step.type == 1)
			{
				continue;
			}
			HashMap<String, String> entry = new HashMap<String, String>();
			// Gives, for example, "08:10 - 08:42" when both times exist, "08:10" when the end is
			// missing, and " - 08:42" when only the end is known.
			String times = (step.startTime != null ? Util.formatTimeOfDay(step.startTime) : "")
					+ (step.endTime != null ? " - " + Util.formatTimeOfDay(step.endTime) : "");
			entry.put("text1", times + "  " + (step.name != null ? step.name : ""));
			// The instruction wins over the street; with neither, the second row is empty.
			entry.put("text2", step.instruction != null ? step.instruction : (step.street != null ? step.street : ""));
			// A distance of zero or less leaves the third text empty instead of printing a zero
			// length.
			entry.put("text3", step.distance > 0 ? Util.formatDistance(step.distance, false) : "");
			entries.add(entry);
		}
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(new SimpleAdapter(this, entries, R.layout.composite_list_item_two_row_with_arrow_no_icon,
				new String[] { "text1", "text2", "text3" }, new int[] { R.id.text1, R.id.text2, R.id.text3 }));
	}
}

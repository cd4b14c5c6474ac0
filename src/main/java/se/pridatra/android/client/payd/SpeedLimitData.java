/*
 * Builds the speed-limit table with exactly one period, and does so only in the constructor. That
 * period holds one Stop per class in LIMITS, in ascending order, and every distance starts at
 * zero.
 */
package se.pridatra.android.client.payd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import se.pridatra.core.model.data.Route;
import se.pridatra.core.model.data.Stop;

/**
 * Distance driven per speed limit for the pay-as-you-drive profile. Each entry is one period; its
 * stops are the speed limit classes, with start the distance driven there and end the part of it
 * driven above the limit. No trips are recorded on the device, so every class starts at zero.
 */
public class SpeedLimitData {

	/**
	 * The speed limit classes; their order is the order of the stops.
	 */
	private static final int[] LIMITS = { 30, 50, 70, 90, 110, 130 };

	public final List<Route> entries = new ArrayList<Route>();

	public SpeedLimitData(Context context) {
		Route period = new Route();
		period.stops = new Stop[LIMITS.length];
		for (int i = 0; i < LIMITS.length; i++) {
			Stop stop = new Stop();
			// The title is the limit written as text, e.g. "30".
			stop.title = String.valueOf(LIMITS[i]);
			stop.start = 0;
			stop.end = 0;
			period.stops[i] = stop;
		}
		// Only one period is ever added, so entries always has size 1.
		entries.add(period);
	}
}

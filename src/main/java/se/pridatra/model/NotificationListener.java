/*
 * Abstract callback set for route, traffic, warning and start/stop events, plus a static table
 * mapping a notification type index to an interval.
 */
package se.pridatra.model;

import se.pridatra.route.RouteInfo;
import se.pridatra.route.TrafficMessage;
import se.pridatra.util.Warning;

public abstract class NotificationListener {

	private static int[] intervals = { 10, 8, 6, 5, 2, 4, 3, 15 };

	public abstract void onBinaryEvent(RouteInfo routeInfo);

	public abstract void onStateEvent(TrafficMessage message);

	public abstract void onCameraWarning(Warning warning);

	public abstract void onStateChanged(TrafficMessage message);

	public abstract void onDataChanged(Warning warning);

	public abstract void onCameraDistance(Warning warning);

	public abstract void onStart();

	public abstract void onStop();

	/**
	 * The type is an array index, so getInterval(4) returns 2; types 8 and above throw
	 * IllegalArgumentException.
	 */
	public static int getInterval(int type) {
		if (type >= intervals.length) {
			throw new IllegalArgumentException("Illegal notification type: " + type);
		}
		return intervals[type];
	}
}

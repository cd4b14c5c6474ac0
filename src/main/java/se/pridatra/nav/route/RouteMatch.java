/*
 * Pairs the nearest RoadSegment with its adjusted distance, as returned by RouteData.lookup.
 */
package se.pridatra.nav.route;

import se.pridatra.support.Services;

public class RouteMatch {

	public RoadSegment segment;
	public float distance;
	
	public RouteMatch (RoadSegment seg, float distance) {
		this.segment = seg;
		this.distance = distance;
	}
	
	public String toString () {
		return distance + ": " + segment;
	}
	
	public int getOffRouteHysteresis () {
		// Distance divided by 15, rounded and capped at 5; e.g. 90 gives 6, capped to 5.
		int hys = Math.min (5, Services.mathUtil.roundToInt (distance / 15));
		Services.logger.log ("getOffRouteHysteres " + distance + " -> " + hys);
		return hys;
	}
	
	public static float adjustDistance (float dist, int bearingDelta) {
		// Integer division halves the bearing, e.g. 45 adds 22.
		return dist + bearingDelta / 2;
	}
}

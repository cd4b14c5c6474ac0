/*
 * Position with a heading byte, plus a helper that shifts a run of such points sideways to trace a
 * line parallel to a route. offsetPositions converts a screen offset into degrees at the first
 * point's latitude. It moves the first point perpendicular to its heading and each later point
 * along the bisector of the previous and current headings.
 */
package se.pridatra.route;

import se.pridatra.model.GeoPoint;
import se.pridatra.nav.route.RoadSegment;
import se.pridatra.support.MathUtil;
import se.pridatra.support.Services;

public class HeadingPoint extends GeoPoint {
	
	public byte heading;

	public HeadingPoint(int latitude, int longitude, byte heading) {
		super(latitude, longitude);
		this.heading = heading;
	}

	public HeadingPoint(float latitude, float longitude, byte heading) {
		super(latitude, longitude);
		this.heading = heading;
	}

	/**
	 * Heading plays no part in equality or hashing; both come from GeoPoint alone.
	 */
	@Override
	public boolean equals(Object other) {
		return super.equals(other);
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
	/**
	 * Decodes heading as six degrees per step, taking 60 off from step 60 upward, then folds
	 * results above 180 into negatives: 30 gives 180, 45 gives 270 then -90, and 70 gives 360 %
	 * 360 = 0.
	 */
	public int headingDegrees() {
		int dir;
		if (heading < 60) {
			dir = heading * 6 % 360;
		} else {
			dir = (heading * 6 - 60) % 360;
		}
		if (dir > 180) dir -= 360;
		return dir;
	}
	
	public static HeadingPoint[] offsetPositions(HeadingPoint[] points, int start, int length, float pixelsPerMeter, float offset) {
		try {
			MathUtil mu = Services.mathUtil;
			float anchorLat = mu.cosLatitude(points[start].latitude);
			// The separation is scaled by the cosine of the start point's latitude, which must be
			// non-zero.
			float separation = offset / (pixelsPerMeter / anchorLat);
			HeadingPoint p0 = points[start];
			float heading0 = p0.headingDegrees();
			float perpLatStep0 = separation * mu.sinDegrees(heading0 - 90);
			float perpLonStep0 = separation / anchorLat * mu.cosDegrees(heading0 - 90);
			HeadingPoint[] result = new HeadingPoint[length];
			result[0] = new HeadingPoint(p0.latitude + perpLatStep0, p0.longitude + perpLonStep0, p0.heading);
			int offsetIndex = 1;
			for (int i = 1; i < length; i++) {
				HeadingPoint p1 = points[start + i];
				float heading1 = p1.headingDegrees();
				float averageHeading = RoadSegment.meanBearing(heading0, heading1);
				// Dividing by the cosine of half the turn keeps the shifted corner at the full
				// separation from both legs; a 60-degree turn gives separation / cos 30, about
				// 1.15 times.
				float bisectingOffset = separation / mu.cosDegrees(RoadSegment.angleDifference(heading0, heading1) / 2);
				float perpLatStep1 = bisectingOffset * mu.sinDegrees(averageHeading - 180);
				float perpLonStep1 = bisectingOffset * mu.cosDegrees(averageHeading - 180) / anchorLat;
				result[offsetIndex] = new HeadingPoint(p1.latitude + perpLatStep1, p1.longitude + perpLonStep1, p1.heading);
				offsetIndex++;
				heading0 = heading1;
			}
			return result;
		} catch (Exception e) {
			Services.logger.error("getOffsettedPositions: " + GeoPoint.encodePath(points), e);
			// Any failure, such as start + length running past the array, returns the unshifted
			// input, whose length may differ from length.
			return points;
		}
	}
	
}

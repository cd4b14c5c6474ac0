/*
 * Produces a copy of a polyline shifted sideways by half its stroke width. withOffset copies color
 * and stroke width and picks the side from mirror. offsetPositions does the geometry. It moves the
 * first and last points perpendicular to their segment. It moves each inner point along the mean
 * bearing of its two segments, lengthening the shift at bends so both neighbouring segments stay
 * the same distance away.
 */
package se.pridatra.route;

import se.pridatra.model.GeoPoint;
import se.pridatra.nav.route.RoadSegment;
import se.pridatra.support.MathUtil;
import se.pridatra.support.Services;

public class RoutePath {
	public int color = 0;
	public int offset = 0;
	public int strokeWidth = 0;
	public int direction = 0;
	public GeoPoint[] positions = null;

	public RoutePath withOffset(float resolution, boolean mirror) {
		// e.g. strokeWidth 7 gives 3.5, or -3.5 when mirrored; offset and direction are not
		// carried into the new path.
		float objOffset = strokeWidth / 2.0F;
		if (mirror) {
			objOffset = - objOffset;
		}

		RoutePath path = new RoutePath();
		path.color = color;
		path.strokeWidth = strokeWidth;
		path.positions = RoutePath.offsetPositions(positions, 0, positions.length, resolution, objOffset);

		return path;
	}

	public static GeoPoint[] offsetPositions(GeoPoint[] inPoint, int i0, int length, float resolution, float offset) {
		try {
			MathUtil mathUtil = Services.mathUtil;
			float lat = mathUtil.cosLatitude(inPoint[i0].latitude);

			float scale = offset / (resolution / lat);
			// Longitude degrees shrink by cos(latitude), so the longitude shift is divided once
			// more by that factor, taken at the first point only.
			float scaleX = scale / lat;

			GeoPoint p0 = inPoint[i0];
			GeoPoint p1 = inPoint[i0 + 1];

			float bearing = p0.bearingTo(p1);
			float angle = bearing - 90.0F;
			float dx = mathUtil.sinDegrees(angle) * scale;
			float dy = mathUtil.cosDegrees(angle) * scaleX;

			GeoPoint[] pos = new GeoPoint[length];
			pos[0] = new GeoPoint(p0.latitude + dx, p0.longitude + dy);
			int index = 1;
			for (int i = 1, n = length - 1; i < n; ++i, ++index) {
				GeoPoint current = inPoint[i0 + i];
				p1 = inPoint[i0 + i + 1];

				float newBearing = current.bearingTo(p1); // use new point as base
				float meanBearing = RoadSegment.meanBearing(bearing, newBearing);

				// At a 60 degree turn the half angle is 30 and cos 30 is about 0.866, so the shift
				// grows by about 15 percent to keep its distance from both segments.
				float offsetScaled = scale / mathUtil.cosDegrees(RoadSegment.angleDifference(bearing, newBearing) / 2.0F);
				float next = meanBearing - 180.0F;
				dx = mathUtil.sinDegrees(next) * offsetScaled;
				dy = offsetScaled * mathUtil.cosDegrees(next) / lat;
				pos[index] = new GeoPoint(current.latitude + dx, current.longitude + dy);
				bearing = newBearing;
			}

			// last
			angle = bearing + 90.0F;
			// bearing + 90 is the opposite of bearing - 90, so subtracting puts the last point on
			// the same side as the first; p1 now holds the last input point, or the second one
			// when length is 2 and the loop never ran.
			dx = scale * mathUtil.sinDegrees(angle);
			dy = scaleX * mathUtil.cosDegrees(angle);
			pos[index] = new GeoPoint(p1.latitude - dx, p1.longitude - dy);

			return pos;
		} catch (Exception e) {
			// Any failure, such as fewer than two points, logs the path and returns the whole
			// input array unshifted.
			Services.logger.error("getOffsettedPositions: " + GeoPoint.encodePath(inPoint), e);
		}

		return inPoint;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("color=");
		buffer.append(color);
		buffer.append(";strokeWidth=");
		buffer.append(strokeWidth);
		buffer.append(";positions=");
		buffer.append(GeoPoint.encodePath(positions));

		return buffer.toString();
	}

}

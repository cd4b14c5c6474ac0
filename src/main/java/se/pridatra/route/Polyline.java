/*
 * Flat polyline of latitude/longitude pairs that can produce a copy shifted sideways by a screen
 * offset. Unlike HeadingPoint.offsetPositions, headings come from bearings between consecutive
 * vertices, and the last vertex is shifted perpendicular to the final leg rather than along a
 * bisector.
 */
package se.pridatra.route;

import se.pridatra.model.GeoPoint;
import se.pridatra.nav.route.RoadSegment;
import se.pridatra.support.MathUtil;
import se.pridatra.support.Services;

public class Polyline {
	public short minZoom = 0;
	public short zoom = -1;
	public float[] coords = null;
	public RouteSegment segment = null;

	public Polyline(float[] coords, short segmentLength, short zoom) {
		this.coords = coords;
		this.zoom = segmentLength;
		this.minZoom = zoom;
	}

	public float[] offsetPath(float pixelsPerMeter, float offset) {
		// coords holds two floats per vertex, so the vertex count is passed as end.
		return offsetSegment(0, coords.length / 2, pixelsPerMeter, offset);
	}

	/**
	 * Reads vertices start through start + end - 1 and needs at least two of them; the result has
	 * the size of coords, its first 2 * end entries are written and any others stay 0.
	 */
	public float[] offsetSegment(int start, int end, float pixelsPerMeter, float offset) {
		MathUtil mu = Services.mathUtil;
		float anchorLat = mu.cosLatitude(coords[2 * start]);
		float separation = offset / (pixelsPerMeter / anchorLat);
		float lonScaleFactor = separation / anchorLat;
		GeoPoint p0 = new GeoPoint(coords[2 * start], coords[2 * start + 1]);
		GeoPoint p1 = new GeoPoint(coords[2 * start + 2], coords[2 * start + 3]);
		float heading0 = p0.bearingTo(p1);
		float perpLatStep0 = separation * mu.sinDegrees(heading0 - 90);
		float perpLonStep0 = lonScaleFactor * mu.cosDegrees(heading0 - 90);
		float[] path = new float[coords.length];
		path[0] = p0.latitude + perpLatStep0;
		path[1] = p0.longitude + perpLonStep0;
		int outIndex = 2;
		for (int i = 1; i < (end - 1); i++) {
			p0 = new GeoPoint(coords[2 * (start + i)], coords[2 * (start + i) + 1]);
			p1 = new GeoPoint(coords[2 * (start + i + 1)], coords[2 * (start + i + 1) + 1]);
			float heading1 = p0.bearingTo(p1);
			float averageHeading = RoadSegment.meanBearing(heading0, heading1);
			// A straight continuation (difference 0) keeps the plain separation, and sharper turns
			// lengthen it by 1 / cos(half the turn).
			float bisectingOffset = separation / mu.cosDegrees(RoadSegment.angleDifference(heading0, heading1) / 2);
			float perpLatStep1 = bisectingOffset * mu.sinDegrees(averageHeading - 180);
			float perpLonStep1 = bisectingOffset * mu.cosDegrees(averageHeading - 180) / anchorLat;
			path[outIndex++] = p0.latitude + perpLatStep1;
			path[outIndex++] = p0.longitude + perpLonStep1;
			heading0 = heading1;
		}
		// Subtracting the step for heading + 90 lands on the same side as the heading - 90 shift
		// used for the first vertex.
		float heading1 = heading0 + 90;
		float perpLatStep1 = separation * mu.sinDegrees(heading1);
		float perpLonStep1 = lonScaleFactor * mu.cosDegrees(heading1);
		path[outIndex++] = p1.latitude - perpLatStep1;
		path[outIndex++] = p1.longitude - perpLonStep1;
		return path;
	}

	public void clearCoords() {
		coords = null;
	}

}

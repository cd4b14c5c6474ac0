/*
 * Holds one road polyline with its class byte, one-way flag and speeds, and derives offset
 * outlines, sign codes and a heading-weighted distance for matching positions. RouteData calls
 * computeOffsets right after building it, so outerPoints and innerPoints stay null until then;
 * release drops only points.
 */
package se.pridatra.nav.route;

import se.pridatra.model.Waypoint;
import se.pridatra.support.MathUtil;
import se.pridatra.support.Services;
import se.pridatra.util.Evaluator;

public final class RoadSegment implements Releasable, Evaluator {

	public float[] points;
	public float[] outerPoints;
	public float[] innerPoints;

	/**
	 * High nibble is a category, low nibble a class number; these drive sign codes, outline width
	 * and evaluate.
	 */
	public final byte roadClass;
	
	public boolean oneWay;
	public short averageSpeed;
	public short speedLimit;

	public RoadSegment (float[] points, byte roadClass) {
		this.points = points;
		this.roadClass = roadClass;
		this.oneWay = true;
		this.averageSpeed = 0;
		this.speedLimit = 0;
	}

	public RoadSegment (float[] points, byte roadClass, boolean oneWay, short speedAvg, short speedLimit) {
		this.points = points;
		this.roadClass = roadClass;
		this.oneWay = oneWay;
		this.averageSpeed = speedAvg;
		this.speedLimit = speedLimit;
	}

	public void release () {
		points = null;
	}

	/**
	 * Example: 0x12 has category 0x10 and number 2, giving 226; 0x42 gives 225.
	 */
	public int getSignCode () {
		int category = roadClass & 0xf0;
		int num = roadClass & 0x0f;
		
		if (num == 1) {
			return 227;
		} else if (num == 2) {
			if (category == 0x10 || category == 0x20 || category == 0x30) {
				return 226;
			} else {
				return 225;
			}
		} else {
			return 225;
		}
	}

	public int getAltSignCode () {
		int category = roadClass & 0xf0;
		int num = roadClass & 0x0f;
		
		if (num == 1) {
			return 234;
		} else if (num == 2) {
			if (category == 0x10 || category == 0x20 || category == 0x30) {
				return 233;
			} else {
				return 232;
			}
		} else {
			return 232;
		}
	}

	/**
	 * Scales the base width by class number: 4 gives 0.4, 1 and 2 keep it whole, 9 gives 0.7, all
	 * others half.
	 */
	private float computeOffset (float deg) {
		switch (roadClass & 0x0f) {
			case 4: return deg * 0.4f;
			case 1: return deg;
			case 2: return deg;
			case 9: return deg * 0.7f;
			default: return deg * 0.5f;
		}
	}

	/**
	 * Example: class number 1 gives an inner offset of 0.00004 and an outer one of 0.000048;
	 * points must still be set.
	 */
	public void computeOffsets () {
		float deg = computeOffset (0.00004f);
		outerPoints = offsetPolyline (points, deg + 0.000002f * 4.0f);
		innerPoints = offsetPolyline (points, deg);
	}

	// builds the outline of the polyline: a cap point, then a left/right pair per vertex, then an end cap
	private float[] offsetPolyline (float[] points, float offset) {
		// A single point has no direction, so it is returned unchanged.
		if (points.length == 2) {
			return points;
		}
		MathUtil math = Services.mathUtil;
		int length = points.length;
		// Dividing longitude offsets by cos(latitude) of the first point keeps both sides the same
		// ground distance away.
		float lonCorrection = math.cosLatitude (points [0]);
		float offsetLon = offset / lonCorrection;

		float n = points [0];
		float e = points [1];

		float nn = points [2];
		float ne = points [3];
		float direction = bearing (n, e, nn, ne);
		float orth = direction - 90.0f;
		float orthX = math.sinDegrees (orth) * offset;
		float orthY = math.cosDegrees (orth) * offsetLon;

		// Two floats per cap plus four per vertex: 4k + 4 floats for k vertices.
		float[] result = new float [length * 2 + 4];

		result [0] = n - math.sinDegrees (direction) * offset * 0.7f;
		result [1] = e - math.cosDegrees (direction) * offsetLon * 0.7f;

		result [2] = n + orthX;
		result [3] = e + orthY;

		result [4] = n - orthX;
		result [5] = e - orthY;

		int index = 6;
		for (int i = 2; i < length - 2; i += 2) {
			float x3 = points [i];
			float x4 = points [i + 1];
			nn = points [i + 2];
			ne = points [i + 3];
			float cb = bearing (x3, x4, nn, ne);
			float snap = meanBearing (direction, cb);
			// Miter length: a 90 degree turn pushes the corner about 1.41 × offset out so both
			// edges stay parallel to their legs.
			float dist = offset / math.cosDegrees (angleDifference (direction, cb) / 2.0f);

			orth = snap - 180.0f;
			orthX = math.sinDegrees (orth) * dist;
			orthY = dist * math.cosDegrees (orth) / lonCorrection;

			result [index++] = x3 + orthX;
			result [index++] = x4 + orthY;

			result [index++] = x3 - orthX;
			result [index++] = x4 - orthY;

			direction = cb;
		}

		// With two points the loop is skipped, so nn, ne and direction still describe the first
		// leg.
		orth = direction + 90.0f;
		orthX = math.sinDegrees (orth) * offset;
		orthY = math.cosDegrees (orth) * offsetLon;

		result [index++] = nn - orthX;
		result [index++] = ne - orthY;

		result [index++] = orthX + nn;
		result [index++] = orthY + ne;

		result [index] = nn + math.sinDegrees (direction) * offset * 0.7f;
		result [index + 1] = ne + offsetLon * math.cosDegrees (direction) * 0.7f;

		return result;
	}

	/**
	 * Identical points return 0 without calling atan2Degrees.
	 */
	public static int bearing (float n, float e, float nn, float ne) {
		ne = (ne - e) * Services.mathUtil.cosLatitude ((n + nn) / 2.0f);
		nn -= n;
		return (nn == 0.0f) && (ne == 0.0f) ? 0 : Services.mathUtil.atan2Degrees (nn, ne);
	}

	/**
	 * Summing unit vectors keeps wraparound pairs such as 350 and 10 from averaging toward 180.
	 */
	public static float meanBearing (float a, float b) {
		float cs = Services.mathUtil.cosDegrees (a) + Services.mathUtil.cosDegrees (b);
		float sn = Services.mathUtil.sinDegrees (a) + Services.mathUtil.sinDegrees (b);
		return Services.mathUtil.atan2Degrees (sn, cs) + 90.0f;
	}

	/**
	 * Outline points for vertices cnt..other in offsetPolyline's layout; e.g. 0 and 3 give 10.
	 */
	public static int pointCount (int cnt, int other) {
		return (other - cnt + 1) * 2 + 2;
	}

	/**
	 * A single wrap, e.g. 340 becomes -20.
	 */
	public static float angleDifference (float a, float b) {
		float dif = a - b;
		if (dif < -180.0f) {
			dif += 360.0f;
		} else if (dif > 180.0f) {
			dif -= 360.0f;
		}
		return dif;
	}

	// compares by the low nibble of the road class
	public int evaluate (Object o1, int segment) {
		// Positive when the other segment has the higher class number; segment is unused.
		RoadSegment other = (RoadSegment) o1;
		int otherSize = other.roadClass & 0xf;
		int size = roadClass & 0xf;
		return otherSize - size;
	}

	// find smallest distance to segment
	public float distanceTo (Waypoint point) {
		// Same sentinel as lookup's start, so a segment with no qualifying leg never becomes
		// nearest.
		float distanceDm = 10000000.0f;
		for (int i = 0; i < points.length - 2; i += 2) {
			float loDist = point.distanceToSegment (points [i], points [i + 1], points [i + 2], points [i + 3]);
			if (loDist < 2500) {
				int bb = point.computeBearing (points [i], points [i + 1], points [i + 2], points [i + 3]);
				// On one-way segments a difference over 90 is reflected, e.g. 170 becomes 10; only
				// differences below 50 count.
				if (bb > 90 && oneWay) {
					bb = 180 - bb;
				}

				if (bb < 50) {
					loDist = RouteMatch.adjustDistance (Services.mathUtil.sqrt (loDist, 10), bb);
					if (loDist < distanceDm) {
						distanceDm = loDist;
					}
				}
			}
		}
		return distanceDm;
	}

	public String toString () {
		return "avg:" + averageSpeed + " limit: " + speedLimit;
	}
}

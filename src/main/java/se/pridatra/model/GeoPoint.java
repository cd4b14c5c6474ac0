package se.pridatra.model;

import java.io.IOException;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;
import se.pridatra.util.Util;

/**
 * Latitude and longitude are in degrees. The micro forms are scaled by 1e5, so 5912345 is 59.12345
 * degrees.
 */
public class GeoPoint implements RouteProvider {

	// beyond this flat-earth distance the great-circle formula is used
	private static final float MIN_MED_DISTANCE = 500000.0f;
	/**
	 * Used as a flat-earth scale for latitude. Longitude is additionally multiplied by the cosine
	 * of the mean latitude.
	 */
	private static final float METERS_PER_DEGREE = 111120.0f;          // 60 nautical miles of 1852 m per degree
	/**
	 * Used only for the great-circle branch of the distance calculation.
	 */
	private static final double EARTH_RADIUS = 6.3781E06;
	
	public float latitude;
	public float longitude;

	public GeoPoint(final float lat, final float lon) {
		latitude = lat;
		longitude = lon;
	}
	
	public GeoPoint(int latMicro, int lonMicro) {
		this.latitude = latMicro / 1e5f;
		this.longitude = lonMicro / 1e5f;
	}

	public GeoPoint(final GeoPoint value) {
		latitude = value.latitude;
		longitude = value.longitude;
	}

	public GeoPoint(DataReader reader) throws IOException {
		this.latitude = reader.readInt() / 1e5f;
		this.longitude = reader.readInt() / 1e5f;
	}
	
	public GeoPoint() {
		
	}
	
	@Override
	public RouteProvider read(DataReader reader) throws IOException {

		latitude = reader.readFloat();
		longitude = reader.readFloat();

		return this;
	}

	@Override
	public void visit(DataWriter writer) throws IOException {

		writer.writeFloat(latitude);
		writer.writeFloat(longitude);
	}
	
	/**
	 * Copies all fields from the specified point to this point.
	 */
	public void copyFrom(GeoPoint point) {
		latitude = point.latitude;
		longitude = point.longitude;
	}

	public final String formatLatitude() {
		StringBuffer sb;
		sb = new StringBuffer();
		float value = Math.abs(latitude);
		int intpart = (int) value;
		// The fraction is turned into hundredths of minutes and rounded. For example, 0.5 degrees
		// gives 3000, which prints as 30.00'.
		int frac = (int) ((value - intpart) * 6000 + 0.5f);
		int m = frac / 100;
		frac = frac - m * 100;
		sb.append(latitude < 0.0f ? "S " : "N ");
		sb.append(intpart);
		sb.append("\u00b0 ");
		sb.append(m);
		sb.append('.');
		// Pads the hundredths to two digits so that 5 prints as ".05".
		if (frac < 10) {
			sb.append('0');
		}
		sb.append(frac);
		sb.append("'");
		return sb.toString();
	}

	public final String formatLongitude() {
		StringBuffer sb;
		sb = new StringBuffer();
		float value = Math.abs(longitude);
		int intpart = (int) value;
		int frac = (int) ((value - intpart) * 6000 + 0.5f);
		int m = frac / 100;
		frac = frac - m * 100;
		sb.append(longitude < 0.0f ? "W " : "E ");
		sb.append(intpart);
		sb.append("\u00b0 ");
		sb.append(m);
		sb.append('.');
		if (frac < 10) {
			sb.append('0');
		}
		sb.append(frac);
		sb.append("'");
		return sb.toString();
	}

	/**
	 * Computes the distance from this point to another point
	 * @param point the other point
	 * @return the distance in meters
	 */
	public final float distanceTo(GeoPoint point) {
		return distanceTo(point.latitude, point.longitude);
	}

	public final float squaredFlatDistanceTo(GeoPoint point) {
		return squaredFlatDistance(point.latitude, point.longitude);
	}
	
	/**
	 * Computes the distance from this point to a specified point
	 * @param lat latitude of the other point
	 * @param lon longitude of the other point
	 * @return the distance in meters
	 */
	public final float distanceTo(float lat, float lon) {
		
		// Equirectangular approximation. It is accurate for short distances and fast. Longer
		// results are recomputed on the sphere below.
		float px = (lon - longitude) * METERS_PER_DEGREE * Util.cos((latitude + lat) / 2.0f);
		float py = (lat - latitude) * METERS_PER_DEGREE;
		// The second argument to sqrt is passed through as the library's precision setting.
		float dist = Services.mathUtil.sqrt(px * px + py * py, 24);
		
		if (dist > MIN_MED_DISTANCE) {
			double a1 = Math.toRadians(latitude);
			double b1 = Math.toRadians(longitude);
			double a2 = Math.toRadians(lat);
			double b2 = Math.toRadians(lon);
			// Spherical law of cosines. c is the cosine of the central angle between the points.
			double c = Math.sin(a1) * Math.sin(a2) + Math.cos(a1) * Math.cos(a2) * Math.cos(b2 - b1);
			dist = (float) (Services.mathUtil.acos(c) * EARTH_RADIUS);
		}
		
		return dist;
	}
	
	/**
	 * Computes the squared flat distance from this point to a specified coordinate.
	 */
	public final float squaredFlatDistance(float lat, float lon) {
		// Squared and without a square root, so it suits comparing distances but is not a length
		// in meters.
		float px = (lon - longitude) * METERS_PER_DEGREE * Util.cos((latitude + lat) / 2.0f);
		float py = (lat - latitude) * METERS_PER_DEGREE;
		return (px * px + py * py);
	}
	
	public final float squaredFlatDistanceToCoords(float lat, float lon) {
		float px = (lon - longitude) * METERS_PER_DEGREE * Util.cos((latitude + lat) / 2.0f);
		float py = (lat - latitude) * METERS_PER_DEGREE;
		return (px * px + py * py);
	}	
	
	/**
	 * Projects this point to line and returns factor
	 * @param p1 start of line
	 * @param p2 end of line
	 * @return fraction along p1-p2 where the projection falls (not clamped)
	 */
	public final float projectionFactor(final GeoPoint p1, final GeoPoint p2) {
		// The cosine of this point's latitude scales all longitudes, giving a local flat plane.
		// This holds only near this point.
		final float cosa = Util.cos(latitude);
		final float x1 = p1.longitude * cosa;
		final float y1 = p1.latitude;
		final float x2 = p2.longitude * cosa;
		final float y2 = p2.latitude;
		final float lon = longitude * cosa;
		
		float res = ((latitude - y1) * (y2 - y1) + (lon - x1) * (x2 - x1));
	    float dist = ((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	    
	    // A zero-length segment gives factor 0, so callers treat p1 as the nearest point.
	    if (dist != 0) {
	    	return res / dist;
	    }
	    
	    return 0.0f;
	}
	
	public final float projectionFactor(float a1, float o1, float a2, float o2) {
		float cosa = Util.cos(latitude);
		float x1 = o1 * cosa;
		float y1 = a1;
		float x2 = o2 * cosa;
		float y2 = a2;
		float o = longitude * cosa;
		
		float res = ((latitude - y1) * (y2 - y1) + (o - x1) * (x2 - x1));
	    float dist = ((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	    
	    if (dist != 0) {
	    	return res / dist;
	    }
	    
	    return 0.0f;
	}
	
	/**
	 * Returns the distance of this point to the specified line segment.
	 * Endpoints must be supplied as GeoPoints.
	 * @param p1 start point of line
	 * @param p2 end point of line
	 * @return the distance in meters
	 */
	public final float distanceToSegment(GeoPoint p1, GeoPoint p2) {
		float t = projectionFactor(p1, p2);
		if (t <= 0) {
			return distanceTo(p1);
		}
		if (t >= 1) {
			return distanceTo(p2);
		}
		float lat = p1.latitude + (p2.latitude - p1.latitude) * t;
		float lon = p1.longitude + (p2.longitude - p1.longitude) * t;
		return distanceTo(lat, lon);
	}
	
	/**
	 * Returns the squared flat distance of this point to the specified line segment.
	 * @param o1 longitude of startpoint
	 * @param a1 latitude of startpoint
	 * @param o2 longitude of endpoint
	 * @param a2 latitude of endpoint
	 * @return the squared distance in square meters
	 */
	public final float distanceToSegment(float a1, float o1, float a2, float o2) {
		float t = projectionFactor(a1, o1, a2, o2);
		if (t <= 0) {
			return squaredFlatDistanceToCoords(a1, o1);
		}
		if (t >= 1) {
			return squaredFlatDistanceToCoords(a2, o2);
		}
		float lat = a1 + (a2 - a1) * t;
		float lon = o1 + (o2 - o1) * t;
		return squaredFlatDistanceToCoords(lat, lon);
	}
	
	/**
	 * Endpoints are returned as the same objects, not copies, so changing the result changes p1 or
	 * p2.
	 */
	public final GeoPoint nearestPointOnSegment(GeoPoint p1, GeoPoint p2) {
		float t = projectionFactor(p1, p2);
		if (t <= 0) {
			return p1;
		}
		if (t >= 1) {
			return p2;
		}
		float lat = p1.latitude + (p2.latitude - p1.latitude) * t;
		float lon = p1.longitude + (p2.longitude - p1.longitude) * t;
		return new GeoPoint(lat, lon);
	}
	
	/**
	 * Calculates the distance between two positions in meters
	 * @param lat1 latitude of the first point
	 * @param lon1 longitude of the first point
	 * @param lat2 latitude of the second point
	 * @param lon2 longitude of the second point
	 * @return the distance in meters
	 */
	public static final float distance(float lat1, float lon1, float lat2, float lon2) {
		float px = (lon1 - lon2) * METERS_PER_DEGREE * Util.cos((lat1 + lat2) / 2.0f);
		float py = (lat1 - lat2) * METERS_PER_DEGREE;
		float dist = Services.mathUtil.sqrt(px * px + py * py, 24);
		
		if (dist > MIN_MED_DISTANCE) {
			double a1 = Math.toRadians(lat1);
			double b1 = Math.toRadians(lon1);
			double a2 = Math.toRadians(lat2);
			double b2 = Math.toRadians(lon2);
			double c = Math.sin(a1) * Math.sin(a2) + Math.cos(a1) * Math.cos(a2) * Math.cos(b2 - b1);
			dist = (float) (Services.mathUtil.acos(c) * EARTH_RADIUS);
		}
		return dist;
	}
	
	/**
	 * Only the latitude is checked, and it is accepted over the range of ±180, not ±90.
	 */
	public boolean isValid() {
		return this.latitude <= 180 && this.latitude >= -180;
	}
	
	/**
	 * Calculates the azimuth north from this point to the specified point.
	 * Values range from -180 degrees to +180 degrees.
	 * @param point geographic position of the second point
	 * @return azimuth in degrees, or -1000 if undefined
	 */
	public final int bearingTo(GeoPoint point) {
		float px = (point.longitude - this.longitude) * Util.cos((this.latitude + point.latitude) / 2.0f);
		float py = point.latitude - this.latitude;
       
		// Identical points have no direction and return the sentinel -1000.
		if (py != 0 || px != 0) {
			return Services.mathUtil.atan2Degrees(py, px);      // atan2() to degrees
		} else {
			return -1000;
		}
	}
	
	/**
	 * Calculates a non-negative azimuth north from this point to the specified point.
	 * Values range from 0 degrees to 360 degrees.
	 * @param point geographic position of the second point
	 * @return azimuth in degrees, or -1000 if undefined
	 */
	public final int positiveBearingTo(GeoPoint point) {
		int bearing = bearingTo(point);
		// A -1000 sentinel from bearingTo becomes -640 here, so callers must test for it before
		// this conversion.
		return bearing < 0 ? bearing + 360 : bearing;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof GeoPoint) {
			GeoPoint p = (GeoPoint) o;
			return (p.latitude == this.latitude && p.longitude == this.longitude);
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// Equal points always hash equally. The hash is built from the sum, so points with swapped
		// coordinates collide.
		return (int) (100000 * (this.latitude + this.longitude));
	}

	public void setLatitudeMicro(int latitudeMicro) {
		this.latitude = latitudeMicro / 1e5f;
	}

	public int getLatitudeMicro() {
		return (int) (this.latitude * 1e5f);
	}

	public void setLongitudeMicro(int longitudeMicro) {
		this.longitude = longitudeMicro / 1e5f;
	}

	public int getLongitudeMicro() {
		return (int) (this.longitude * 1e5f);
	}

	@Override
	public String toString() {
		return "(" + this.latitude + ", " + this.longitude + ")";
	}
	
	public static int formatCoordinate(float coordinate) {
		return (int) (coordinate * 1e5f);
	}
	
	/**
	 * The output format is count, first latitude and longitude in micro units, then per-point
	 * deltas from the previous point. For example, three points give "3,a0,o0,da1,do1,da2,do2". At
	 * least one point is required.
	 */
	public static String encodePath(GeoPoint[] points) {
		StringBuffer sb = new StringBuffer();
		final int len = points.length;
		int pa = points[0].getLatitudeMicro();
		int po = points[0].getLongitudeMicro();
		sb.append(len); sb.append(","); sb.append(pa); sb.append(","); sb.append(po);
		
		for (int i = 1; i < len; i++) {
			sb.append(",");
			int a = points[i].getLatitudeMicro();
			sb.append(a - pa);
			sb.append(",");
			int o = points[i].getLongitudeMicro();
			sb.append(o - po);
			po = o;
			pa = a;
		}
		
		return sb.toString();
	}

	/**
	 * Finds the point halfway along the outline of the specified polygon (floats)
	 * @param polygon latitude and longitude points (two coordinates per node)
	 */
	public static GeoPoint polygonCentroid(float[] polygon) {
		
		// Find length of circumference
		int len = polygon.length;
		int i;
		float circ = 0;
		// Stops at len - 3 so that each step reads a full pair of nodes. The polygon is not closed
		// automatically.
		for (i = 0; i < len - 3; i += 2) {
			circ += GeoPoint.distance(polygon[i], polygon[i + 1], polygon[i + 2], polygon[i + 3]);
		}
		
		// Find point at half the circumference
		float mid = circ / 2;
		for (i = 0; i < len - 3; i += 2) {
			float t = GeoPoint.distance(polygon[i], polygon[i + 1], polygon[i + 2], polygon[i + 3]); 
			
			if (t >= mid) {
				// go the remaining distance mid along this segment
				float a = polygon[i + 2] - polygon[i];
				float o = polygon[i + 3] - polygon[i + 1];
				// f is the segment length over the remaining distance, so dividing the delta by f
				// moves mid meters along the segment. A mid of 0 gives f as infinity and the start
				// node.
				float f = (t / mid);
				float a2 = polygon[i] + (a / f);
				float o2 = polygon[i + 1] + (o / f);
				return new GeoPoint(a2, o2);
			}
			
			mid -= t;			
		}
		
		// A polygon with fewer than two nodes, or one that never reaches the midpoint, returns
		// null.
		return null;
	}
}

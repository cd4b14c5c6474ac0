/*
 * Converts between degrees and flat map coordinates. Longitude scales linearly by ppd, and
 * latitude goes through the Mercator formula and its inverse.
 */
package se.pridatra.android.client.opengl;

/**
 * Projection of geographic coordinates onto the flat 2-D map: x grows with longitude, y with the
 * Mercator latitude, both in map pixels at the given pixels per degree of longitude.
 */
public class Projection {

	/**
	 * x (or a distance along x) of a longitude in degrees at ppd pixels per degree.
	 */
	public static float multiply(float degrees, float ppd) {
		return degrees * ppd;
	}

	/**
	 * Mercator y of a latitude in degrees, y = degrees(ln((sin φ + 1) / cos φ)) · ppd; undefined at
	 * ±90°. The float counterpart of MapTile.latToTileY.
	 */
	public static float latToY(float lat, float ppd) {
		double a = Math.toRadians(lat);
		// Example: lat 0 gives ln((0 + 1) / 1) = 0, so the equator is y 0 at any ppd.
		return (float) (Math.toDegrees(Math.log((Math.sin(a) + 1.0d) / Math.cos(a))) * ppd);
	}

	/**
	 * The inverse of latToY.
	 */
	public static float yToLat(float y, float ppd) {
		double latRad = Math.toRadians(y / ppd);
		// Example: y 0 gives 2·atan(1) − π/2 = 0, which is back at the equator.
		return (float) Math.toDegrees(Math.atan(Math.exp(latRad)) * 2.0d - Math.PI / 2);
	}
}

/*
 * Releasable polyline with a type byte, decoded by RouteData from type-2 records.
 */
package se.pridatra.nav.route;

public final class FloatPath implements Releasable {

	public float[] points;
	public final byte type;

	public FloatPath (float[] points, byte type) {
		this.points = points;
		this.type = type;
	}

	public void release () {
		points = null;
	}

	/**
	 * Types 3, 5, 7 and 10 map to fixed codes; any other type gives 0.
	 */
	public int getTypeCode () {
		if (type == 3) {
			return 217;
		} else if (type == 5) {
			return 216;
		} else if (type == 7) {
			return 218;
		} else if (type == 10) {
			return 214;
		} else {
			return 0;
		}
	}
	
}

/*
 * GeoPoint with a category byte, a label and a closed flag, built from type-3 RouteData records.
 */
package se.pridatra.nav.route;

import se.pridatra.model.GeoPoint;

public class LabeledPoint extends GeoPoint {

	public boolean closed = false;
	public byte category;
	public String label;
	
	public LabeledPoint (float lat, float lon, byte category, String label) {
		super (lat, lon);
		this.category = category;
		this.label = label;
	}
	
	public LabeledPoint (int lat, int lon, byte category, String label) {
		super (lat, lon);
		this.category = category;
		this.label = label;
	}
	
	/**
	 * Equal only when the GeoPoint part and the label match, ignoring category and closed; label
	 * must be non-null.
	 */
	public boolean equals (Object other) {
		if (other instanceof LabeledPoint) {
			LabeledPoint otherPoint = (LabeledPoint) other;
			return super.equals (other) && label.equals (otherPoint.label);
		} else {
			return false;
		}
	}
	
	/**
	 * Sum of both hashes, so points equal under equals hash alike.
	 */
	public int hashCode () {
		return super.hashCode () + label.hashCode ();
	}
}

/*
 * Keeps an axis-aligned box as four float extremes that grows to cover points or other boxes and
 * answers overlap and containment tests. The Lon fields receive a point's latitude and the Lat
 * fields its longitude, and setToPosition, includePosition and containsPosition all keep that
 * pairing. expandMeters and fitZoom turn the extremes into a metre margin and a zoom level, and
 * read and visit store the four values in one fixed order.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.util.Util;

/**
 * BoundingBox represents the smallest rectangle that contains a set of
 * positions.
 */
public final class BoundingBox implements RouteProvider {

	/**
	 * A new box starts inverted, so the first extendTo replaces every bound; until then width()
	 * and height() are negative.
	 */
	public float maxLon = -2147483648; // North
	public float minLon = 2147483647; // South
	public float maxLat = -2147483648; // East
	public float minLat = 2147483647; // West

	public BoundingBox() {
	}

	public BoundingBox(float minLon, float minLat, float maxLon, float maxLat) {
		this.minLon = minLon;
		this.minLat = minLat;
		this.maxLon = maxLon;
		this.maxLat = maxLat;
	}

	/** Coordinates given in 1/100000 degrees. */
	public BoundingBox(int minLon, int minLat, int maxLon, int maxLat) {
		// Example: 5932900 becomes 59.329.
		this.minLon = minLon / 100000f;
		this.minLat = minLat / 100000f;
		this.maxLon = maxLon / 100000f;
		this.maxLat = maxLat / 100000f;
	}

	public BoundingBox(GeoPoint home, int marginMeters) {
		setToPosition(home);
		expandMeters(marginMeters);
	}

	/** Copy constructor. */
	public BoundingBox(BoundingBox that) {
		minLon = that.minLon;
		maxLon = that.maxLon;
		minLat = that.minLat;
		maxLat = that.maxLat;
	}

	public void includePosition(GeoPoint pos) {
		extendTo(pos.latitude, pos.longitude);
	}

	public void setToPosition(final GeoPoint pos) {
		minLat = maxLat = pos.longitude;
		minLon = maxLon = pos.latitude;
	}

	@Override
	public RouteProvider read(DataReader input) throws IOException {
		minLon = input.readFloat();
		minLat = input.readFloat();
		maxLon = input.readFloat();
		maxLat = input.readFloat();
		return this;
	}

	@Override
	public void visit(DataWriter output) throws IOException {
		output.writeFloat(minLon);
		output.writeFloat(minLat);
		output.writeFloat(maxLon);
		output.writeFloat(maxLat);
	}

	public boolean intersects(BoundingBox box) {
		// The boxes overlap unless one lies wholly past the other on some axis; boxes that only
		// share an edge count as overlapping.
		return !(box.maxLat < minLat || box.minLat > maxLat
				|| box.maxLon < minLon || box.minLon > maxLon);
	}

	public boolean containsPosition(GeoPoint pos) {
		return (pos.latitude <= maxLon && pos.latitude >= minLon
				&& pos.longitude <= maxLat && pos.longitude >= minLat);

	}

	public boolean containsBox(BoundingBox that) {
		return (that.maxLon <= maxLon && that.minLon >= minLon
				&& that.maxLat <= maxLat && that.minLat >= minLat);
	}

	/** Extend bounding box to include the given point. */
	public void extendTo(float lon, float lat) {
		if (lon > maxLon) {
			maxLon = lon;
		}
		if (lon < minLon) {
			minLon = lon;
		}
		if (lat > maxLat) {
			maxLat = lat;
		}
		if (lat < minLat) {
			minLat = lat;
		}
	}

	public void includeBox(BoundingBox that) {
		extendTo(that.minLon, that.minLat);
		extendTo(that.maxLon, that.maxLat);
	}

	/** Returns the central point. **/
	public GeoPoint center() {
		return new GeoPoint((maxLon + minLon) / 2, (maxLat + minLat) / 2);
	}

	/*
	 * Expand the extremes to include box with border of N meters.
	 * Length of one degree of arc in Longitude is 40068 km * 
	 * cos(lon) / 360 deg
	 */
	public void expandMeters(int meters) {
		
		// h is meters divided by 111120, so 1000 m gives about 0.009; v is h divided by Util.cos
		// of the Lon-axis midpoint, so it equals h where that cosine is 1 and grows as the cosine
		// shrinks.
		float h = meters / 111120f; // Degrees Longitude 
		float centerlon = ( maxLon + minLon ) / 2 ;
		float v = h / Util.cos( centerlon );
		
		minLon -= h;
		maxLon += h;
		minLat -= v;
		maxLat += v;
	}

	public float fitZoom(int width, int height, float tileSize, float maxZoom) {
		float centerlon = ( maxLon + minLon ) / 2 ;
		/* Longitude/Latitude ratio */
		float llratio = Util.cos( centerlon );
		// The 0.001 floor keeps a single-point box from dividing by zero.
		float widthLon = Math.max(0.001f,(maxLon - minLon));
		float heightLat= Math.max(0.001f,(maxLat - minLat));

		// Example: width 240, height 320, spans 0.1 and 0.2, ratio 0.5 and tileSize 256 give
		// min(1600, 1200) / 256 = 4.6875, then capped by maxZoom.
		return Math.min(Math.min(height / widthLon * llratio, width / heightLat) / tileSize, maxZoom);
	}

	public float width() {
		return maxLon - minLon;
	}

	public float height() {
		return maxLat - minLat;
	}

}

/*
 * Route notice read from a DataReader stream: texts, a zoom range, two timing values, a bounding
 * box, a delta-encoded point list, an anchor taken from that list and a level. The no-argument
 * constructor fills fixed sample values instead.
 */
package se.pridatra.route;

import java.io.IOException;

import se.pridatra.model.BoundingBox;
import se.pridatra.model.GeoPoint;
import se.pridatra.request.DataReader;

public class RouteInfo {

	/** [String] */
	public String title = null;
	/** [String] */
	public String message = null;
	/** [int] */
	public int minZoom = 0;
	/** [short] */
	public int maxZoom = 0;
	/** [int] */
	public int warningWindow = 0;
	/** [int] */
	public int tolerance = 0;

	public BoundingBox bounds;
	public GeoPoint[] points;
	public GeoPoint anchor;

	public byte level;
	
	public String subtitle;

	public RouteInfo() {
		this.title = "Traffic test";
		this.message = "14 minuters försening längs din resväg:" + "\n" + 
			"14 minuters försening längs din resväg:" + "\n";
		this.minZoom = 100;
		this.maxZoom = 140;
		this.warningWindow = 10;
		this.tolerance = this.warningWindow + 10;
	}

	/**
	 * Fields must be read in exactly this order, since each read consumes the next value of the
	 * stream.
	 */
	public RouteInfo(DataReader reader) throws IOException {
		title = reader.readTinyString();
		message = reader.readString();
		minZoom = reader.readInt();
		maxZoom = reader.readShort();
		warningWindow = reader.readInt();
		tolerance = reader.readInt();
		// Box corners are stored as integers in 1/100000 degree, longitude before latitude;
		// 1805000 becomes 18.05.
		float minLon = reader.readInt() / 100000.0f;
		float minLat = reader.readInt() / 100000.0f;
		float maxLon = reader.readInt() / 100000.0f;
		float maxLat = reader.readInt() / 100000.0f;
		this.bounds = new BoundingBox(minLon, minLat, maxLon, maxLat);
		// A count of zero makes the write to points[0] throw.
		points = new GeoPoint[reader.readShort()];
		int lat0 = reader.readInt();
		int lon0 = reader.readInt();
		points[0] = new GeoPoint(lat0, lon0);
		// the remaining points are stored as deltas to the previous one
		for (int i = 1; i < points.length; i++) {
			lat0 += reader.readPackedInt();
			lon0 += reader.readPackedInt();
			points[i] = new GeoPoint(lat0, lon0);
		}
		// The anchor is an index into the points just read, not a separately stored position.
		this.anchor = points[reader.readShort()];
		this.level = reader.readByte();
	}
	
}

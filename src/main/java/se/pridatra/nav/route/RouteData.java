/*
 * Holds one tile of route data: read stores the bounding box and an undecoded block, prepare later
 * decodes it into segment objects, lookup finds the road nearest a position, and clear releases it
 * all. prepare must run after read and before lookup, which otherwise returns null.
 */
package se.pridatra.nav.route;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import se.pridatra.model.BoundingBox;
import se.pridatra.model.Waypoint;
import se.pridatra.request.DataReader;
import se.pridatra.support.Services;

public class RouteData {

	/**
	 * Decoded objects in record order; slots for unknown record types stay null.
	 */
	public Object[] segments = null;
	public short segmentCount = 0;
	/**
	 * Index of the first type-5 road, or -1 when none exists or decoding failed.
	 */
	private short firstRoadIndex = -1;
	public BoundingBox bounds = null;
	private byte[] rawData = null;

	public RouteData () {
	}

	public RouteData (DataReader reader) throws IOException {
		read (reader);
	}
	
	public void read (DataReader reader) throws IOException {
		int minLon = reader.readInt ();
		int minLat = reader.readInt ();
		int maxLon = reader.readInt ();
		int maxLat = reader.readInt ();
		
		bounds = new BoundingBox (minLon, minLat, maxLon, maxLat);
		
		rawData = readBlock (reader, reader.readVariableInt ());
	}

	private static byte[] readBlock (DataReader reader, int length) throws IOException {
		if (length < 0) {
			throw new IOException ("negative block length " + length);
		}
		// Allocation starts at no more than 8192 bytes and grows only as bytes arrive, so a large
		// declared length is not allocated up front; zero yields an empty array.
		ByteArrayOutputStream out = new ByteArrayOutputStream (Math.min (length, 8192));
		byte[] chunk = new byte [Math.min (length, 8192)];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min (remaining, chunk.length);
			if (n != chunk.length) {
				chunk = new byte [n];
			}
			reader.readFullyInto (chunk);
			out.write (chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray ();
	}

	public void prepare () {
		if (rawData != null) {
			DataReader stream = null;
			try {
				stream = new DataReader (rawData, false);
				// Cleared before parsing so a failed decode is never retried.
				rawData = null;
				segmentCount = stream.readShort ();
				segments = new Object [segmentCount];

				// Base in the same 1/100000 units as the record offsets.
				int lon = (int) (bounds.minLon * 100000.0f);
				int lat = (int) (bounds.minLat * 100000.0f);
				
				for (int i = 0; i < segmentCount; ++i) {
					byte type = stream.readByte ();
					
					if (type == 1) {
						byte color = stream.readByte ();
						float[] points = readPoints (stream, lon, lat);
						RoadSegment edge = new RoadSegment (points, color);
						segments [i] = edge;
						edge.computeOffsets ();
					} else if (type == 2) {
						byte color = stream.readByte ();
						float[] points = readPoints (stream, lon, lat);
						
						segments [i] = new FloatPath (points, color);
					} else if (type == 3) {
						int x = lon + stream.readShort ();
						int y = lat + stream.readShort ();
						byte shape = stream.readByte ();
						String name = stream.readTinyString ();
						
						segments [i] = new LabeledPoint (x, y, shape, name);
					} else if (type == 4) {
						byte type2 = stream.readByte ();
						byte elevType = stream.readByte ();
						float[] points = readPoints (stream, lon, lat);
						segments [i] = new TaggedSegment (points, stream, type2, elevType);
					} else if (type == 5) {
						int color = stream.readByte ();
						boolean oneWay = stream.readByte () == 1;
						// Speeds are stored halved, e.g. a byte of 25 becomes 50.
						int speedAvg = stream.readByte () * 2;
						int speedLimit = stream.readByte () * 2;
						float[] points = readPoints (stream, lon, lat);
						RoadSegment edge = new RoadSegment (points, (byte) color, oneWay, (short) speedAvg, (short) speedLimit);
						segments [i] = edge;
						// Only the first type-5 road is recorded; lookup relies on roads following
						// it contiguously.
						if (firstRoadIndex == -1) {
							firstRoadIndex = (short) i;
						}
						edge.computeOffsets ();
					}
				}
			} catch (Exception e) {
				// Any failure discards partial results, so lookup returns null instead of seeing a
				// half-filled array.
				segments = new Object [0];
				segmentCount = 0;
				firstRoadIndex = -1;
				Services.logger.log ("hatch", e);
			} finally {
				if (stream != null) {
					try {
						stream.close ();
					} catch (Exception e) {
						Services.logger.log ("hatch2", e);
					}
				}
			}
			rawData = null;
		}
	}

	private float[] readPoints (DataReader stream, int lon, int lat) throws IOException {
		// Point count, then the first point as short offsets from the base and later points as
		// packed-int deltas, each divided by 100000; e.g. base 1800000 plus 250 gives 18.0025.
		int count = stream.readPackedInt ();
		float[] points = new float [count * 2];

		int shiftedEast = lon + stream.readShort ();
		int shiftedNorth = lat + stream.readShort ();
		
		float easting = shiftedEast / 100000.0f;
		float northing = shiftedNorth / 100000.0f;
		
		points [0] = easting;
		points [1] = northing;
		

		int idx = 2;
		for (int j = 1; j < count; ++j) {
			shiftedEast += stream.readPackedInt ();
			shiftedNorth += stream.readPackedInt ();
			
			easting = shiftedEast / 100000.0f;
			northing = shiftedNorth / 100000.0f;
			
			points [idx++] = easting;
			points [idx++] = northing;
		}
		return points;
	}

	public void clear () {
		rawData = null;
		bounds = null;
		if (segments != null) {
			for (int i = 0; i < segments.length; ++i) {
				Object obj = segments [i];
				// Only Releasable entries are released and nulled; the array is dropped either
				// way.
				if (obj != null && obj instanceof Releasable) {
					Releasable o = (Releasable) obj;
					o.release ();
					segments [i] = null;
				}
			}
			segments = null;
		}
	}

	public RouteMatch lookup (Waypoint point) {
		if (firstRoadIndex < 0 || segments == null) {
			return null;
		}
		int segLen = segments.length;
		float distanceDm = 10000000.0f;
		RoadSegment nearest = null;
		
		// The scan stops at the first non-RoadSegment, so roads must be contiguous; type-1 roads
		// before firstRoadIndex are never considered.
		for (int i = firstRoadIndex; i < segLen; ++i) {
			Object obj = segments [i];
			if (!(obj instanceof RoadSegment)) {
				break;
			}
			RoadSegment road = (RoadSegment) obj;
			
			float near = road.distanceTo (point);
			if (near < distanceDm) {
				distanceDm = near;
				nearest = road;
			}
		}
		// Ties keep the earlier road, since only a strictly smaller distance replaces it.
		return nearest != null ? new RouteMatch (nearest, distanceDm) : null;
	}
	
}

/*
 * Span between two vertices that holds its polylines, with direction carried by the sign of the
 * length.
 */
package se.pridatra.route;

public class RouteSegment {
	public Polyline[] polylines = null;
	public int firstVertex = 0;
	public int lastVertex = 0;
	public int length = 0;
	public int depth = 0;
	public boolean reversed = false;
	public byte level = -1;
 
	/**
	 * A length of -250 stores 250 with reversed true; 0 counts as forward.
	 */
	public RouteSegment(int startVertex, int endVertex, int length, int depth, byte level) {
		this.firstVertex = startVertex;
		this.lastVertex = endVertex;
		this.length = Math.abs(length);
		this.depth = depth;
		this.reversed = length < 0;
		this.level = level;
	}

	/**
	 * Bit 0x200 in flags always allows transit; otherwise bit 0x200 in vehicleFlags allows it only
	 * at level 2 or higher.
	 */
	public boolean allowsTransit(int flags, int vehicleFlags) {
		if ((flags & 0x200) > 0) {
			return true;
		} else if (((vehicleFlags & 0x200) > 0) && level >= 2) {
			return true;
		} else {
			return false;
		}
	}

	public void clearPolylines() {
		polylines = null;
	}
	
}

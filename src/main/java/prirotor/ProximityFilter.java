package prirotor;

import prirotor.config.GeometryUtils;

/**
 * Filter to check for objects in proximity of a given point
 */
public final class ProximityFilter extends DelegatingNode {

	private final int[] target;
	private final int tolerance;
	private final boolean scaled;
	private final boolean findAll;

	public ProximityFilter(GeoCursor cursor, int[] target, int tolerance) {
		this(cursor, target, tolerance, false);
	}

	public ProximityFilter(GeoCursor cursor, int[] target, int tolerance, boolean scaled) {
		this(cursor, target, tolerance, scaled, false);
	}

	/**
	 * Creates a new proximity filter that returns either the first, or all objects in
	 * the given area (in declaraction order).
	 * 
	 * @param getAll
	 *            If <code>true</code>, the advance() method returns <code>true</code> 
	 *            exactly once and returns the nearest object to the target point.
	 *            If <code>false</code>, all points within the proximity are returned.
	 */
	public ProximityFilter(GeoCursor cursor, int[] target, int tolerance, boolean scaled, boolean getAll) {
		super(cursor);
		this.target = new int[target.length];
		System.arraycopy(target, 0, this.target, 0, target.length);
		this.tolerance = tolerance;
		this.scaled = scaled;
		findAll = getAll;
	}

	@Override
	public final boolean advance(GeoStep result) throws DataException {
		// With scaling, the tolerance doubles per level; for example, 10 at level 3 becomes 80.
		int tolerance = this.tolerance;
		if (scaled) {
			tolerance *= 1 << getLevel();
		}
		/* find minimum distance (or boolean) over all objects and save corresponding object */
		int minDistance = Integer.MAX_VALUE;
		GeoStep ps = getDelegate().getStep();
		while (true) {
			int distance = Integer.MAX_VALUE;
			// The slot selects the geometry test: points (1, 4, 7), paths (2, 5, 8), rings (3, 9)
			// and polygons with holes (6).
			switch (getDelegate().getCurrentClass().getSlot()) {
				case 1:
				case 4:
				case 7: {
					GeoCursor cur = getDelegate();
					int[] bufP = new int[getDataset().getDimensions()];
					while (true) {
						if (!cur.advance(ps)) {
							distance = Integer.MAX_VALUE;
							break;
						}
						ps.nextPoint(bufP);
						// All coordinates are made relative to target.
						for (int i = 0; i < bufP.length; i++) {
							bufP[i] -= target[i];
						}
						distance = 0;
						for (int i = 0; i < bufP.length; i++) {
							distance += Math.abs(bufP[i]);
						}
						// Points are matched on Manhattan distance within 1.5 times the tolerance,
						// for example within 15 for a tolerance of 10.
						if(distance <= tolerance*3/2)
							break;
					}
					break;
				}
				case 2:
				case 5:
				case 8: {
					GeoCursor cur = getDelegate();
					PointArray coords = new PointArray();
					while (cur.advance(ps)) {
						ps.readInto(coords);
						if(coords.getSize() <= 0) 
							continue;
						int[] p = target;
						if (coords.getSize() != 0) {
							int[] bufP = new int[p.length];
							int[] bufQ = new int[p.length];
							int[] mins = new int[p.length];
							int[] maxs = new int[p.length];
							coords.getBounds(mins, maxs);
							/* check if line is within its bounds */
							boolean withinBounds = true;
							for (int i = 0; i < p.length; i++) {
								if (p[i] < mins[i] - tolerance 
										|| p[i] > maxs[i] + tolerance) {
									withinBounds = false;
									break;
								}
							}
							int[] coord;
							// If the target is outside the padded bounds of the whole line, the
							// loop starts at the end and no segment is checked.
							for (int i = withinBounds?1:coords.getSize(); i < coords.getSize(); ++i) {
								coords.getPoint(i - 1, bufP);
								coords.getPoint(i, bufQ);
								/* check if segment is within its bounds */
								boolean nearby = true;
								for (int j=0; j<p.length; j++) {
									if (p[j] < Math.min(bufP[j], bufQ[j]) - tolerance 
											|| p[j] > Math.max(bufP[j], bufQ[j]) + tolerance) {
										nearby = false;
										break;
									}
								}
								if (!nearby)
									continue; // skip segment
								coord = GeometryUtils.subtract(bufQ, bufP);
								int dot = GeometryUtils.dot(GeometryUtils
										.subtract(p, bufP), coord);
								int scale2 = GeometryUtils.squaredNorm(coord);
								if (dot <= 0) {
									/* nearest is P */
									coord = GeometryUtils.subtract(p, bufP);
								} else if (dot >= scale2) {
									/* nearest is Q */
									coord = GeometryUtils.subtract(p, bufQ);
								} else {
									/* nearest is linearly interpolated; scale down to avoid overflow */
									while (Math.abs(dot) > 0x8FFF) {
										dot /= 2;
										if (Math.abs(scale2) > 2)
											scale2 /= 2;
									}
									coord = GeometryUtils.subtract(p,
											GeometryUtils.add(
													bufP,
													GeometryUtils.divide(GeometryUtils.scale(coord, dot), scale2)));
								}
								distance = GeometryUtils.squaredNorm(coord);
								// Compared to the squared tolerance because distance is a squared
								// norm here.
								if (distance <= tolerance*tolerance)
									break;
								distance = Integer.MAX_VALUE;
							}
						}
						if (distance < Integer.MAX_VALUE)
							break;
					}
					break;
				}
				case 3:
				case 9: {
					GeoCursor cur = getDelegate();
					PointArray coords = new PointArray();
					do {
						if(!cur.advance(ps)) {
							distance = Integer.MAX_VALUE;
							break;
						}
						ps.readInto(coords);
						if(coords.getSize() <= 0)
							continue;
						if (coords.getSize() > 0
								&& coords.containsPoint(target)) {
							distance = 0;
							break;
						}
					} while (true);
					break;
				}
				case 6: {
					GeoCursor cur = getDelegate();
					PointArray coords = new PointArray();
					IntList sizes = new IntList();
					while (cur.advance(ps)) {
						ps.readIndexed(coords, sizes);
						if(sizes.size() > 0) {
							/* the first area is assumed to be the outer ring */
							PointArray segment = new PointArray();
							coords.copyRange(0, sizes.get(0), segment);
							if (segment.containsPoint(target)) {
								boolean inside = true;
								for (int i = 1; i < sizes.size(); ++i) {
									// Hole i is read from the point range between offsets i-1 and
									// i.
									coords.copyRange(sizes.get(i-1), sizes.get(i) - sizes.get(i-1), segment);
									if (segment.containsPoint(target)) {
										inside = false;
										break;
									}
								}
								/* only in the outer area if all inner holes don't contain point */
								if (inside) {
									distance = 0;
									break;
								}
							}
						}
					}
					break;
				}
				default:
					// Unknown slots return minDistance, which on the first pass is MAX_VALUE, so
					// the loop ends there.
					distance = minDistance;
					break;
			}
			if (distance == Integer.MAX_VALUE) {
				/* no further matching object */
				break;
			}
			if (!findAll) {
				/* first match is returned */
				result.copyFrom(ps);
				return true;
			}
			// In find-all mode the closest match seen so far is kept, and the delegate goes on
			// until no further match is found.
			if (distance < minDistance) {
				result.copyFrom(ps);
				minDistance = distance;
			}
		}
		/* no matching object found */
		return findAll && minDistance < Integer.MAX_VALUE;
	}

}

package prirotor.label;

import com.mivalor.util.StreamSource;
import prirotor.PointArray;
import prirotor.config.GeometryUtils;

/**
 * A label to be placed along a line.
 */
public final class LineLabel extends LabelItem
{
	private int squaredLength;
	private LineLabel prev, next;
	boolean visited = false;
	PointArray points;
	private int maxDeviation;

	/**
	 * Creates a new line label.
	 * @param points the points of the line
	 * @param width the width of the label text
	 * @param height the height of the label text
	 * @param text the text for the label
	 * @param layer the layer number
	 * @param placement the label placement options
	 */
	public LineLabel(PointArray points, short width, short height, String text, short layer, LabelPlacement placement)
	{
		this.points = points;
		this.width = width;
		this.size = height;
		this.text = text;
		this.layer = layer;
		this.placement = placement;
	}

	// Squared distance between two points of a point array
	private static final int squaredDistance(PointArray points, int i1, int i2)
	{
		int x1 = points.getX(i2), y1 = points.getY(i2);
		int x2 = points.getX(i1), y2 = points.getY(i1);
		int dx = (x2 - x1), dy = (y2 - y1);
		return dx * dx + dy * dy;
	}

	// Squared distance between two (x, y) points
	private static final int squaredDistance(int[] a, int[] b)
	{
		int dx = b[0] - a[0], dy = b[1] - a[1];
		return dx * dx + dy * dy;
	}

	/**
	 * Picks the part of the line around its longest segment that fits the label
	 * and computes the placement order of the label from it.
	 */
	@Override
	public final void place(LabelEngine mapper)
	{
		// Holds 90% of the label width, then squared, so it can be compared with squared
		// distances. For example, a width of 50 gives 45, so 2025.
		int minSquaredDistance = width * 9 / 10;
		minSquaredDistance *= minSquaredDistance;

		// find the largest segment
		int a = 0, b = 0, maxSquaredDistance = 0;
		// The first segment wins ties. With fewer than two points the loop never runs and a stays
		// 0.
		for (int i = 1; i < points.getSize(); i++)
		{
			int squaredDistance = squaredDistance(points, i - 1, i);
			if (squaredDistance > maxSquaredDistance)
			{
				a = i - 1;
				maxSquaredDistance = squaredDistance;
			}
		}

		// expand label around that segment
		b = a + 1;
		int[] id = new int[2];
		// Widens the span from the longest segment until its end points are at least 90% of the
		// width apart, first moving b toward the end and then moving a toward the start.
		while (squaredDistance(points, a, b) < minSquaredDistance && (b < (points.getSize() - 1) || a > 0))
		{
			if (b < (points.getSize() - 1))
			{
				b++;
			}
			if (squaredDistance(points, a, b) >= minSquaredDistance || a == 0)
			{
				break;
			}
			a--;
		}
		id[0] = a;
		id[1] = b;

		// temporary placement for ordering locations
		a = id[0];
		b = id[1];
		left = points.getX(id[0]);
		top = points.getY(id[0]);
		right = points.getX(id[1]);
		bottom = points.getY(id[1]);
		if (placement.getStrictlyInside())
		{
			// Orders the ends left to right so the text does not read upside down.
			if (right < left)
			{
				int temp = right;
				right = left;
				left = temp;
				int temp2 = bottom;
				bottom = top;
				top = temp2;
			}
		}

		// find the largest squared distance of the inner points from the line between a and b
		maxDeviation = 0;
		for (int i = a + 1; i < b; i++)
		{
			int x = points.getX(i), y = points.getY(i);
			int x1 = points.getX(a), y1 = points.getY(a);
			int x2 = points.getX(b), y2 = points.getY(b);

			// Normal of the line between a and b
			int a2 = (y2 - y1), b2 = -(x2 - x1);
			// This is the squared length of the normal; zero means a and b are the same point.
			int distance = ((a2 * a2) + (b2 * b2));
			int calcDistance;
			if (distance == 0)
			{
				calcDistance = (x - x1) * (x - x1) + (y - y1) * (y - y1);
			}
			else
			{
				// Calculate distance based on D . (P - P1)
				int dot = a2 * (x - x1) + b2 * (y - y1);
				// The squared perpendicular distance, which is dot²/|n|². Integer products can
				// overflow for large coordinates.
				calcDistance = (dot * dot) / distance;
			}
			if (calcDistance > maxDeviation)
			{
				maxDeviation = calcDistance;
			}
		}

		// Despite the name, this first holds the X difference between the first and last vertex;
		// it is squared two lines below.
		squaredLength = points.getX(points.getSize() - 1) - points.getX(0);
		int squaredDistanceLength = points.getY(points.getSize() - 1) - points.getY(0);
		squaredLength = (squaredLength * squaredLength) + (squaredDistanceLength * squaredDistanceLength);
		// A ratio of 100 means the end-to-end distance equals the label width; if the width is
		// zero the ratio is 0.
		int ratio = width > 0 ? ((squaredLength * 100) / (width * width)) : 0;
		// Long, straight lines rank higher, and each unit of squared deviation costs 5.
		order = (ratio) - (maxDeviation * 5);

		// Prefer the ones who are within the map view
		if (mapper.getViewOptimization())
		{
			if (mapper.isOutsideBounds(left, top) || mapper.isOutsideBounds(right, bottom))
			{
				// Cancels the length bonus when either end lies outside the view.
				order -= ratio;
			}
		}
	}
	
	/**
	 * Attempts to place this label along its line.
	 *
	 * @param index the order of this label in the list
	 * @param mapper the label engine
	 * @param line -1 if the label may not be placed
	 * @return <code>true</code> if the label was placed
	 */
	@Override
	public final boolean tryPlace(int index, LabelEngine mapper, int line)
	{
 		if (line == -1)
		{
			return false;
		}

		boolean place = false;
		int ll = (int)width * (int)width;
		// Lines whose ends are at most 2 pixels apart are never labeled.
		if (squaredLength <= 4)
		{
			return false;
		}
		if (squaredLength >= ll && maxDeviation < size)
		{
			place = true;
		}
		else
		{
			// Single-element-style arrays let resolveOverlap move the end points in place.
			int[] old = new int[]
			{
				left, top
			};
			int[] old2 = new int[]
			{
				right, bottom
			};
			place = resolveOverlap(mapper, this, true, old, this, false, old2);
			if (place)
			{
				left = old[0];
				top = old[1];
				right = old2[0];
				bottom = old2[1];
			}
		}

		if (place)
		{
			int w = right - left;
			int h = bottom - top;
			int len = (int) Math.sqrt(w * w + h * h);
			if (len == 0)
			{
				len = 1;
			}
			int anchor = 100;
			// Percent of the span to trim at each end so the label is centered. For example, len
			// 200 and width 100 give 25, so a quarter is cut from each side.
			int percent = (((len - width) * anchor / 2)) / len;
			left = left + ((w * percent) / anchor);
			top = top + ((h * percent) / anchor);
			right = right - ((w * percent) / anchor);
			bottom = bottom - ((h * percent) / anchor);

			if (placement.getStrictlyInside())
			{
				if (right < left)
				{
					int temp = right;
					right = left;
					left = temp;
					int temp2 = bottom;
					bottom = top;
					top = temp2;
				}
			}

			weight = (left + right) / 2;
			rank = (top + bottom) / 2;
			// angle in tenths of a degree
			state = (short) (int) (StreamSource.atan2(top - bottom, right - left) * 572.9577951308232);

			if (mapper.getStrictlyInside())
			{
				int tt = Math.min(top, bottom);
				int bb = Math.max(top, bottom);
				if (mapper.isRectOutside(left - size / 2, tt - size / 2, right + size / 2, bb + size / 2))
				{
					discarded = true;
					return false;
				}
			}
			// Fails with division by zero when the try mode is below 2.
			int slant = size / (mapper.getTryMode() / 2);
			alignment = (byte) GeometryUtils.computeStepCount(left, top, right, bottom, size / 3, slant);
			if (mapper.overlapsAny(this))
			{
				setChainDisplaced(false);
				return false;
			}
			setChainDisplaced(true);
			discarded = false;

			// Only after the label is placed are other labels with the same text discarded.
			mapper.discardDuplicates(index, text);
			mapper.hide(this);
			return true;
		}
		return false;
	}

	/**
	 * Sets the displacement flags on a chain of labels.
	 * @param displaced the value to assign to the displacement flags on labels in the chain
	 */
	private void setChainDisplaced(boolean displaced)
	{
		LineLabel l = this;
		do
		{
			// Clears the visited marks set by resolveOverlap while it walks the chain in both
			// directions.
			l.visited = false;
			l.discarded = displaced;

			if (l.prev != null && l.prev.visited)
			{
				l.prev.setChainDisplaced(displaced);
			}

			// Stops at the first label in the chain that was not visited.
			l = l.next;
		}
		while (l != null && l.visited);
	}

	/**
	 * Moves an end point of this label into connected labels of the same line
	 * until the label fits between the two end points.
	 * @param mapper the label engine
	 * @param label the label whose end is extended
	 * @param start <code>true</code> to extend the start of <code>label</code>, <code>false</code> to extend its end
	 * @param resolvedStart the end point being moved
	 * @param resolvedend the label whose end may be extended next, or <code>null</code>
	 * @param endsrc <code>true</code> to extend the start of <code>resolvedend</code>, <code>false</code> to extend its end
	 * @param resolvedEnd the other end point
	 * @return <code>true</code> if a position was found
	 */
	private boolean resolveOverlap(LabelEngine mapper, LineLabel label, boolean start, int[] resolvedStart, LineLabel resolvedend, boolean endsrc, int[] resolvedEnd)
	{
		boolean ret = false;
		LineLabel adjacent = null;
		int x = 0, y = 0;
		boolean search = false;
		if (start)
		{
			adjacent = label.prev;
			if (adjacent != null)
			{
				if (adjacent.discarded || adjacent.visited)
				{
					adjacent = null;
				}
			}
			else
			{
				x = (int)(int)label.points.getX(0);
				y = (int)(int)label.points.getY(0);
				search = true;
			}
		}
		else
		{
			adjacent = label.next;
			if (adjacent != null)
			{
				if (adjacent.discarded || adjacent.visited)
				{
					adjacent = null;
				}
			}
			else
			{
				x = (int)(int)label.points.getX(label.points.getSize() - 1);
				y = (int)(int)label.points.getY(label.points.getSize() - 1);
				search = true;
			}
		}

		if (search)
		{
			// search for a label that continues the line at this end
			adjacent = mapper.findNearbyLabel(x, y, this);
			if (adjacent != null)
			{
				// connect the two labels
				if (start)
				{
					label.prev = adjacent;
				}
				else
				{
					label.next = adjacent;
				}
				// Links the other label from the end that touches this point, so the chain keeps
				// its direction.
				if ((int)adjacent.points.getX(0) == x && (int)adjacent.points.getY(0) == y)
				{
					adjacent.prev = label;
				}
				else
				{
					adjacent.next = label;
				}
			}

			// discarded or already visited labels are not used
			if (adjacent != null)
			{
				if (adjacent.discarded || adjacent.visited)
				{
					adjacent = null;
				}
			}
		}

		if (adjacent == null)
		{
			// nothing to extend into at this end, so try the other end
			boolean resolved;
			if (resolvedend == null)
			{
				resolved = false;
			}
			else
			{
				resolved = resolveOverlap(mapper, resolvedend, endsrc, resolvedEnd, null, true, resolvedStart);
			}
			// With nothing to extend into, a span of at least √(2/16), about 35%, of the width is
			// stretched outward by a quarter of its length.
			if (!resolved && squaredDistance(resolvedStart, resolvedEnd) >= width * width * 2 / 16)
			{
				// stretch the label beyond this end
				int dx = resolvedEnd[0] - resolvedStart[0];
				int dy = resolvedEnd[1] - resolvedStart[1];
				resolvedStart[0] -= dx / 4;
				resolvedStart[1] -= dy / 4;
				return true;
			}
			return resolved;
		}

		// determine orientation
		boolean equal = (adjacent.prev == label);

		// walk along the adjacent label as long as it stays close to this label
		LineLabel last = adjacent;
		int ll = size * size / 4;

		for (int i = (equal ? 1 : (adjacent.points.getSize() - 2)); equal ? (i < adjacent.points.getSize()) : (i >= 0); i += equal ? 1 : -1)
		{
			int x1 = (int)(int)adjacent.points.getX(i);
			int y1 = (int)(int)adjacent.points.getY(i);

			// Stop where the line moves too far away from this label
			if (GeometryUtils.pointSegmentDistanceSq(x1, y1, left, top, right, bottom) > ll)
			{
				last = null;
				break;
			}

			resolvedStart[0] = x1;
			resolvedStart[1] = y1;

			// Done once the label fits between the two end points
			int squaredDistance = LineLabel.squaredDistance(resolvedStart, resolvedEnd);
			if (squaredDistance >= width * width)
			{
				return true;
			}
		}

		if (last != null || resolvedend != null)
		{
			ret = true;
		}
		// Marks the label so that it is not entered again during this resolution.
		adjacent.visited = true;
		if (ret)
		{
			// continue along the adjacent label
			if (resolvedend == null)
			{
				ret = resolveOverlap(mapper, last, !equal, resolvedStart, null, endsrc, resolvedEnd);
			}
			// otherwise continue at the other end
			else
			{
				ret = resolveOverlap(mapper, resolvedend, endsrc, resolvedEnd, last, !equal, resolvedStart);
			}
		}

		return ret;
	}
}

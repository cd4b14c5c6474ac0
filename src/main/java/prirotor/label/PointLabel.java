package prirotor.label;

import com.mivalor.util.StringUtils;

/**
 * A label placed at a point.
 */
public final class PointLabel extends LabelItem
{
	private final int originX, baseY;

	/**
	 * Creates a label at a point, wrapping its text when it is longer than the placement allows.
	 * @param x the X coordinate of the label
	 * @param y the Y coordinate of the label
	 * @param provider measures the text
	 * @param text the text for the label
	 * @param layer the layer number
	 * @param priority the placement order of the label
	 * @param placement the label placement options
	 */
	public PointLabel(int x, int y, LabelProvider provider, String text, short layer, int priority, LabelPlacement placement)
	{
		this.text = text;
		this.layer = layer;
		this.placement = placement;
		this.order = priority;

		int _breadth = placement.getMaxCost();
		int[] ext = new int[2];
		// A max cost of -1 turns wrapping off; otherwise it is the maximum number of characters
		// per line.
		if (_breadth == -1 || text.length() <= _breadth)
		{
			provider.applyParams(text, ext);
			width = (short) ext[0];
			size = (short) ext[1];
		}
		else
		{
			// Word wrap at spaces and hyphens
			String[] words = StringUtils.split(this.text, ' ');
			StringBuffer sb = new StringBuffer();
			int col = 0;
			int j = 0;
			while (j < words.length)
			{
				String[] hyphens = StringUtils.split(words[j], '-');
				int k = 0;
				while (k < hyphens.length)
				{
					int len = hyphens[k].length();
					boolean space = (col != 0 && k == 0);
					boolean dash = (hyphens.length > 1 && k < (hyphens.length - 1));
					if (dash)
					{
						len++;
					}
					// A single part longer than the limit raises the limit, so that part still
					// fits on its own line.
					if (len > _breadth)
					{
						_breadth = len;
					}
					if (space)
					{
						len++;
					}
					col += len;
					if (col > _breadth)
					{
						// retry this part on a new line
						sb.append("\n");
						col = 0;
						// Retries the same part on a new line. Because col is 0, space is false
						// there; the raised limit means the retry always fits, so the loop ends.
						continue;
					}
					if (space)
					{
						sb.append(" ");
					}
					sb.append(hyphens[k]);
					if ((dash))
					{
						sb.append("-");
					}
					k++;
					if (k == hyphens.length)
					{
						j++;
					}
				}
			}
			this.text = sb.toString();
			measureLines(provider);
		}
		originX = x;
		// Centers the label vertically on y.
		baseY = y - (size / 2);
		left = originX;
		top = baseY;
		right = originX + width;
		bottom = baseY;
	}


	// Find the dimensions of a label with newlines
	private void measureLines(LabelProvider provider)
	{
		String[] lines = StringUtils.split(text, '\n');
		size = 0;
		width = 0;
		int[] extent = new int[2];
		for (int i = 0; i < lines.length; i++)
		{
			provider.applyParams(lines[i], extent);
			if (width < extent[0])
			{
				width = (short) extent[0];
			}
			size += extent[1];
		}
	}

	/**
	 * Attempts to place this label at one of the candidate positions of its placement.
	 * If a position is blocked by another label, that label may be moved to make room.
	 *
	 * @param index the order of this label in the list
	 * @param mapper the label engine
	 * @param attempts values above 4 allow an overlapping label to be moved
	 * @return <code>true</code> if the label was placed
	 */
	@Override
	public final boolean tryPlace(int index, LabelEngine mapper, int attempts)
	{
		// stays discarded unless placed
		discarded = true;

		// whether an overlapping label may be moved away
		int tt = attempts > 4 ? 1 : 0;
		// first try only positions inside the view
		boolean settle = mapper.getViewOptimization() || mapper.getStrictlyInside();
		boolean placed = false;
		LabelItem overlap = null;
		int secondary = -1;
		for (int i = 0; i < placement.getCandidateCount(); i++)
		{
			left = originX + placement.computeRow(width, i);
			top = baseY + placement.computeCol(size, i);
			right = left + width;
			bottom = top;
			// While the search is restricted to the view, positions that would reach outside it
			// are skipped.
			if (!settle || !mapper.isRectOutside(left, top - size / 2, right, top + size / 2))
			{
				if (tt != 0)
				{
					overlap = mapper.findOverlap(this);
					if (overlap != null)
					{
						// Finding only this label means there is nothing to displace.
						if (overlap == this)
						{
							overlap = null;
						}
						else
						{
							secondary = i;
							// Only the first blocked position is remembered, and only one label is
							// moved.
							tt = 0;
						}
					}
					else
					{
						placed = true;
						break;
					}
				}
				else
				{
					if (!mapper.overlapsAny(this))
					{
						placed = true;
						break;
					}
				}
			}
			if (settle && !mapper.getStrictlyInside())
			{
				if (i == placement.getCandidateCount() - 1)
				{
					// After all positions fail inside the view, the loop restarts once with the
					// view check turned off.
					i = -1;
					settle = false;
				}
			}
		}
		boolean reply = false;
		if (!placed && overlap != null)
		{
			// try to move the overlapping label away and take its position
			mapper.replaceLabel(overlap, this, index, true);
			overlap.hidden = false;
			hidden = true;
			// Keeps the geometry of the blocking label so it can be restored if it cannot be
			// moved.
			int l = overlap.left;
			int r = overlap.right;
			int t = overlap.top;
			int b = overlap.bottom;
			int w = overlap.weight;
			int rr = overlap.rank;
			short s = overlap.state;
			left = originX + placement.computeRow(width, secondary);
			top = baseY + placement.computeCol(size, secondary);
			right = left + width;
			bottom = top;
			// Passing -1 lets the blocking label move, but not displace a third label.
			if (overlap.tryPlace(index, mapper, -1))
			{
				reply = true;
				placed = true;
			}
			else
			{
				overlap.left = l;
				overlap.right = r;
				overlap.top = t;
				overlap.bottom = b;
				overlap.weight = w;
				overlap.rank = rr;
				overlap.state = s;
				overlap.discarded = false;
				overlap.hidden = true;
			}
			// Swaps the two labels back in the engine; the last argument is true only when the
			// move failed.
			mapper.replaceLabel(this, overlap, index, !placed);
		}

		if (placed)
		{
			discarded = false;
			mapper.discardDuplicates(index, text);
			if (!reply)
			{
				mapper.hide(this);
			}
			weight = left;
			rank = top + size / 2;
			state = (short) 0;
			return true;
		}
		else
		{
			// Returns the label to its origin so that later tries start from the same place.
			left = originX;
			top = baseY;
			right = left + width;
			bottom = top;
			return false;
		}
	}

	/**
	 * Point labels need no preparation.
	 */
	@Override
	public final void place(LabelEngine mapper)
	{
	}

	/**
	 * Returns <code>true</code> if the placement has more than one candidate position.
	 */
	@Override
	public final boolean isOptional()
	{
		return placement.getCandidateCount() > 1;
	}
}

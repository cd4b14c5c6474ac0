/*
 * Collects label candidates from a wrapped cursor and then walks that cursor again, yielding only
 * the steps whose labels survived layout. placeLabels runs on construction and after each
 * advance(): it consumes every step of the delegate, appending one candidate or null per step,
 * then rewinds the delegate. advance(step) and isVisible run the engine layout, then skip null or
 * discarded candidates. advance(step) moves the delegate in lockstep so the cursor stays on the
 * step whose label getData returns.
 */
package prirotor.label;

import prirotor.DataException;
import prirotor.GeoCursor;
import prirotor.GeoStep;
import prirotor.PointArray;
import prirotor.config.ObjectList;
import prirotor.config.Projection;

/** Places and iterates through a set of labels. */
public final class LabelIterator extends LabelFeature
{
	/**
	 * Starts before the first candidate; advance(step) and isVisible pre-increment, so their first
	 * call examines entry 0.
	 */
	private int index = -1;
	/**
	 * Holds exactly one entry per delegate step, in step order, with null for steps that got no
	 * label.
	 */
	private ObjectList candidates = new ObjectList();
	private final LabelProvider textSource;
	private final LabelPlacement settings;
	private final Projection bounds;
	private LabelEngine labeler;
	private final boolean rotated;
	/**
	 * The value 32767 disables the sub-priority adjustment in placeLabels.
	 */
	private final short subPriorityAttribute;
	private final double subPriorityScale;
	private final short priority;
	private boolean initialized;

	/**
	 * Creates a label iterator and collects the label candidates of the cursor.
	 */
	public LabelIterator(GeoCursor cursor, LabelEngine labeler, LabelProvider textSource, LabelPlacement settings, short priority, Projection bounds, boolean rotated, short subPriorityAttribute, double subPriorityScale) throws DataException
	{
		super(cursor);

		this.priority = priority;
		this.labeler = labeler;
		this.textSource = textSource;
		this.settings = settings;
		this.bounds = bounds;
		this.rotated = rotated;
		this.subPriorityAttribute = subPriorityAttribute;
		this.subPriorityScale = subPriorityScale;

		placeLabels();
	}

	/**
	 * Advances the source and collects its label candidates again.
	 */
	@Override
	public final void advance() throws DataException
	{
		super.advance();
		placeLabels();
	}

	/**
	 * Collects the label candidates of the current source and adds them to the label engine.
	 */
	private void placeLabels() throws DataException
	{
		index = -1;

		if (getDelegate() == null)
		{
			return;
		}

		int[] bounds = new int[4];
		this.bounds.getBounds(bounds);
		// The view bounds are handed to the engine before any label is added.
		labeler.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);

		// Starts a fresh candidate list so entries stay aligned with the steps of this source.
		candidates = new ObjectList();

		if (rotated)
		{
			GeoCursor vs = getDelegate();
			initialized = true;

			labeler.reset();

			// Add label candidates
			GeoStep step = vs.getStep();
			int[] buffer = new int[2];
			int[] extent = new int[2];
			PointArray points = new PointArray();
			// This loop consumes the delegate, so the reset after it is needed for advance(step)
			// to replay the same steps.
			while (vs.advance(step))
			{
				String text = textSource.getText(step);

				if (text.length() == 0)
				{
					// A null entry keeps the list aligned with the steps.
					candidates.add(null);
					continue;
				}

				step.readInto(points);

				// Error check
				if (points.getSize() < 2)
				{
					throw new DataException("Rotated labels must have more than one point");
				}

				// Project the points
				// Points will be converted into an array of ints: (x,y)
				PointArray polygon = new PointArray(2, points.getSize());
				for (int i = 0; i < points.getSize(); i++)
				{
					// getPoint fills buffer, and project then overwrites it with the projected
					// coordinates, so one buffer serves both.
					this.bounds.project(points.getPoint(i, buffer), buffer);
					polygon.setX(i, buffer[0]);
					polygon.setY(i, buffer[1]);
				}

				// Ignore zero length lines
				if (polygon.getSize() == 2 && polygon.getX(0) == polygon.getX(polygon.getSize() - 1) && polygon.getY(0) == polygon.getY(polygon.getSize() - 1))
				{
					// Only two-point lines whose ends project to the same position are skipped.
					candidates.add(null);
					continue;
				}

				// Measure the text
				textSource.applyParams(text, extent);
				// extent receives the measured width and height, in that order.
				LineLabel label = labeler.addPointLabel(polygon, (short) extent[0], (short) extent[1], text, priority, settings);
				candidates.add(label);
			}
			vs.reset();

			return;
		}
		else
		{
			GeoCursor vs = getDelegate();
			initialized = true;

			// Line and area geometries are labeled from their points
			short geometryType = vs.getCurrentClass().getSlot();
			// Slots 1 and 4 take one point through nextPoint; every other slot reads a point
			// array.
			boolean isPolys = (geometryType != 1 && geometryType != 4);

			PointArray poly = null;
			if (isPolys)
			{
				poly = new PointArray();
			}

			labeler.reset();

			// Add label candidates
			GeoStep step = vs.getStep();
			int[] point = new int[vs.getDataset().getDimensions()];
			int[] extent = new int[vs.getDataset().getDimensions()];
			// The cast yields -1, meaning the attribute type is still unknown; it is looked up
			// once, at the first labeled step.
			short subPriorityType = (short) 0xFFFFFFFF;
			while (vs.advance(step))
			{
				String text = textSource.getText(step);

				if (text.length() == 0)
				{
					candidates.add(null);
					continue;
				}

				// Stays 0 for single-point geometries and empty point arrays.
				int radius = 0;

				if (isPolys)
				{
					step.readInto(poly);

					if (poly.getSize() != 0)
					{
						// Uses the middle vertex as anchor and the larger axis span between the
						// first and last points as radius; for (0,0),(10,5),(30,8) that gives
						// anchor (10,5) and radius 30.
						if (geometryType == 5 || geometryType == 2)
						{
							// Find centerpoint of line
							point[0] = (int)poly.getX(poly.getSize() / 2);
							point[1] = (int)poly.getY(poly.getSize() / 2);

							int dx = Math.abs(poly.getX(0) - poly.getX(poly.getSize() - 1));
							int dy = Math.abs(poly.getY(0) - poly.getY(poly.getSize() - 1));
							radius = Math.max((int)(dx), (int)(dy));
						}
						else
						{
							// Find centerpoint of polygon
							int maxx = Integer.MIN_VALUE, minx = Integer.MAX_VALUE;
							int maxy = Integer.MIN_VALUE, miny = Integer.MAX_VALUE;
							int count = poly.getSize();
							// count equals the size, so nthDeg is 1 and idx equals i: every vertex
							// enters the bounding box.
							float nthDeg = poly.getSize() / count;
							for (int i = 0; i < count; i++)
							{
								int idx = (int)((((float)i) * nthDeg) + .01f);
								int x = (int)poly.getX(idx), y = (int)poly.getY(idx);
								if (x < minx)
								{
									minx = x;
								}
								if (x > maxx)
								{
									maxx = x;
								}
								if (y < miny)
								{
									miny = y;
								}
								if (y > maxy)
								{
									maxy = y;
								}
							}
							int centerX = (minx + maxx) / 2;
							int centerY = (miny + maxy) / 2;

							if (labeler.getViewOptimization())
							{
								// With view optimization the box is clipped to the expanded view,
								// replacing the local bounds array.
								bounds = new int[4];
								this.bounds.getBounds(bounds);
								this.bounds.expandBounds(bounds);
								minx = Math.max(minx, bounds[0]);
								miny = Math.max(miny, bounds[1]);
								maxx = Math.min(maxx, bounds[2]);
								maxy = Math.min(maxy, bounds[3]);
							}

							radius = Math.min((int)(maxx - minx), (int)(maxy - miny));
							// The anchor averages the clipped and unclipped centers; for x
							// spanning 0..100 clipped to 0..40, that is (20 + 50) / 2 = 35.
							point[0] = ((minx + maxx) / 2 + centerX) / 2;
							point[1] = ((miny + maxy) / 2 + centerY) / 2;
						}
					}
				}
				else
				{
					step.nextPoint(point);
				}

				if (subPriorityAttribute != 32767)
				{
					double offset;

					if (subPriorityType == (short) 0xFFFFFFFF)
					{
						subPriorityType = step.getType().getMemberType(subPriorityAttribute).getTypeCode();
					}

					switch (subPriorityType)
					{
					case 0:
						offset = step.getIntAt(subPriorityAttribute);
						break;

					case 2:
						offset = step.getShortAt(subPriorityAttribute);
						break;

					case 4:
						offset = step.getByteAt(subPriorityAttribute);
						break;

					case 9:
						offset = step.getFloatAt(subPriorityAttribute);
						break;

					case 10:
						offset = step.getDoubleAt(subPriorityAttribute);
						break;

					default:
						throw new DataException("Unsupported subPriorityAttribute type!");
					}

					// For radius 10, offset 4 and scale 2.5 the radius becomes 20.
					radius = (int) (radius + offset * subPriorityScale);
				}

				// extent is reused here as output for the projected anchor.
				this.bounds.project(point, extent);
				LabelData label = labeler.addLineLabel(extent[0], extent[1], textSource, text, priority, radius, settings);
				candidates.add(label);
			}
			vs.reset();

			return;
		}
	}

	@Override
	public final boolean advance(GeoStep step) throws DataException
	{
		// Layout runs first so the discarded flags checked below are current.
		labeler.layout();

		index++;
		while (true)
		{
			if (index < candidates.size())
			{
				if (candidates.get(index) == null || (initialized && ((LabelItem)candidates.get(index)).discarded))
				{
					index++;
					// Skipped entries still advance the delegate, keeping it aligned with index.
					getDelegate().advance(step);
					continue;
				}
			}

			break;
		}
		// This last advance lands the delegate on the step of the kept candidate.
		return (index < candidates.size()) ? getDelegate().advance(step) : false;
	}
	
	@Override
	public final boolean isVisible()
	{
		labeler.layout();

		// Consumes an entry like advance(step) but leaves the delegate where it is.
		index++;
		while (true)
		{
			if (index < candidates.size())
			{
				if (candidates.get(index) == null || (initialized && ((LabelItem)candidates.get(index)).discarded))
				{
					index++;
					continue;
				}
			}

			break;
		}
		return (index < candidates.size());
	}

	@Override
	public final void reset()
	{
		super.reset();
		// Candidates are kept; only the position rewinds.
		index = -1;
	}

	/**
	 * Returns the current label.
	 */
	@Override
	public final LabelData getData()
	{
		// Meaningful only after advance(step) or isVisible returned true, when index points at a
		// kept candidate.
		return (LabelItem) candidates.get(index);
	}
}

package prirotor;

import prirotor.config.ObjectList;

/**
 * The base cursor of a query: walks the records of one class in the tiles
 * collected for the query and hands each object in the bounding box to the
 * step.
 */
final class TableHolder extends GeoCursor {

	private final ObjectList	table;
	private final short			classId;
	private final int			level;
	private final GeoDataset	dataset;
	private final int[]			min;
	private final int[]			max;
	private final boolean		allLoaded;
	private final QueryState	query;

	private int					tileIndex;
	private int					row;

	/**
	 * @param nodes
	 *            the tiles (IndexNodes) holding the objects
	 * @param classId
	 *            the class of the objects
	 * @param level
	 *            the level of the objects
	 * @param ds
	 *            the dataset queried
	 * @param min
	 *            lower corner of the bounding box
	 * @param max
	 *            upper corner of the bounding box
	 * @param allLoaded
	 *            true when all tiles of the level are loaded
	 * @param lazyLoad
	 *            the dataset's lazy loading setting
	 */
	TableHolder(ObjectList nodes, short classId, int level, GeoDataset ds, int[] min, int[] max,
			boolean allLoaded, boolean lazyLoad) {
		this.table = nodes;
		this.classId = classId;
		this.level = level;
		this.dataset = ds;
		this.min = min;
		this.max = max;
		this.allLoaded = allLoaded;
		query = new QueryState();
		query.firstLevel = (short) level;
		query.lastLevel = (short) level;
		query.lowCoords = min;
		query.highCoords = max;
	}

	@Override
	public boolean advance(GeoStep ps) throws DataException {
		// Objects without a geometry slot have no bounds and are all returned.
		boolean located = getCurrentClass().getSlot() != 0;
		int[] lo = new int[dataset.getDimensions()];
		int[] hi = new int[dataset.getDimensions()];
		while (tileIndex < table.size()) {
			IndexNode node = (IndexNode) table.get(tileIndex);
			ClusterData record = node.findRecord(classId);
			if (record == null || row >= record.getCount()) {
				tileIndex++;
				row = 0;
				continue;
			}
			ps.init(record, node, (short) 0, row++, (short) 0, null);
			if (!located)
				return true;
			ps.setBounds(lo, hi);
			if (EdgeMath.overlaps(min, max, lo, hi))
				return true;
		}
		return false;
	}

	@Override
	public TypeDescriptor getCurrentClass() {
		return dataset.getClassById(classId);
	}

	@Override
	public boolean hasMore() {
		return allLoaded;
	}

	@Override
	public int getLevel() {
		return level;
	}

	@Override
	public void reset() {
		tileIndex = 0;
		row = 0;
	}

	@Override
	public GeoStep getStep() {
		return dataset.createStep();
	}

	@Override
	public GeoDataset getDataset() {
		return dataset;
	}

	/** Returns the state of the query this cursor was made for. */
	QueryState getQuery() {
		return query;
	}

	/** Returns the tiles this cursor walks. */
	ObjectList getTable() {
		return table;
	}
}

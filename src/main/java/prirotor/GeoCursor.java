package prirotor;

/**
 * General iterator features for geo data
 */
public abstract class GeoCursor {

	GeoCursor() {
	}

	/** Check whether the iterator is on or past a certain level. 
	 *  This is convenience method for getLevel() <= and hasMore()
	 *  @param level The level. */
	public final boolean isComplete(int level) {
		// True only when the cursor's level is at or below the requested one and hasMore() also
		// holds.
		return getLevel() <= level && hasMore();
	}

	/**
	 * Advances an internal position and updates the specified <code>GeoStep</code>
	 * with the data of the next object. The method should be called in a loop
	 * until it returns false.
	 * 
	 * @param ps
	 *            the <code>GeoStep</code> to be updated if the method returns
	 *            true
	 * @return <code>true</code> if there is a next object, <code>false</code>
	 *         if there isn't
	 */
	public abstract boolean advance(GeoStep ps) throws DataException;

	/** Returns the class descriptor of the class this iterator is currently covering. */
	public abstract TypeDescriptor getCurrentClass();

	/** Returns true if the current level is complete. */
	public abstract boolean hasMore();

	/** Returns the level of the objects that this iterator holds */
	public abstract int getLevel();

	/**
	 * Reset the iterator so it moves to the first element again.
	 */
	public abstract void reset();
	
	/**
	 * Base cursors report false; subclasses may override this.
	 */
	public boolean isSkippable() {
		return false;
	}

	/** Returns the GeoStep associated with this object. */
	public abstract GeoStep getStep();

	/** Returns the dataset that created this GeoCursor.*/
	public abstract GeoDataset getDataset();

}

package prirotor;

/**
 * Holds the values of a geo data object while a {@link GeoCursor} is
 * advanced. Which of the read methods give meaningful values depends on the
 * type of the object.
 */
public abstract class GeoStep extends DataObject {

	/**
	 * The package-private constructor keeps subclasses inside this package.
	 */
	GeoStep() {
	}

	/**
	 * Returns the data item with a certain id.
	 * 
	 * @param id
	 *            The id to identify the value field
	 * @return The object containing the value. This can be any {@link DataObject}
	 *         type.
	 */
	public DataObject getItem(short id) {
		// The id is passed straight to getIndexed, so ids share the indexing used by DataObject.
		return getIndexed(id);
	}

	/**
	 * Copies the coordinates of the current point to 'out'.
	 */
	public abstract void nextPoint(int[] out) throws RouteRuntimeException;

	/**
	 * Copies the coordinates of the current path to 'out'.
	 * 
	 * @param out - The array receiving the points.
	 */
	public abstract void readInto(PointArray out) throws RouteRuntimeException;

	/**
	 * Fills out with all points and group with the offsets that divide them into parts.
	 */
	public abstract void readIndexed(PointArray out, IntList group)
			throws RouteRuntimeException;

	/**
	 * Sets the lower and upper bounds for the path traversal.
	 */
	public abstract void setBounds(int[] low, int[] high);

	
}

package prirotor;

/**
 * Captures shared state between cursors on a tile tree.
 * 
 */
public class QueryState {

	/**
	 * Package-private fields, set by the code that runs the query and read through the getters.
	 */
	short firstLevel;
	short lastLevel;
	int[] lowCoords;
	int[] highCoords;

	public final short getFirstLevel() {
		return firstLevel;
	}

	public final int[] getLowCoords() {
		return lowCoords;
	}

	public final int[] getHighCoords() {
		return highCoords;
	}

	/**
	 * Clear last completed query state.
	 */
	public void reset() {
	}

}

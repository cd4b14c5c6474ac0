package com.mivalor.maploader;

/**
 * Identifies a data partition.
 */
public interface PartitionId {

	/**
	 * @return Obtain the map data partition name
	 */
	String name();

	/**
	 * Returns the version to use in concert with the name, to form a unique partition ID.
	 *
	 * @return the version this partition belongs to.
	 */
	String version();

}

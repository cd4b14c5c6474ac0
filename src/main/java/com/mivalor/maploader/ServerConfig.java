package com.mivalor.maploader;

/**
 * An interface used to query the location and name of server resources.
 * Clients can use their own implementation of this interface, to adjust the
 * urls as needed, to suit the project.
 */
public interface ServerConfig {

	/**
     * Called to form a URL for file download requests.
     *
     * @param version the current map data version
     * @param partitionId for which this file belongs to
     * @param filePath     The path of the item to obtain information about
     * @return either an absolute URL or one relative to the server page
     * being used
     */
	String fileURL(String version, long partitionId, String filePath);

	/**
	 * Called to form a URL for requesting summary information about a partition.
	 *
	 * @param id The partition to query information about
	 * @return either an URL relative to the server page, or an absolute one
	 */
	String partitionInfoURL(PartitionId id);

	/**
	 * Obtains the URL used to query lists of partitions for a specific version.
	 * @param version the map data version to obtain a list for
	 * @return either an URL relative to the server page, or an absolute one
	 */
	String partitionsURL(String version);

	/**
	 * @return true if this server supports resuming
	 */
	boolean supportsResume();

	/**
	 * Obtains the URL used to query lists of available versions.
	 * @return either an URL relative to the server page, or an absolute one
	 */
	String versionsURL();
}

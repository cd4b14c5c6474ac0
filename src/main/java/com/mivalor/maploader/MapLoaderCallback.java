package com.mivalor.maploader;

import com.mivalor.maploader.http.ServerError;

/**
 * An interface for classes that handle data loading asynchronously.
 */
public interface MapLoaderCallback extends DownloadProgressCallback {

	/**
	 * Error code for errors during execution of a listVersions task.
	 */
	final static int E_VERSIONS = 1;
	/**
	 * Error code for errors during execution of a listPartitions task.
	 */
	final static int E_PARTITION_LIST = 2;
	/**
	 * Error code for errors during execution of a listLocalPartitions task.
	 */
	final static int E_LOCAL_PARTITION_LIST = 3;
	/**
	 * Error code for errors during execution of a download task.
	 */
	final static int E_PARTITION_DOWNLOAD = 4;
	/**
	 * Error code for errors during execution of a prepareForVersion task.
	 */
	final static int E_NEW_VERSION = 5;
	/**
	 * Error code for errors during execution of a deleteLocalPartition task.
	 */
	final static int E_PARTITION_DELETE = 6;

	/**
	 * Inform the callback, that an asynchronous task has terminated with
	 * an error.
	 * 
	 * @param errorType Type of the task that had an error
	 * @param errorMessage The error that terminated the task
	 */
	void error(int errorType, Exception errorMessage);

	/**
	 * Inform the callback, that an asynchronous task has terminated with
	 * an error.
	 * 
	 * @param errorType Type of the task that had an error
	 * @param errorMessage The error that terminated the task
	 */
	void error(int errorType, ServerError errorMessage);

	/**
	 * Inform the callback that a download has finished successfully.
	 * 
	 * @param partition The completed download
	 */
	void downloadOk(PartitionId partition);

	/**
	 * Inform the callback that a download has been canceled.
	 * 
	 * @param partition The canceled partition download
	 */
	void downloadCanceled(PartitionId partition);

	/**
	 * Pass result data from a listPartitions task to the callback.
	 * 
	 * @param partitions Array of partitions available on the remote server for the given
	 * map data version.
	 */
	void partitions(PartitionId[] partitions);

	/**
	 * Pass result data from a listLocalPartitions task to the callback.
	 * 
	 * @param partitions descriptors of the locally available partitions
	 */
	void localPartitions(PartitionDescriptor[] partitions);

	/**
	 * Pass result data from a listVersions task to the callback.
	 * 
	 * @param versions All currently available map data versions
	 */
	void versions(String[] versions);

	/**
	 * Inform the callback that a prepareForVersion task has finished.
	 * 
	 * @param version The map data version prepared for
	 */
	void readyForNewVersion(String version);

	/**
	 * Inform the callback that a local partition was deleted.
	 * 
	 * @param partition The deleted partition
	 */
	void localPartitionDeleted(PartitionId partition);

	/**
	 * Asks the callback whether a download should proceed. The method may return
	 * false, to indicate that the download should be aborted.
	 * 
	 * @param partition The partition being downloaded
	 * @param availableDiskSpace The available disk space
	 * @param requiredSize Size of the download
	 * @return True, if the download should start, false to abort
	 */
	boolean proceedWithDownload(PartitionId partition, int availableDiskSpace, long requiredSize);

}

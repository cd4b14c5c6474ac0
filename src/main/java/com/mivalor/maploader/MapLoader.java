package com.mivalor.maploader;

import com.mivalor.maploader.http.ServerFacade;

import java.io.IOException;

import unnamed.CancelFlag;
import unnamed.DownloadManager;
import unnamed.PartitionDownloader;
import unnamed.PartitionListTask;
import unnamed.ThreadPool;
import unnamed.VersionListLoader;
import unnamed.VersionPreparer;

/**
 * A class that provides a largely asynchronous API. Instead
 * of downloading data immediately, the methods in this class merely schedule
 * new tasks for later execution. Result or status data is instead communicated
 * by making calls to the registered callback implementation.
 */
public final class MapLoader {

	/**
	 * This flag is shared by every download task created by this loader, so one cancel call stops
	 * them all.
	 */
	private final CancelFlag tasks = new CancelFlag();
	private final ThreadPool threadPool;
	private final MapLoaderCallback callback;
	private final SynchronousMapLoader synchronousLoader;

	/**
	 * Constructs a new MapLoader instance that is ready to handle queued tasks.
	 * 
	 * @param facade the implementation of the remote server protocol
	 * @param cacheDirectory directory where applications are expected to have write access
	 * @param rootPath the root directory inside 'cache-directory' for use by this application
	 * @param parallelConnections the number of connections to attempt in parallel
	 * @param cacheSizeKb Cache size, in KBytes
	 * @param callback      Implementation that handles task output
	 */
	public MapLoader(ServerFacade facade, String cacheDirectory, String rootPath, int parallelConnections,
				long cacheSizeKb, MapLoaderCallback callback) {

		this.synchronousLoader = new SynchronousMapLoader(facade, cacheDirectory, rootPath,
				parallelConnections, cacheSizeKb);
		this.callback = callback;
		// A pool with one thread runs queued tasks one after another, in the order they were
		// submitted.
		this.threadPool = new ThreadPool(1, "Map Loader");
	}

	/**
	 * Constructs a new MapLoader instance with a cache size of 0.
	 * 
	 * @param facade the implementation of the remote server protocol
	 * @param cacheDirectory directory where applications are expected to have write access
	 * @param rootPath the root directory inside 'cache-directory' for use by this application
	 * @param parallelConnections the number of connections to attempt in parallel
	 * @param callback      Implementation that handles task output
	 */
	public MapLoader(ServerFacade facade, String cacheDirectory, String rootPath, int parallelConnections,
			MapLoaderCallback callback) {
		// A cache size of 0 is passed on to the cache as 0 bytes.
		this(facade, cacheDirectory, rootPath, parallelConnections, 0, callback);
	}

	/**
	 * Checks how much space is available on the file system, considering the
	 * limitations of the API's cache directory structure.
	 * 
	 * @return The amount of space available for file writes
	 * @throws java.io.IOException
	 */
	public final long availableSize() throws IOException {
		return synchronousLoader.availableSize();
	}

	/**
	 * Cancels a currently running download.
	 * 
	 * @return The partition that was canceled, or null if no download happened
	 */
	public final PartitionId cancelCurrentDownload() {
		return synchronousLoader.cancelCurrentDownload();
	}

	/**
	 * Deletes all files for a locally available partition.
	 * Execution of this method does not block the caller thread, as
	 * the actual file deletion is done in a different thread. The result
	 * is reported to the callback.
	 * 
	 * @param partition The *local* partition to delete
	 */
	public final void deleteLocalPartition(final PartitionId partition) {
		// Keeps a reference to the outer instance for use inside the anonymous task.
		MapLoader loader = this;
		threadPool.execute(new Runnable() {

			@Override
			public final void run() {
				try {
					DownloadManager.logInfo("preparing deletion of local partition");
					loader.synchronousLoader.deleteLocalPartition(partition);
					DownloadManager.logInfo("local partition deleted, notifying callback");
					loader.callback.localPartitionDeleted(partition);
				} catch (Exception e) {
					loader.callback.error(MapLoaderCallback.E_PARTITION_DELETE, e);
				} catch (Throwable e) {
					DownloadManager.logError("an error occurred while deleting a local partition", e);
				}
			}
		});
	}

	/**
	 * Initiates the downloading process for a specific partition.
	 *
	 * This method will only schedule the partition download, but not initiate
	 * or complete it. The result will be reported to the callback.
	 *
	 * @param partitionDescriptor The partition to download
	 * @throws IllegalArgumentException if the partition version differs from the local version
	 */
	public final void download(final PartitionDescriptor partitionDescriptor) {
		// The version check runs on the calling thread, so a mismatch throws
		// IllegalArgumentException here before anything is queued.
		synchronousLoader.checkLocalVersion(partitionDescriptor.id().version());
		Runnable task = PartitionDownloader.createDescriptorTask(
				synchronousLoader.context, partitionDescriptor, callback, tasks);
		DownloadManager.logInfo("scheduling download of " + partitionDescriptor.id());
		threadPool.execute(task);
	}

	/**
	 * Initiates the downloading process for a specific partition.
	 *
	 * This and the other *download* methods will only schedule the partition
	 * download, but not initiate or complete it. The result will be reported
	 * to the callback.
	 *
	 * @param partition The partition to download
	 * @throws IllegalArgumentException if the partition version differs from the local version
	 */
	public final void download(final PartitionId partition) {
		synchronousLoader.checkLocalVersion(partition.version());
		// Unlike the descriptor form, this task has to fetch the partition's file list from the
		// server before it downloads.
		Runnable task = PartitionDownloader.createTask(
				synchronousLoader.context, partition, callback, tasks);
		DownloadManager.logInfo("scheduling download of " + partition.toString());
		threadPool.execute(task);
	}

	/**
	 * Obtains the transfer size needed to download a partition.
	 *
	 * @param partition The partition to estimate the resulting file(s) size of
	 * @return The transfer size of the specified partition, in bytes
	 * @throws java.io.IOException
	 */
	public final long getDownloadSize(PartitionDescriptor partition) throws IOException {
		return synchronousLoader.getDownloadSize(partition);
	}

	/**
	 * Tests whether the disk is accessible to this program.
	 * 
	 * @return True if the disk can be accessed from this instance
	 */
	public final boolean isDiskAccessible() {
		return synchronousLoader.isDiskAccessible();
	}

	/**
	 * Requests a list of downloaded partitions (and their files)
	 * from the local storage.
	 *
	 * The result will be reported to the callback.
	 */
	public final void listLocalPartitions() {
		threadPool.execute(PartitionListTask.listAll(synchronousLoader, callback));
	}

	/**
	 * Requests a list of partition IDs from the remote server for the given
	 * version.
	 *
	 * The result will be reported to the callback.
	 *
	 * @param version the version to obtain list of partitions for
	 */
	public final void listPartitions(String version) {
		threadPool.execute(PartitionListTask.listPartitions(
				synchronousLoader, version, callback));
	}

	/**
	 * Requests a list of all available mapping data versions from the remote server.
	 * The result will be reported to the callback.
	 */
	public final void listVersions() {
		threadPool.execute(new VersionListLoader.VersionListTask(synchronousLoader, callback));
	}

	/**
	 * Obtains the map data version of the local cache.
	 * @return The current map data version
	 * @throws java.io.IOException
	 */
	public final String localVersion() throws IOException {
		return synchronousLoader.localVersion();
	}

	/**
	 * Schedules bringing the local caching directory into the state required by the
	 * specified map data version. The result will be reported to the callback.
	 *
	 * @param mapDataVersion this should be obtained via
	 * {@link #listVersions()}
	 */
	public final void prepareForVersion(final String mapDataVersion) {
		// The final local copy adds nothing beyond threadPool itself, which is already final.
		final ThreadPool pool = threadPool;
		pool.execute(VersionPreparer.create(synchronousLoader,
				mapDataVersion, callback));
	}

	/**
	 * Cancels any ongoing downloads and queued tasks. After this method
	 * finishes, this loader instance cannot be used anymore.
	 *
	 * @param now if true, returns without waiting for the worker threads to finish
	 */
	public final void shutDown(boolean now) {
		// Pending tasks are cancelled before the queue closes, so queued downloads see the flag
		// when they run.
		tasks.cancel();
		// The running download is stopped through a static call, which affects the current
		// download of every loader, not only this one.
		PartitionDownloader.cancelCurrent();
		if (now) {
			threadPool.jobQueue.close();
		} else {
			try {
				// Once the queue is closed the workers can finish, and join then waits for each
				// worker thread to end.
				threadPool.jobQueue.close();
		        for (int i = 0; i < threadPool.threads.length; i++) {
		            threadPool.threads[i].join();
		        }
			} catch (InterruptedException e) {
			}
		}
	}

}

package com.mivalor.maploader;

import com.mivalor.maploader.http.ConnectionProvider;
import com.mivalor.maploader.http.ServerError;
import com.mivalor.maploader.http.ServerFacade;

import java.io.IOException;
import java.util.Hashtable;

import unnamed.ContentSource;
import unnamed.DescriptorSource;
import unnamed.DownloadManager;
import unnamed.FileStore;
import unnamed.FileStorage;
import unnamed.FileSystemCache;
import unnamed.LoaderContext;
import unnamed.PartitionDownloader;
import unnamed.PartitionIdentity;
import unnamed.PartitionInfo;
import unnamed.PartitionInfoStore;
import unnamed.RemoteSource;
import unnamed.StringConnectionReader;
import com.mivalor.util.StringUtils;
import unnamed.VersionListLoader;
import unnamed.VersionPreparer;

/**
 * The workhorse behind the {@link MapLoader} class. Instances of this
 * class provide blocking methods and thus implement the actual remote
 * resource loading routines. In many ways this is equivalent to the MapLoader
 * API, but always uses the current thread to execute the operation instead
 * of scheduling that operation in a different thread.
 */
public final class SynchronousMapLoader {

	/**
	 * This holds the server facade, file store and connection count that every operation uses.
	 * MapLoader reads it when building tasks.
	 */
	final LoaderContext context;

	/**
	 * Constructs a map loader with a cache size of 0.
	 *
	 * @param cacheDirectory directory where applications are expected to have write access
	 * @param rootPath the root directory inside 'cache-directory' for use by this application
	 * @param parallelConnections the number of connections to attempt in parallel
	 */
	public SynchronousMapLoader(ServerFacade facade, String cacheDirectory, String rootPath,
			int parallelConnections) {
		this(facade, cacheDirectory, rootPath, parallelConnections, 0);
	}

	/**
	 * Constructs a map loader that uses the specified cache directory as its
	 * base directory.
	 *
	 * @param cacheDirectory directory where applications are expected to have write access
	 * @param rootPath the root directory inside 'cache-directory' for use by this application
	 * @param parallelConnections the number of connections to attempt in parallel
	 * @param cacheSizeKb Cache size, in KBytes
	 */
	public SynchronousMapLoader(ServerFacade facade, String cacheDirectory, String rootPath,
			int parallelConnections, long cacheSizeKb) {

		// The cache size is converted from KB to bytes, for example 512 KB becomes 524288 bytes.
		FileStorage cacheFs = FileSystemCache.open(cacheDirectory, cacheSizeKb*1024);
		// Tests once, when the loader is built, whether renaming works under rootPath, and the
		// file store is told the result.
		boolean rename = FileStore.testRename(cacheFs, rootPath);
		FileStore fileStore = new FileStore(cacheFs, rootPath, rename);
		this.context = new LoaderContext(facade, fileStore, parallelConnections);
	}

	private ContentSource createListingTask(PartitionId id) {
		ConnectionProvider conn = this.context.facade.partitionInfo(id);
		ContentSource task = new RemoteSource(this.context,
				PartitionIdentity.copyOf(id), conn);
		return task;
	}

	/**
	 * Checks how much space is available on the file system, considering the
	 * limitations of the API's cache directory structure.
	 * 
	 * @return The amount of space available for file writes
	 * @throws java.io.IOException
	 */
	public final long availableSize() throws IOException {
		// Despite its name, getUsedSpace reports the usable (free) space of the storage's partition.
		return this.context.fileStore.storage.getUsedSpace();
	}

	/**
	 * This method cancels a download operation, if one is currently ongoing.
	 * @return the currently downloaded partition or null if no partition is being downloaded
	 */
	public final PartitionId cancelCurrentDownload() {
		// Static cancellation stops the current download for the whole process, and null means
		// nothing was downloading.
		PartitionInfo info = PartitionDownloader.cancelCurrent();
		if (info == null) {
			return null;
		} else {
			return info.partitionKey;
		}
	}

	/**
	 * Deletes all files for a locally available partition. This will obviously
	 * affect the data returned by {@link #listLocalPartitions()}.
	 * @param partition The partition to delete the local data of
	 * @throws java.io.IOException
	 */
	public final void deleteLocalPartition(PartitionId partition) throws IOException {
		deleteLocalPartitions(new PartitionId[] { partition } );
	}

	/**
	 * Deletes all files for locally available partitions. This will obviously
	 * affect the data returned by {@link #listLocalPartitions()}.
	 * @param partitions The partitions to delete the local data of
	 * @throws java.io.IOException
	 */
	public final void deleteLocalPartitions(PartitionId[] partitions) throws IOException {
		// Each ID is copied into a PartitionIdentity so the store sees a single concrete type; an
		// empty array deletes nothing.
		PartitionIdentity[] ids = new PartitionIdentity[partitions.length];
		for (int i=0;i<ids.length;i++) {
			ids[i] = PartitionIdentity.copyOf(partitions[i]);
		}
		DownloadManager.logInfo("deleting " + ids.length + " partitions");
		this.context.partitionStore.deletePartitions(ids);
	}

	/**
	 * This method call initiates the partition download right away. The client gets
	 * notified of download progress through the {@link DownloadProgressCallback}
	 * which is passed as parameter to this call. The method will return after
	 * the download has completed or was canceled.
	 *
	 * @param partitionDescriptor Specifies the partition to download
	 * @param callback an implementation to report download progress to
	 * @return True, if the download completed
	 * @throws ServerError if the server responds with an unexpected error
	 * @throws java.io.IOException if a problem with the client connection occurs
	 * @throws IllegalStateException
	 * @throws InterruptedException if the current thread gets interrupted
	 */
	public final boolean download(PartitionDescriptor partitionDescriptor,
			DownloadProgressCallback callback) throws ServerError, IOException, IllegalStateException,
			InterruptedException {
		// The version check comes first so a download for another version fails before any file is
		// touched.
		checkLocalVersion(partitionDescriptor.id().version());
		DescriptorSource task = new DescriptorSource(this.context.partitionStore,
			partitionDescriptor);
		// Blocks until the download completes or is cancelled; a true result means it completed.
		return PartitionDownloader.start(this.context, partitionDescriptor.id(),
			task, callback).download();
	}

	/**
	 * This method call initiates the partition download right away. The client gets
	 * notified of download progress through the {@link DownloadProgressCallback}
	 * which is passed as parameter to this call. The method will return after
	 * the download has completed or was canceled.
	 * 
	 * @param partition Specifies the partition to download
	 * @param callback an implementation to report download progress to
	 * @return True, if the download completed
	 * @throws ServerError if the server responds with an unexpected error
	 * @throws java.io.IOException if a problem with the client connection occurs
	 * @throws IllegalStateException
	 * @throws InterruptedException if the current thread gets interrupted
	 */
	public final boolean download(PartitionId partition, DownloadProgressCallback callback)
			throws ServerError, IOException, IllegalStateException, InterruptedException {
		checkLocalVersion(partition.version());
		DownloadManager.logInfo("downloading list of parition files for " + partition.toString());
		ContentSource task = createListingTask(partition);
		return PartitionDownloader.start(this.context, partition,
			task, callback).download();
	}

	/**
	 * Retrieves a descriptor for a partition. The descriptor includes a list of all
	 * files available for this partition.
	 * @param partition the partition to obtain the descriptor of
	 * @return the descriptor of the partition
	 * @throws InterruptedException
	 * @throws java.io.IOException
	 * @throws ServerError
	 */
	public final PartitionDescriptor getDescriptor(PartitionId partition) throws InterruptedException, IOException,
			ServerError {
        ContentSource task = createListingTask(partition);
        // Loads the file list from the server on the calling thread, blocking until it arrives.
        return new PartitionDescriptor(partition, task.load().allFiles);
	}

	/**
	 * Obtains the download size for a partition.
	 * @param partition The partition to estimate the size of
	 * @return The estimated size of the specified map data partition, in bytes
	 * @throws java.io.IOException
	 */
	public final long getDownloadSize(PartitionDescriptor partition) throws IOException {
		return this.context.partitionStore.infoFor(partition).totalSize();
	}

	/**
	 * Tests whether the disk is accessible to this program.
	 * 
	 * @return True, if the loader can access the cache directory
	 */
	public final boolean isDiskAccessible() {
		return this.context.fileStore.rootExists();
	}

	/**
	 * Requests a list of downloaded partitions (and their files)
	 * from the local storage.
	 * @return A list of locally available partitions
	 * @throws java.io.IOException
	 */
	public final PartitionDescriptor[] listLocalPartitions() throws IOException {
		FileStore store = this.context.fileStore;
		PartitionInfoStore partStore = new PartitionInfoStore(store);
		// The false argument is passed through to listPartitions on the store.
		PartitionIdentity[] ids = partStore.listPartitions(false);
		Hashtable infos = partStore.readInfos(ids);
		PartitionDescriptor[] rval = new PartitionDescriptor[ids.length];
		for (int i=0;i<ids.length;i++) {
			// Each ID is assumed to have an entry in the table that readInfos returns; a missing
			// entry would make info null and this line would throw.
			PartitionInfo info = (PartitionInfo)infos.get(ids[i]);
			rval[i] = new PartitionDescriptor(info.partitionKey, info.cachedFiles);
		}
		return rval;
	}

	/**
	 * Requests a list of partition IDs from the remote server for the given
	 * version.
	 * @param version the version to obtain list from
	 * @return A list of partition IDs stored for the given version
	 * @throws InterruptedException
	 * @throws ServerError
	 * @throws java.io.IOException
	 */
	final public PartitionId[] listPartitions(String version)
			throws InterruptedException, ServerError, IOException {

		ConnectionProvider conn = this.context.facade.partitions(version);
		String listString = new StringConnectionReader(conn).readString();
		// The reply is a comma-separated list, so "a, b" yields the trimmed partition names "a"
		// and "b".
		String[] nameArray = StringUtils.split(listString, ',');
		PartitionIdentity[] result = new PartitionIdentity[nameArray.length];
		for (int i=0; i<nameArray.length; i++) {
			String name = nameArray[i].trim();
			// Every ID gets the requested version, not one sent by the server.
			result[i] = new PartitionIdentity(name, version);
		}
		return result;
	}

	/**
	 * Requests a list of all available mapping data versions from the remote
	 * server.
	 * @return A list of all map data versions stored on the server
	 * @throws InterruptedException
	 * @throws ServerError
	 * @throws java.io.IOException
	 */
	final public String[] listVersions() throws InterruptedException, ServerError, IOException {
		ConnectionProvider conn = this.context.facade.versions();
		VersionListLoader listLoader;
		listLoader = new VersionListLoader(conn);
		String listString = listLoader.readString();
		// Version names come back comma-separated and are trimmed where they stand in the array.
		String[] nameArray = StringUtils.split(listString, ',');
		for (int i=0; i<nameArray.length; i++) {
			nameArray[i] = nameArray[i].trim();
		}
		return nameArray;
	}

	/**
	 * Obtains the map data version of the local cache.
	 * @return The current map data version
	 * @throws java.io.IOException
	 */
	public final String localVersion() throws IOException {
		return this.context.fileStore.readVersion();
	}

	/**
	 * Throws IllegalArgumentException if the given version differs from the local one
	 * or the local version cannot be read.
	 */
	final void checkLocalVersion(String otherVersion) {
		try {
			String local = localVersion();
			// The comparison ignores case, so "V1" matches a local "v1". A null otherVersion
			// throws a NullPointerException instead of an IllegalArgumentException.
			if (!otherVersion.equalsIgnoreCase(local)) {
				throw new IllegalArgumentException("requested version: " + otherVersion
						+ ", local version: " + local);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("requested version: " + otherVersion
					+ ", local version: unknown");
		}
	}

	/**
	 * Brings the local caching directory into the state required by the
	 * specified map data version.
	 * @param mapDataVersion this should be obtained via
	 * {@link #listVersions()}
	 * @throws java.io.IOException
	 */
	public final void prepareForVersion(String mapDataVersion) throws IOException {
		// Only the version is written; this method does not download or delete any partition data.
		VersionPreparer.writeVersion(this.context.fileStore, mapDataVersion);
	}

	/**
	 * Cancels the current download, if any.
	 */
	public final void shutDown() {
		// Unlike MapLoader.shutDown, this only cancels the running download and leaves the loader
		// usable.
		PartitionDownloader.cancelCurrent();
	}
}

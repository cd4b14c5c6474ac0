/*
 * Runs partition downloads, one at a time across the whole process. A PartitionDownloadTask checks
 * its cancel flag, loads the partition's file list from a ContentSource, and asks the callback
 * whether to proceed. If so, it registers a downloader through start(), which refuses while
 * another is registered. download() writes the partition info file, schedules one DownloadTask per
 * missing file on a ThreadPool and waits on a DownloadManager. It then finishes the info file and
 * always releases the registration. cancelCurrent() can release the active downloader from another
 * thread by setting its private cancel flag and closing its job queue.
 */
package unnamed;

import com.mivalor.maploader.DownloadProgressCallback;
import com.mivalor.maploader.MapLoaderCallback;
import com.mivalor.maploader.PartitionDescriptor;
import com.mivalor.maploader.PartitionId;
import com.mivalor.maploader.http.ConnectionProvider;
import com.mivalor.maploader.http.ServerError;

import java.io.IOException;

public final class PartitionDownloader
{
    /**
     * Builds a task whose file list comes from a locally supplied descriptor and not from the
     * server.
     */
    public static Runnable createDescriptorTask(
        LoaderContext context,
        PartitionDescriptor descriptor,
        MapLoaderCallback callback,
        CancelFlag cancel)
    { 
        return new PartitionDownloadTask(
            context,
            descriptor.id(),
            new DescriptorSource(context.partitionStore, descriptor),
            callback,
            cancel);
    }

    /**
     * Runnable that carries one partition from cancel check through to the final callback.
     * Failures go to callback.error with code 4.
     */
    static final class PartitionDownloadTask implements Runnable
    {
        private final LoaderContext context;
        private final PartitionId partitionId;
        private final ContentSource source;
        private final MapLoaderCallback callback;
        private final CancelFlag cancel;

        public PartitionDownloadTask(
            LoaderContext context,
            PartitionId partitionId,
            ContentSource contentSource,
            MapLoaderCallback callback,
            CancelFlag cancel)
        {
            this.context = context;
            this.partitionId = partitionId;
            this.source = contentSource;
            this.callback = callback;
            this.cancel = cancel;
        }

        public final void run()
        {

            // A task cancelled before it starts only reports downloadCanceled and never contacts
            // the source.
            if (cancel.isCancelled())
            {
                DownloadManager.logInfo("cancelling download of " + partitionId);
                callback.downloadCanceled(partitionId);
            }
            else
            {
                try
                {
                    DownloadManager.logInfo("downloading list of files for " + partitionId);
                    PartitionInfo partitionInfo = source.load();
                    int fileCount = partitionInfo.filesToDownload.fileCount();
                    long totalSize = partitionInfo.totalSize();

                    // The callback sees the file count and byte total still to fetch and can
                    // decline, which is reported as downloadCanceled.
                    if (callback.proceedWithDownload(partitionId, fileCount, totalSize))
                    {
                        DownloadManager.logInfo("downloading " + partitionId);
                        // Throws IllegalStateException if another download is registered; the
                        // generic catch reports it as an error.
                        PartitionDownloader downloader = start(context, partitionId, source, callback);
                        boolean ok = downloader.download();
                        // download() returns false when interrupted while waiting, and then no
                        // success callback is sent.
                        if (ok) callback.downloadOk(partitionId);
                    }
                    else
                    {
                        callback.downloadCanceled(partitionId);
                    }

                }
                catch (ServerError error)
                {
                    callback.error(4, error);
                }
                catch (Exception ex)
                {
                    callback.error(4, ex);
                }
            }
        }
    }

    // one download at a time
    private final static Object LOCK = new Object();
    /**
     * The registered downloader; it is non-null only between start() and releaseCurrent(). Guarded
     * by LOCK.
     */
    private static PartitionDownloader current = null;

    private final LoaderContext context;
    private final DownloadProgressCallback callback;
    private final ContentSource source;
    private final ThreadPool queue;
    private final PartitionId partitionId;
    private final PartitionInfo info;
    private final long totalSize;
    private final CancelFlag cancelFlag;

    private PartitionDownloader(
        LoaderContext context, PartitionId partitionId, ContentSource source, DownloadProgressCallback callback)
        throws InterruptedException, IOException
    {
        this.context = context;
        this.callback = callback;
        this.source = source;
        // Each downloader owns its pool, sized by the context's connection limit.
        this.queue = new ThreadPool(
            context.maxConnections, "File Download");
        this.partitionId = partitionId;
        // Loads the partition info from the source, so the constructor can fail with IOException.
        this.info = source.load();
        this.totalSize = info.totalSize();
        this.cancelFlag = new CancelFlag();
    }

    public static PartitionDownloader start(
        LoaderContext context,
        PartitionId partitionId,
        ContentSource source,
        DownloadProgressCallback callback)
        throws InterruptedException, IOException, IllegalStateException
    {
        // Checking and assigning current under the same lock is what keeps two downloads from
        // being registered at once.
        synchronized (LOCK)
        {
            if (current != null)
            {
                String name    = current.partitionId.name();
                String version = current.partitionId.version();
                throw new IllegalStateException("partition " + name + ", " + version + " is currently being downloaded");
            }

            current = new PartitionDownloader(context, partitionId, source, callback);
            return current;
        }
    }

    /**
     * Returns the info of the download it cancelled, or null when none is registered.
     */
    public static PartitionInfo cancelCurrent()
    {
        DownloadManager.logInfo("cancelling current download");

        PartitionInfo info;
        synchronized (LOCK)
        {
            if (current == null)
            {
                DownloadManager.logInfo("no download in progress");
                return null;
            }
            else info = current.info;
            current.releaseCurrent();
        }
        return info;
    }

    public static Runnable createTask(
        LoaderContext context,
        PartitionId partitionId,
        MapLoaderCallback callback,
        CancelFlag cancel)
    {
        // Builds a server-backed source: the partition's file list comes over the connection from
        // facade.partitionInfo.
        ConnectionProvider infoCon =
            context.facade.partitionInfo(partitionId);
        PartitionIdentity copy =
            PartitionIdentity.copyOf(partitionId);
        RemoteSource source =
            new RemoteSource(context, copy, infoCon);
        return new PartitionDownloadTask(context, copy, source, callback, cancel);
    }

    /**
     * Queues one DownloadTask per file still to fetch, all sharing the manager and cancel flag.
     * Each request starts at the cached size, so a 1000-byte file with 400 bytes cached is
     * requested from offset 400. Uncached files start at 0 because SizedFileList.size returns 0
     * for unknown paths.
     */
    private static void scheduleFiles(
        LoaderContext context,
        ThreadPool queue,
        PartitionInfo partitionInfo,
        DownloadManager downloadManager,
        CancelFlag cancel)
    {
        SizedFileList filesToDownload = partitionInfo.filesToDownload;
        SizedFileList cachedFiles     = partitionInfo.cachedFiles;

        String version = partitionInfo.partitionKey.version();

        for (int i = 0; i < filesToDownload.fileCount(); i++)
        {
            String filePath = filesToDownload.filePath(i);
            long rangeStart = cachedFiles.size(filePath);
            DownloadManager.logInfo("scheduling download of " + filePath);

            ConnectionProvider fileCon =
                    context.facade.file(filePath, rangeStart, version);

            DownloadTask task = new DownloadTask(
                context.fileStore, fileCon, filePath, downloadManager, cancel);

            queue.execute(task);
        }
    }

    /**
     * Sets this instance's cancel flag, closes its job queue and clears its registration; does
     * nothing unless this instance is the registered one.
     */
    private void releaseCurrent()
    {
        synchronized (LOCK)
        {
            // A stale instance returns here, so calling this twice (as download() does after an
            // IOException) has no further effect.
            if (current != this) return;
            else
            {
                // The flag is set before the queue closes so tasks still running see the
                // cancellation.
                cancelFlag.cancel();
                current.queue.jobQueue.close();
                current = null;
            }
        }
    }

    /**
     * Returns true when all files arrived or there was nothing to fetch, and false if the wait was
     * interrupted. It rethrows the first ServerError, or failing that the first IOException,
     * collected by the manager. The finally block releases the registration on every path.
     */
    public boolean download() throws ServerError, IOException
    {
        try
        {
            if (totalSize == 0)
            {
                // nothing left to download; store the partition info if it is missing
                PartitionInfo pi = info;
                PartitionInfoStore infoStore = context.partitionStore;
                // Only writes the info when it is absent, then immediately finalises it with
                // removeInfo, which calls finishWrite.
                if (!infoStore.hasInfo(pi.partitionKey))
                {
                    infoStore.writeInfo(
                            pi.partitionKey, pi.serialize());
                    infoStore.removeInfo(pi.partitionKey);
                }
                return true;
            }
            else
            {
                try
                {
                    DownloadManager.logInfo("downloading parition " + partitionId);
                    // The info is written before any file is scheduled, so an interrupted download
                    // leaves a record of the partition's files.
                    context.partitionStore.writeInfo(info.partitionKey, info.serialize());
                    DownloadManager downloadManager = new DownloadManager(
                        context.fileStore, callback, partitionId, info);

                    callback.downloadProgress(partitionId, 0, totalSize);

                    scheduleFiles(context, queue, info, downloadManager, cancelFlag);

                    // wait for download to complete
                    if (!downloadManager.awaitCompletion())
                    {
                        synchronized (downloadManager.lock)
                        {
                            if (!downloadManager.errors.isEmpty())
                            {
                                throw (ServerError)downloadManager.errors.firstElement();
                            }
                            if (!downloadManager.failures.isEmpty())
                            {
                                throw (IOException)downloadManager.failures.firstElement();
                            }
                        }
                    }

                    DownloadManager.logInfo("finished downloading parition " + partitionId);
                    // removeInfo calls FileStore.finishWrite for the info file.
                    context.partitionStore.removeInfo(info.partitionKey);
                    return true;
                }
                catch (InterruptedException e)
                {
                    return false;
                }
                catch (IOException e)
                {
                    this.releaseCurrent();
                    throw e;
                }
            }
        }
        finally
        {
            this.releaseCurrent();
        }
    }
}

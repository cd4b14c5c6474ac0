/*
 * Downloads map partitions through two MapLoader instances and keeps a DownloadItem array in step
 * with what is stored locally. currentLoader works on the hybrid directory and pendingLoader on
 * the temp directory, which is used only while updating to a new version. A list request from
 * TaskHandler delivers partitions to setPartitions, which picks targetVersion and asks the loader
 * to list local partitions. setRequestedPartitions then builds PartitionDownload tasks, and the
 * loader callbacks move currentIndex through them one at a time via advanceQueue. When the last
 * task ends, failures are reported, or successes are committed and, during an update, the temp
 * directory replaces the hybrid one.
 */
package se.pridatra.android.client.download;

import com.mivalor.maploader.MapLoader;
import com.mivalor.maploader.MapLoaderCallback;
import com.mivalor.maploader.PartitionDescriptor;
import com.mivalor.maploader.PartitionId;
import com.mivalor.maploader.http.Connection;
import com.mivalor.maploader.http.ConnectionProvider;
import com.mivalor.maploader.http.ServerError;
import com.mivalor.maploader.http.ServerFacade;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import se.pridatra.support.Services;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.model.DownloadItem;
import se.pridatra.util.Util;
import se.pridatra.android.client.loader.FilePersistence;
import se.pridatra.android.hybrid.HybridMapManager;
import se.pridatra.android.hybrid.HybridSettings;

public class HybridMapDownloadHelper {
    private String mapDirectory;
    private MapLoader currentLoader;
    /**
     * Writes into the temp directory; getActiveLoader returns it only while updating is true.
     */
    private MapLoader pendingLoader;
    /**
     * Version read from currentLoader when it is created; null when that read threw IOException,
     * and compared against "" in several places.
     */
    private String localVersion;
    /**
     * Path of the first partition after setPartitions sorts the array; hasNewVersion compares it
     * with localVersion.
     */
    private String targetVersion;
    private DownloadItem[] partitions;
    private boolean active;
    private boolean stopped;
    private boolean aborted;
    /**
     * Counts rounds that ended with failed tasks; advanceQueue reports error 10 instead of 14 once
     * it reaches 60.
     */
    private int retryCount;
    private String lastError;
    private HybridDownloadListener listener;
    private Vector<PartitionDownload> tasks;
    private Vector<DownloadItem> orderedPartitions;
    private TaskHandler taskHandler;
    /**
     * Index into tasks of the running partition; every loader callback reads
     * tasks.get(currentIndex), so it must only change in startDownload and advanceQueue.
     */
    private int currentIndex;
    /**
     * Bytes the loader has reported for the running partition; advanceQueue adds it to
     * completedBytes and resets it.
     */
    private long partProgress;
    /**
     * Progress the task already had when proceedWithDownload accepted it, added to the loader's
     * byte counts, which start again from zero.
     */
    private long partitionOffset;
    /**
     * Sum of getCurrentBytes over the requested partitions, used as the denominator for overall
     * progress.
     */
    private long totalBytes;
    private long completedBytes;
    /**
     * Free bytes, or -1 when it could not be determined.
     */
    private long availableSpace;
    private long startTimeMillis;
    /**
     * True from startUpdate until the update finishes, is cancelled or notifyFinished runs;
     * selects pendingLoader and decides whether directories are swapped.
     */
    private boolean updating = false;

    /**
     * mapDirectory always ends in a slash, so "maps" becomes "maps/" and the subdirectory names
     * can be appended directly. If no root is found it stays null, and openLoaders then only logs
     * an error. The root is saved only when storage is writable and it differs from the saved one,
     * ignoring case.
     */
    public HybridMapDownloadHelper() {
        String rootDirPath = HybridSettings.findRootDir();
        if (rootDirPath != null) {
            mapDirectory = rootDirPath.length() > 0 && rootDirPath.charAt(rootDirPath.length() - 1) == '/' ?
                    rootDirPath : rootDirPath + '/';
            String rootPath = HybridSettings.getSavedRoot();
            if (isStorageReady() && (rootPath == null || !rootPath.equalsIgnoreCase(rootDirPath))) {
                HybridSettings.setRootPath(rootDirPath);
            }
        }
    }

    /**
     * Cancels while the listener is still set, so a cancelled download still sends onFinished
     * before the listener is dropped.
     */
    public void release() {
        cancelDownload();
        listener = null;
        closeLoaders();
    }

    public void setListener(HybridDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * The same request is returned until TaskHandler gets a response; setPartitions and
     * onTaskEvent drop the handler, so the next call builds a new one.
     */
    public Request getCurrentTask() {
        if (taskHandler == null)
            taskHandler = new TaskHandler();
        return taskHandler.getTask();
    }

    public DownloadItem[] getPartitions() {
        return partitions;
    }

    public boolean hasPartitions() {
        return partitions != null && partitions.length > 0;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * A null vector leaves everything unchanged. Opening the loaders reads localVersion on first
     * creation; if that is null, every task is marked failed and nothing is downloaded.
     */
    public void setRequestedPartitions(Vector<DownloadItem> requestedPartitions) {
        if (requestedPartitions == null)
            return;
        int partCount = requestedPartitions.size();
        tasks = new Vector<PartitionDownload>();
        totalBytes = 0L;
        for (int j = 0; j < partCount; j++) {
            tasks.add(new PartitionDownload(requestedPartitions.get(j)));
            totalBytes += requestedPartitions.get(j).getCurrentBytes();
        }

        HybridMapManager.getInstance().startCloseThread();
        openLoaders(false);

        // The task names are saved so that setPartitions can later rebuild orderedPartitions in
        // this order.
        if (localVersion != null) {
            String[] paths = new String[partCount];
            for (int i = 0; i < partCount; i++)
                paths[i] = tasks.get(i).name();
            HybridSettings.setPaths(paths);
            // This compares contents, so any empty string takes this branch. When it is taken,
            // the loader is prepared for targetVersion, and its readyForNewVersion callback
            // starts the download.
            if (localVersion.equals("") || updating)
                (updating ? pendingLoader : currentLoader).prepareForVersion(targetVersion);
            else
                startDownload();

        } else
            resetTasks();
    }

    /**
     * Resets the counters for a full pass; already-done tasks are skipped by downloadTask, not
     * removed.
     */
    private void startDownload() {
        notifyStarted();
        currentIndex = 0;
        completedBytes = 0L;
        retryCount = 0;
        lastError = null;
        aborted = false;
        startTimeMillis = System.currentTimeMillis();
        if (tasks.size() > 0) {
            downloadTask(tasks.get(currentIndex));
        }
    }

    public void cancelDownload() {
        // Only acts when the loader reports it cancelled something. The partition of the running
        // task is then deleted.
        MapLoader loader = getActiveLoader();
        if (loader != null && loader.cancelCurrentDownload() != null) {
            if (tasks != null)
                deletePartition(tasks.get(currentIndex).getPartition());
            // During an update the loaders stay open; notifyFinished then clears updating.
            if (!updating)
                closeLoaders();
            notifyFinished();
        }
    }

    /**
     * The answer arrives asynchronously in LoaderCallback.localPartitions.
     */
    public void refreshLocalPartitions() {
        ensureLoaders();
        currentLoader.listLocalPartitions();
    }

    /**
     * Goes to the active loader, so during an update it deletes from the temp directory; the
     * result arrives in localPartitionDeleted.
     */
    public void deletePartition(DownloadItem partition) {
        ensureLoaders();
        MapLoader loader = getActiveLoader();
        if (loader != null)
            loader.deleteLocalPartition(new PartitionIdAdapter(partition));
    }

    /**
     * An empty localVersion clears the extra path and gives false. Otherwise, with local "A",
     * target "B" and three partitions, the result is true; with no partitions it is false.
     */
    public boolean hasNewVersion() {
        int partitionCount = partitions != null ? partitions.length : 0;
        if (localVersion != null && localVersion.equals("")) {
            HybridSettings.clearExtraPath();
            return false;
        }
        return targetVersion != null && partitionCount > 0 && !targetVersion.equals(localVersion);
    }

    /**
     * Only finished partitions are requeued, set to running with the target version as their path
     * and a bytes limit of -1.
     */
    public void startUpdate() {
        if (!hasNewVersion() || partitions == null)
            return;

        // Set first so that setRequestedPartitions prepares pendingLoader and every later call
        // uses the temp directory.
        updating = true;
        Vector<DownloadItem> requestedPartitions = new Vector<DownloadItem>();
        for (int i = 0; i < partitions.length; i++) {
            if (partitions[i].isFinished()) {
                DownloadItem partition = partitions[i];
                partition.setRunning();
                partition.setPath(targetVersion);
                partition.setBytesLimit(-1L);
                requestedPartitions.add(partition);
            }
        }

        // Runs after the partitions became running, so a part file shared by several of them is
        // counted only for the first in array order.
        recalculateSizes(true);
        setRequestedPartitions(requestedPartitions);
    }

    /**
     * Only changes task states; no loader call or listener notification follows.
     */
    private void resetTasks() {
        if (tasks == null)
            return;
        int partitionCount = tasks.size();
        for (int i = 0; i < partitionCount; i++)
            tasks.get(i).markFailed();
    }

    /**
     * A done task is skipped by calling advanceQueue at once, so a run of done tasks is passed
     * over by recursion within one call. The stopped check and the download call share one lock on
     * this.
     */
    private void downloadTask(PartitionDownload task) {
        if (task.isDone()) {
            advanceQueue();
        } else {
            task.markStarted();
            try {
                synchronized (this) {
                    if (stopped) return;

                    MapLoader loader = getActiveLoader();
                    if (loader != null) {
                        loader.download(task.createDescriptor());
                    }
                }
            } catch (IllegalStateException e) {
                // An exception from the loader fails only this task; the queue moves on to the
                // next partition.
                Services.logger.debug("[HybridDownloadingFrame. download()] First exception " + e);
                task.markFailed();
                advanceQueue();
            } catch (IllegalArgumentException e) {
                Services.logger.debug("[HybridDownloadingFrame. download()] Second exception " + e);
                task.markFailed();
                advanceQueue();
            }
        }
    }

    private void advanceQueue() {
        // With completedBytes 500 and partProgress 200, this gives 700 and a fresh count for the
        // next partition.
        completedBytes += partProgress;
        partProgress = 0;
        currentIndex++;
        final int taskCount = tasks.size();
        if (currentIndex < taskCount)
            downloadTask(tasks.get(currentIndex));
        else {
            // Runs once, after the last index: tasks are not retried within a pass.
            int failedTasks = 0;
            for (int i = 0; i < taskCount; i++)
                if (tasks.get(i).isFailed())
                    failedTasks++;

            if (failedTasks > 0) {
                notifyFinished();
                // aborted is set by proceedWithDownload when storage is not writable or space is
                // short.
                if (aborted || retryCount >= 60)
                    notifyError(10, null);
                else {
                    notifyError(14, null);
                    retryCount++;
                }
                // notifyError clears lastError only when a listener exists; this also clears it
                // when there is none.
                lastError = null;
            } else {
                // The loaders are closed before the update directories are swapped, and the next
                // openLoaders then reads the new localVersion.
                closeLoaders();
                if (updating) {
                    updating = false;
                    localVersion = targetVersion;
                    deleteDirectory(mapDirectory + HybridSettings.getHybridDir());
                    renameDirectory(mapDirectory + HybridSettings.getTempDir(),
                            HybridSettings.getHybridFolder());
                }
                // Runs before notifyFinished so the listener sees committed partition states and
                // cleared tasks.
                finishDownload();
                notifyFinished();
            }
        }
    }

    /**
     * Each task writes its final state to its DownloadItem: done ones become finished, all others
     * queued. tasks is null afterwards, so cancelDownload deletes nothing until new partitions are
     * requested.
     */
    private void finishDownload() {
        if (tasks == null)
            return;
        Services.logger.debug("HybridMapDownloadHelper: finished");
        int partitionCount = tasks.size();
        int successTasks = 0;
        for (int i = 0; i < partitionCount; i++)
            successTasks += tasks.get(i).commit() ? 1 : 0;
        tasks = null;

        // The extra path is refreshed only when at least one partition was committed as finished.
        if (successTasks > 0) {
            HybridSettings.refreshExtraPath();
        }
        HybridSettings.setPaths((String[]) null);
        HybridSettings.save();
        // After a successful update the temp directory was already renamed, so this only removes
        // leftovers.
        deleteMapDirectory();

        notifyPartitionsChanged(partitions);
    }

    private void ensureLoaders() {
        openLoaders(false);
    }

    /**
     * Each loader is created only when null, so repeated calls reuse the open ones. With
     * superforce true both are closed and rebuilt, and localVersion is read again.
     */
    private void openLoaders(boolean superforce) {
        if (superforce)
            closeLoaders();
        if (mapDirectory == null) {
            Services.logger.error("Failed to initiate map loaders");
            return;
        }

        if (currentLoader == null) {
            currentLoader = new MapLoader(new ServerFacadeImpl(), mapDirectory, HybridSettings.getHybridDir(), 1, new LoaderCallback());
            try {
                // localVersion is refreshed only here, when currentLoader is created.
                localVersion = currentLoader.localVersion();
            } catch (IOException e) {
                localVersion = null;
            }
            updateAvailableSpace();
        }

        if (pendingLoader == null) {
            pendingLoader = new MapLoader(new ServerFacadeImpl(), mapDirectory, HybridSettings.getTempDir(), 1, new LoaderCallback());
        }
    }

    /**
     * Both loaders are shut down and set to null, so the next openLoaders builds fresh ones.
     */
    private void closeLoaders() {
        if (currentLoader != null) {
            currentLoader.shutDown(true);
            currentLoader = null;
        }
        if (pendingLoader != null) {
            pendingLoader.shutDown(true);
            pendingLoader = null;
        }
    }

    /**
     * There is no fallback: if the loader for the current mode is closed this gives null, even
     * when the other one is open.
     */
    private MapLoader getActiveLoader() {
        if (updating && pendingLoader != null)
            return pendingLoader;
        else if (!updating && currentLoader != null)
            return currentLoader;
        else
            return null;
    }

    /**
     * When the free space reported by the file store is zero, this asks the loader instead. An
     * error becomes -1, and proceedWithDownload treats -1 as unlimited.
     */
    private void updateAvailableSpace() {
        try {
            availableSpace = ((FilePersistence) Services.fileStore).getFreeSpace();
            if (availableSpace == 0L && currentLoader != null)
                availableSpace = currentLoader.availableSize();
        } catch (Throwable err) {
            availableSpace = -1L;
        }
    }

    /**
     * Any exception, including a file store of another type, gives false.
     */
    public boolean isStorageReady() {
        boolean isReady = false;
        try {
            isReady = ((FilePersistence) Services.fileStore).isWritable();
        } catch (Exception e) {
        }
        return isReady;
    }

    private void deleteDirectory(String root) {
        Services.logger.debug("Deleting onboard maps directory: " + root);
        ((FilePersistence) Services.fileStore).deleteDirectory(root);
    }

    /**
     * Only the temp directory is removed; the hybrid directory stays.
     */
    private void deleteMapDirectory() {
        if (mapDirectory != null) {
            deleteDirectory(mapDirectory + HybridSettings.getTempDir());
        }
    }

    private void renameDirectory(String oldName, String newName) {
        Services.logger.debug("renameDirectory:" + oldName + ", " + newName);
        ((FilePersistence) Services.fileStore).renamePath(oldName, newName);
    }

    /**
     * Sets bytesDone on partitions so that part files shared between partitions are counted once.
     * Hashtable values are markers: pointer means a part name was seen, pointer2 that two finished
     * partitions share it. With false, finished A {x,y} and B {y,z} mark y as pointer2, so A gets
     * size(x) and B size(z). With true, running partitions in array order claim parts no finished
     * one holds, and queued ones get the size of parts held by no finished or running partition.
     * Returns how many partitions the last loop updated.
     */
    public int recalculateSizes(boolean includingRunning) {
        int current = 0;
        Object pointer = new Object();
        Object pointer2 = new Object();
        Hashtable parts = new Hashtable();
        int partitionCount = partitions != null ? partitions.length : 0;
        for (int i = 0; i < partitionCount; i++) {
            DownloadItem partition = partitions[i];
            int partCount;
            if (partition.isFinished()) {
                partCount = partition.getPartCount();
                for (int j = 0; j < partCount; j++) {
                    Object value = parts.get(partition.getPartName(j));
                    if (value == null)
                        parts.put(partition.getPartName(j), pointer);
                    else if (!includingRunning && value == pointer)
                        parts.put(partition.getPartName(j), pointer2);
                }
            }
        }
        // Running partitions add the parts they claim, so a later running partition sharing one
        // does not count it again.
        if (includingRunning) {
            for (int i = 0; i < partitionCount; i++) {
                DownloadItem partition = partitions[i];
                int partCount;
                if (partition.isRunning()) {
                    partCount = partition.getPartCount();
                    long bytes = 0L;
                    for (int j = 0; j < partCount; j++)
                        if (!parts.containsKey(partition.getPartName(j))) {
                            bytes += partition.getPartSize(j);
                            parts.put(partition.getPartName(j), pointer);
                        }
                    partition.setBytesDone(bytes);
                }
            }
        }
        for (int i = 0; i < partitionCount; i++) {
            DownloadItem partition = partitions[i];
            int partCount;
            // Queued partitions do not add their parts, so two queued partitions sharing a part
            // both count its size.
            if ((includingRunning && partition.isQueued()) || (!includingRunning && partition.isFinished())) {
                partCount = partition.getPartCount();
                long bytes = 0L;
                for (int j = 0; j < partCount; j++) {
                    if (includingRunning && !parts.containsKey(partition.getPartName(j))) {
                        bytes += partition.getPartSize(j);
                    } else if (!includingRunning && parts.get(partition.getPartName(j)) == pointer)
                        bytes += partition.getPartSize(j);
                }
                partition.setBytesDone(bytes);
                current++;
            }
        }
        return current;
    }

    /**
     * With a null or empty array only taskHandler is cleared. Otherwise saved paths from an
     * earlier request are matched to partition urls in saved order, unmatched paths are dropped,
     * and the saved list is cleared.
     */
    private void setPartitions(DownloadItem[] partitions) {
        Vector<DownloadItem> orderedPartitions = null;
        taskHandler = null;
        if (partitions != null && partitions.length > 0) {
            Util.sortInsertion(partitions, 0);
            String activeVersion = partitions[0].getPath();
            String[] paths = HybridSettings.getPaths();
            if (paths != null && paths.length > 0) {
                orderedPartitions = new Vector<DownloadItem>();
                int partitionCount = partitions.length;
                for (int i = 0; i < paths.length; i++) {
                    String path = paths[i];
                    for (int j = 0; j < partitionCount; j++) {
                        DownloadItem partition = partitions[j];
                        if (path.equals(partition.getUrl())) {
                            orderedPartitions.addElement(partition);
                            break;
                        }
                    }
                }
                HybridSettings.setPaths((String[]) null);
            }

            // refreshLocalPartitions must come after these fields are set, because localPartitions
            // uses partitions and targetVersion to mark finished items.
            this.partitions = partitions;
            this.targetVersion = activeVersion;
            this.orderedPartitions = orderedPartitions;
            refreshLocalPartitions();
        }
    }

    /**
     * Clears taskHandler so the next getCurrentTask builds a new request.
     */
    private void onTaskEvent(Request request, int m, byte type, Object obj) {
        taskHandler = null;

        if (listener != null)
            listener.onTaskEvent(request, m, type, obj);
    }

    private void notifyPartitionsChanged(DownloadItem[] partitions) {
        if (listener != null)
            listener.onPartitions(partitions);
    }

    private void notifyStarted() {
        active = true;
        if (listener != null)
            listener.onStarted();
    }

    /**
     * Clears updating and active before the listener is called, so it sees the helper idle.
     */
    private void notifyFinished() {
        updating = false;
        active = false;
        if (listener != null)
            listener.onFinished();
    }

    private void notifyProgress(DownloadItem item, long bytes, long total) {
        if (listener != null)
            listener.onProgress(item, bytes, total);
    }

    /**
     * lastError goes along as the error text and is cleared once delivered.
     */
    private void notifyError(int errorType, Exception e) {
        if (listener != null) {
            listener.onError(errorType, e, lastError);
            lastError = null;
        }
    }

    /**
     * Identifies a partition by its url as name and its path as version, as PartitionDownload
     * does.
     */
    private class PartitionIdAdapter implements PartitionId {
        private String partitionName;
        private String partitionVersion;

        public PartitionIdAdapter(DownloadItem partition) {
            partitionName = partition.getUrl();
            partitionVersion = partition.getPath();
        }

        @Override
        public String name() {
            return partitionName;
        }

        @Override
        public String version() {
            return partitionVersion;
        }
    }

    private class TaskHandler implements MessageListener {
        Request task;

        public Request getTask() {
            if (task == null) {
                task = Request.hybridList(this);
            }
            return task;
        }

        /**
         * Any response clears the request, so a later getTask builds a new one.
         */
        @Override
        public void onEvent(Request ongoingTask, int m, Object obj) {
            task = null;
            // response carrying the partition list
            if (m == 47) {
                DownloadItem[] partitions = (DownloadItem[]) obj;
                setPartitions(partitions);
            }
        }

        @Override
        public void onByteEvent(Request ongoingTask, int responseToId, byte type, Object object) {
            task = null;
            onTaskEvent(ongoingTask, responseToId, type, object);
        }
    }

    /**
     * Only file() gives a provider; the other requests throw NoSuchMethodError.
     */
    private class ServerFacadeImpl implements ServerFacade {
        public ConnectionProvider versions() {
            throw new NoSuchMethodError("ServerFacade: versions");
        }

        public ConnectionProvider partitions(String version) {
            throw new NoSuchMethodError("ServerFacade: partitions");
        }

        public ConnectionProvider partitionInfo(PartitionId partition) {
            throw new NoSuchMethodError("ServerFacade: partitionInfo");
        }

        public ConnectionProvider file(String filePath, long offset, String partition) {
            return new FileConnectionProvider(filePath);
        }

    }

    private class FileConnectionProvider implements ConnectionProvider {
        String url;

        public FileConnectionProvider(String url) {
            this.url = url;
        }

        /**
         * Each connect opens a new HttpResumeConnection on the url from position 0.
         */
        public Connection connect() throws IOException, ServerError {
            HttpResumeConnection conn = new HttpResumeConnection();
            conn.open(url, 0);
            return conn;
        }

        public ConnectionProvider createNew(String anyUrlWeLike, Hashtable info) {
            throw new NoSuchMethodError();
        }
    }

    private class LoaderCallback implements MapLoaderCallback {
        public void versions(String[] versions) {
        }

        public void partitions(PartitionId[] partitionIds) {
        }

        /**
         * With known partitions and a target version, each local descriptor whose name matches a
         * url marks that item finished with localVersion as its path. Otherwise DownloadItems are
         * built from the descriptors, with their files and sizes. Both size passes follow, and the
         * listener is told only in the first case.
         */
        public void localPartitions(PartitionDescriptor[] parts) {
            int len = 0;
            DownloadItem[] oldPartitions;
            if (targetVersion != null && partitions != null) {
                len = parts.length;
                for (int i = 0; i < len; i++) {
                    PartitionDescriptor part = parts[i];
                    int partitionCount = partitions.length;
                    for (int j = 0; j < partitionCount; j++) {
                        if (part.id().name().equals(partitions[j].getUrl())) {
                            partitions[j].setFinished();
                            partitions[j].setPath(localVersion);
                            break;
                        }
                    }
                }
                if (localVersion != null && localVersion.equals(targetVersion)) {
                }
                oldPartitions = partitions;
            } else {
                len = parts != null ? parts.length : 0;
                if (len > 0) {
                    oldPartitions = new DownloadItem[len];
                    for (int i = 0; i < len; i++) {
                        PartitionDescriptor part = parts[i];
                        // The partition name serves as both of the first two arguments, and the
                        // descriptor's version as the third.
                        DownloadItem partition = new DownloadItem(part.id().name(), part.id().name(), part.id().version());
                        partition.setFinished();
                        int partCount = part.files().fileCount();
                        for (int j = 0; j < partCount; j++)
                            partition.addPart(part.files().filePath(j), part.files().size(part.files().filePath(j)));
                        oldPartitions[i] = partition;
                    }
                } else {
                    oldPartitions = null;
                }
            }

            // The finished-only pass must run first: the second pass overwrites the running and
            // queued items.
            recalculateSizes(false);
            recalculateSizes(true);
            if (targetVersion != null && partitions != null) {
                notifyPartitionsChanged(oldPartitions);
            }
        }

        /**
         * A matching item is set back to queued; with no partitions known, local partitions are
         * listed again.
         */
        public void localPartitionDeleted(PartitionId partition) {
            Services.logger.debug("Deleted map partition: " + partition.name());
            if (partitions != null) {
                int partitionCount = partitions.length;
                for (int i = 0; i < partitionCount; i++) {
                    if (partition.name().equals(partitions[i].getUrl())) {
                        partitions[i].setQueued();
                        break;
                    }
                }
                notifyPartitionsChanged(partitions);
            } else {
                refreshLocalPartitions();
            }
        }

        /**
         * Returning false refuses the partition; aborted then makes advanceQueue report error 10.
         * An availableSpace of -1 means unknown, and the download is allowed.
         */
        public boolean proceedWithDownload(PartitionId partition, int code, long partSize) {
            Services.logger.debug("proceedWithDownload: " + code + ", " + partSize);
            if (!isStorageReady()) {
                notifyError(13, null);
                aborted = true;
                return false;
            }
            updateAvailableSpace();
            if (availableSpace == -1L || availableSpace >= partSize) {
                // With progress 300 and partSize 700, the expected size is 1000; a later
                // bytesSoFar of 200 gives progress 500.
                partitionOffset = tasks.get(currentIndex).getProgress();
                tasks.get(currentIndex).setExpectedSize(partitionOffset + partSize);
                return true;
            } else {
                notifyError(12, null);
                aborted = true;
                return false;
            }
        }

        public void downloadProgress(PartitionId partition, long bytesSoFar, long totalBytes) {
            PartitionDownload currentTask = tasks.get(currentIndex);
            currentTask.setProgress(partitionOffset + bytesSoFar);
            partProgress = bytesSoFar;
            long bytes = completedBytes + partProgress;
            // the overall progress check does not affect what is reported
            if (bytes > 0L && HybridMapDownloadHelper.this.totalBytes > 0L
                    && (double) bytes / (double) HybridMapDownloadHelper.this.totalBytes > 0.01) {
                long remainingBytes = HybridMapDownloadHelper.this.totalBytes - bytes;
                if ((double) remainingBytes / (double) bytes >= 0.0) {
                    long elapsed = System.currentTimeMillis() - startTimeMillis;
                }
            }
            // The listener gets bytes and total for the current partition as reported by the
            // loader, not overall values.
            notifyProgress(currentTask.getPartition(), bytesSoFar, totalBytes);
        }

        public void verifyProgress(PartitionId partition, long bytesSoFar, long totalBytes) {
        }

        public void readyForNewVersion(String version) {
            // The hybrid directory now holds this version, so a retry does not prepare it again
            // (which would delete the partitions already finished).
            if (!updating)
                localVersion = version;
            // With no tasks, nothing is downloaded, and during an update the temp directory
            // replaces the hybrid one at once.
            if (tasks.size() > 0) {
                startDownload();
            } else {
                closeLoaders();
                if (updating) {
                    updating = false;
                    localVersion = targetVersion;
                    deleteDirectory(mapDirectory + HybridSettings.getHybridDir());
                    renameDirectory(mapDirectory + HybridSettings.getTempDir(),
                            HybridSettings.getHybridFolder());
                    notifyPartitionsChanged(partitions);
                }
            }
        }

        /**
         * Marks the running task done and continues with the next index.
         */
        public void downloadOk(PartitionId partition) {
            Services.logger.debug("download ok: " + tasks.get(currentIndex).getPartition().getName());
            tasks.get(currentIndex).markDone();
            advanceQueue();
        }

        /**
         * A cancelled partition counts as failed, so the pass ends with an error report.
         */
        public void downloadCanceled(PartitionId partition) {
            tasks.get(currentIndex).markFailed();
            advanceQueue();
        }

        /**
         * Code 4 fails the current task with the server message and moves on. Any other code, 0
         * included, reports error 15 and leaves the queue where it is.
         */
        public void error(int errorCode, com.mivalor.maploader.http.ServerError error) {
            int errorType = 0;
            lastError = null;
            if (errorCode != 0)
                Services.logger.debug("MapLoader servererror: " + errorCode + ", " + (error != null ? error.getMessage() : ""));
            switch (errorCode) {
                case 4:
                    tasks.get(currentIndex).markFailed();
                    lastError = error != null ? error.getMessage() : null;
                    advanceQueue();
                    break;
                default:
                    errorType = -1;
                    break;
            }
            if (errorType == -1) {
                lastError = error != null ? error.getMessage() : null;
                notifyError(15, error);
            }
        }

        /**
         * Code 4 fails the task and continues. Code 5 marks every task failed and reports 11
         * without advancing. Code 6 closes the loaders and deletes the temp directory, then, like
         * any other code, reports 15.
         */
        public void error(int errorCode, Exception exception) {
            int errorType = -1;
            lastError = null;
            if (errorCode != 0)
                Services.logger.debug("MapLoader error: " + errorCode + ", " + (exception != null ? exception.getMessage() : ""));
            switch (errorCode) {
                case 4:
                    tasks.get(currentIndex).markFailed();
                    lastError = exception != null ? exception.getMessage() : null;
                    errorType = 0;
                    advanceQueue();
                    break;
                case 5:
                    resetTasks();
                    errorType = 0;
                    notifyError(11, exception);
                    break;
                case 6:
                    closeLoaders();
                    deleteDirectory(mapDirectory + HybridSettings.getTempDir());
                    break;
                default:
                    break;
            }
            if (errorType == -1) {
                lastError = exception != null ? exception.getMessage() : null;
                notifyError(15, exception);
            }
        }
    }

    /**
     * Every notify helper checks for null first, so release can drop the listener at any time.
     */
    public interface HybridDownloadListener {
        public void onTaskEvent(Request ongoingTask, int m, byte type, Object obj);

        public void onStarted();

        public void onError(int errorCode, Exception exception, String errorText);

        public void onProgress(DownloadItem partition, long bytesDone, long totalBytes);

        public void onPartitions(DownloadItem[] partitions);

        public void onFinished();
    }
}

/*
 * Adapts one DownloadItem so a MapLoader can use it both as the file list and as the id inside a
 * PartitionDescriptor. It tracks a state of pending, running, failed or done, together with byte
 * progress. State methods synchronize on the object, and commit writes the final state back to the
 * item.
 */
package se.pridatra.android.client.download;

import com.mivalor.maploader.FileCollection;
import com.mivalor.maploader.PartitionDescriptor;
import com.mivalor.maploader.PartitionId;

import se.pridatra.model.DownloadItem;

public class PartitionDownload implements FileCollection, PartitionId {
    private static final int PENDING = 0;
    private static final int RUNNING = 1;
    private static final int FAILED = 2;
    private static final int DONE = 3;

    private DownloadItem partition;
    private long progress;
    private long expectedSize = -1L;
    private int state;

    public PartitionDownload(DownloadItem partition) {
        this.partition = partition;
        // Items already finished start as done, so downloadTask skips them.
        this.state = partition.isFinished() ? DONE : PENDING;
    }

    public DownloadItem getPartition() {
        return partition;
    }

    public PartitionDescriptor createDescriptor() {
        return new PartitionDescriptor(this, this);
    }

    public synchronized void setProgress(long progress) {
        this.progress = progress;
    }

    public synchronized long getProgress() {
        return progress;
    }

    public synchronized void setExpectedSize(long size) {
        this.expectedSize = size;
    }

    public synchronized boolean isFailed() {
        return state == FAILED;
    }

    public synchronized boolean isDone() {
        return state == DONE;
    }

    public synchronized void markStarted() {
        this.state = RUNNING;
    }

    public synchronized void markFailed() {
        this.state = FAILED;
    }

    public synchronized void markDone() {
        this.state = DONE;
    }

    /**
     * Only done counts as finished; pending, running and failed all revert to queued. Returns
     * whether the item became finished.
     */
    public synchronized boolean commit() {
        boolean finished = state == DONE;
        if (finished) {
            partition.setFinished();
        } else {
            partition.setQueued();
        }
        return finished;
    }

    public int fileCount() {
        return partition.getPartCount();
    }

    public String filePath(int index) {
        return partition.getPartName(index);
    }

    /**
     * Looks the size up by part name, not by index.
     */
    public long size(String fileName) {
        return partition.getPartSizeByName(fileName);
    }

    public long totalSize() {
        return partition.getTotalSize();
    }

    @Override
    public String name() {
        return partition.getUrl();
    }

    @Override
    public String version() {
        return partition.getPath();
    }
}

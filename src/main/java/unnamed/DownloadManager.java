package unnamed;

import com.mivalor.debug.Logger;
import com.mivalor.maploader.DownloadProgressCallback;
import com.mivalor.maploader.PartitionId;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Manages both the download and verification of
 * files that have to be downloaded and reports
 * progress to a {@link DownloadProgressCallback}.
 *
 * <p>Download tasks record their results while
 * holding {@link #lock} and notify it; the
 * waiting thread verifies the downloaded files
 * once every file has been accounted for.
 */
public final class DownloadManager {

  /**
   * Collection used to keep Content-MD5 values
   * paired with every downloaded file that
   * came with one.
   */
  Hashtable expectedHashes;

  /**
   * A list to keep references to files that finished
   * downloading without a Content-MD5 value.
   */
  Vector finished;

  /**
   * A list to keep references to server errors raised
   * while downloading files.
   */
  Vector errors;

  /**
   * A list to keep references to failures to
   * download or verify files.
   */
  Vector failures;

  /**
   * A list to keep references to cancelled
   * downloads
   */
  private Vector cancelled;

  // all of the following are const after creation

  private FileStore storage;

  private DownloadProgressCallback progressCallback;

  PartitionInfo partition;

  private PartitionId partitionId;

  private int fileCount;

  private long totalBytes;

  /**
   * Simplifies the logging of errors.
   */
  public static void logError(String message, Throwable err) {
    Logger.get("com.mivalor.maploader").error(message, err);
  }

  /**
   * Simplifies the logging of informational messages.
   */
  public static void logInfo(String message) {
    Logger.get("com.mivalor.maploader").info(message);
  }

  /**
   * A lock object used for file downloading
   * and verification synchronization.
   */
  Object lock;

  public DownloadManager() {
  }

  public DownloadManager(
    FileStore storage,
    DownloadProgressCallback callback,
    PartitionId partitionId,
    PartitionInfo partition
  ) {
    this.expectedHashes = new Hashtable();
    this.finished = new Vector();
    this.errors = new Vector();
    this.failures = new Vector();
    this.cancelled = new Vector();
    this.lock = new Object();
    this.storage = storage;
    this.progressCallback = callback;
    this.partitionId = partitionId;
    this.partition = partition;
    this.fileCount = partition.filesToDownload.fileCount();
    this.totalBytes = partition.totalSize();
  }

  /**
   * Computes the total number of bytes
   * downloaded during a partition download
   * session.
   */
  private volatile long bytesDownloaded = 0;

  /**
   * Computes the total number of download
   * bytes to be verified during a partition download
   * session;
   */
  volatile long bytesVerified = 0;

  /**
   * Reports verification progress; called only while
   * holding {@link #lock}. Errors from the callback
   * are ignored.
   */
  private void reportVerifyProgress(long bytesComplete) {
    try {
      // verifyProgress gets the total bytes to verify as its third argument.
      progressCallback.verifyProgress(partitionId, bytesComplete, bytesVerified);
    }
    catch (Exception err) {
    }
  }

  /**
   * Updates the download progress when more bytes are
   * downloaded.
   */
  public final synchronized void addDownloaded(long downloadedBytes) {
    this.bytesDownloaded += downloadedBytes;
    // This is synchronized on the manager itself, not on lock, so progress updates never wait
    // behind verification.
    progressCallback.downloadProgress(partitionId, bytesDownloaded, this.totalBytes);
  }

  /**
   * Records that the download of a given
   * file was cancelled.
   */
  public final void markCancelled(String path) {
    synchronized(lock) {
      cancelled.addElement(path);
      // This wakes awaitCompletion so it can check again whether every file has been accounted
      // for.
      lock.notifyAll();
    }
  }

  /**
   * Updates the download progress when a
   * given file gets removed from the download
   * queue, due to a failure.
   */
  public final void markFailed(String path, IOException err) {
    synchronized(lock) {
      logError("failed to download file " + path, err);
      failures.addElement(err);
      lock.notifyAll();
    }
  }

  private boolean allAccounted() {
    synchronized (lock) {
      // Each file must land in exactly one list. A file counted twice, or never counted, leaves
      // this false and awaitCompletion waits forever.
      return expectedHashes.size() + finished.size() + cancelled.size() +
          failures.size() + errors.size() == fileCount;
    }
  }

  /**
   * Waits for downloads to finish and content
   * verification to complete.
   */
  public final boolean awaitCompletion() throws InterruptedException {
    synchronized (lock) {
      while (!allAccounted()) {
        lock.wait();
      }
      // Verification runs only after all downloads are accounted for, so bytesVerified has reached
      // its final value here.
      if (!expectedHashes.isEmpty()) {
        Enumeration en = expectedHashes.keys();
        long bytesComplete = 0;
        reportVerifyProgress(bytesComplete);
        while (en.hasMoreElements()) {
          String path = (String)en.nextElement();
          try {
            byte[] expected = (byte[])expectedHashes.get(path);
            InputStream in = storage.openInput(path);
            try {
              if (!Md5Util.matches(Md5Util.digest(in), expected)) {
                throw new IOException("MD5 mismatch for " + path);
              }
            }
            finally {
              in.close();
            }
          }
          catch (IOException err) {
            // A file that fails verification is deleted, so a later attempt downloads it again.
            storage.deleteQuietly(path);
            // This adds to failures without removing the hash entry, so the list sizes no longer
            // add up to fileCount. The wait has already ended, though.
            markFailed(path, err);
          }
          finally {
            // Progress advances whether the file passed or failed, so it reaches the total.
            bytesComplete += partition.filesToDownload.size(path);
            reportVerifyProgress(bytesComplete);
          }
        }
      }
      if (!cancelled.isEmpty()) {
        // Cancellation takes priority over errors and is reported by throwing, not by returning
        // false.
        throw new InterruptedException();
      }
      // True only when every file downloaded and verified without a server error or failure.
      return errors.isEmpty() && failures.isEmpty();
    }
  }
}

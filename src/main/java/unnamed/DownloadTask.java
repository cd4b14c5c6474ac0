/*
 * Downloads one file of a partition into a FileStore and records its outcome with a shared
 * DownloadManager. run connects and streams the response through the inherited read loop into
 * onData, which writes each chunk and adds it to the download progress. When the transfer ends,
 * run files the result under the manager's lock. A file whose response carried a Content-MD5
 * header is queued for later hash checking; otherwise it counts as finished. Each path through run
 * records one outcome, which awaitCompletion counts against the file total.
 */
package unnamed;

import com.mivalor.maploader.http.Connection;
import com.mivalor.maploader.http.ConnectionProvider;
import com.mivalor.maploader.http.ServerError;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Handles a file download.
 *
 * <p>During operation, reports to the download
 * manager resource access failures and
 * progress.
 */
public final class DownloadTask extends AbortableReader implements Runnable {

  private final FileStore storage;

  private final String fileName;

  private final DownloadManager manager;

  private OutputStream output = null;

  private final CancelFlag abortFlag2;

  public DownloadTask(
    FileStore fileStore,
    ConnectionProvider connectionProvider,
    String fileName,
    DownloadManager dlm,
    CancelFlag abortFlag
  ) {
    super(connectionProvider, abortFlag);
    this.fileName = fileName;
    this.manager = dlm;
    this.storage = fileStore;
    this.abortFlag2 = abortFlag;
  }

  /**
   * Flush and close are tried separately, so a failed flush still closes the stream; errors from
   * both are dropped.
   */
  private void closeOutput() {
    try {
      if (output != null) {
        output.flush();
      }
    }
    catch (IOException ignoredErr) {
    }
    try {
      if (output != null) {
        output.close();
      }
    }
    catch (IOException ignoredErr) {
    }
  }

  @Override
  public final void onData(byte[] buffer, int size) throws IOException {
    output.write(buffer, 0, size);
    // A failure while reporting progress is swallowed so that it never stops the write loop.
    try {
      this.manager.addDownloaded(size);
    }
    catch (Throwable ignoredError) {
    }
  }

  @Override
  public final void run() {
    try {
      if (abortFlag2.isCancelled()) {
        DownloadManager.logInfo("cancelling download of " + fileName);
        manager.markCancelled(fileName);
        return;
      }
      else {
        DownloadManager.logInfo("opening connection to download " + fileName);
      }
      Connection connection = connect();
      String contentMD5 = connection.getHeaderField("Content-MD5");
      try {
        int responseCode = connection.getResponseCode();
        // A 206 response carries only the rest of the file, so the bytes already stored are
        // counted as downloaded before writing resumes.
        boolean resume = responseCode == 206;
        try {
          if (resume) {
            long writeStart = storage.fileSize(fileName);
            this.manager.addDownloaded(writeStart);
            output = storage.openOutputLocked(fileName);
          }
          else {
            output = storage.openOutput(fileName);
          }
          DownloadManager.logInfo("downloading " + fileName + " (resume = " + resume + ")");
          execute(connection);
          DownloadManager.logInfo("finished downloading " + fileName);
        }
        finally {
          // The output is closed before finishWrite is called and before the outcome is recorded
          // with the manager.
          closeOutput();
        }
        storage.finishWrite(fileName);
      }
      finally {
        connection.close();
      }
      // expected hashes are stored here and only
      // verified when all downloads are complete
      byte[] expectedMD5 = null == contentMD5 ? new byte[0] : Base64Codec.getInstance().decode(contentMD5);
      // A missing header yields a zero-length hash, so the name is filed as finished instead of
      // being queued for verification; notifyAll wakes awaitCompletion so it can recount.
      synchronized (manager.lock) {
        if (expectedMD5.length > 0) {
          manager.bytesVerified += manager.partition.filesToDownload.size(fileName);
          manager.expectedHashes.put(fileName, expectedMD5);
        }
        else {
          manager.finished.addElement(fileName);
        }
        manager.lock.notifyAll();
      }
    }
    catch (ServerError err) {
      synchronized (manager.lock) {
        DownloadManager.logError("failed to download file " + fileName, err);
        manager.errors.addElement(err);
        manager.lock.notifyAll();
      }
    }
    catch (IOException err) {
      manager.markFailed(fileName, err);
    }
    catch (InterruptedException err) {
      // The read loop throws InterruptedException when the abort flag is set in the middle of a
      // download.
      manager.markCancelled(fileName);
    }
    catch (Throwable err) {
      // Any other error is wrapped as an IOException so that it still counts as a failure.
      manager.markFailed(fileName, new IOException(err.getMessage()));
    }
  }
}

package unnamed;

import com.mivalor.exception.NotNullException;
import com.mivalor.maploader.http.Connection;
import com.mivalor.maploader.http.ConnectionProvider;

import java.io.IOException;

/**
 * A task that reads data from a server
 * connection until it ends or the abort
 * flag is set. Extensions don't handle
 * instances of {@link Connection} directly,
 * instead they process the read data
 * through method {@link #onData}.
 */
public abstract class AbortableReader extends ConnectionTask {

  private final CancelFlag abortFlag;

  public AbortableReader(
    ConnectionProvider connectionProvider,
    CancelFlag abortFlag
  ) {
    super(connectionProvider);
    if (abortFlag == null) {
      throw new NotNullException("abortFlag");
    }
    this.abortFlag = abortFlag;
  }

  @Override
  protected final void handleConnection(Connection connection)
    throws InterruptedException, IOException
  {
    // A 1 KB buffer is reused for every read. onData must copy the bytes it keeps, since the next
    // read overwrites them.
    final int BUFFER_SIZE = 1024;
    final byte[] buffer = new byte[BUFFER_SIZE];
    int result;
    // The flag is only checked between reads, so a blocked read delays cancellation until it
    // returns.
    while (!abortFlag.isCancelled()) {
      result = connection.read(buffer);
      if (result == -1) {
        return;
      }
      onData(buffer, result);
    }
    // Reached only when the flag was set before the end of the stream. A finished stream returns
    // normally.
    throw new InterruptedException("operation canceled");
  }

  /**
   * Called to process read data.
   * @param size the number of bytes available to be processed
   * (valid as an exclusive upper bound for {@code buffer})
   */
  protected abstract void onData(byte[] buffer, int size) throws IOException;
}

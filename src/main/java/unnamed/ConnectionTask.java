package unnamed;

import com.mivalor.maploader.http.Connection;
import com.mivalor.maploader.http.ConnectionProvider;
import com.mivalor.maploader.http.ServerError;

import java.io.IOException;

/**
 * Base class for tasks that open a connection
 * through a {@link ConnectionProvider} and
 * process it in {@link #handleConnection}.
 */
public abstract class ConnectionTask {

  private final ConnectionProvider provider;

  public ConnectionTask(
    ConnectionProvider provider
  ) {
    this.provider = provider;
  }

  protected abstract void handleConnection(Connection connection) throws InterruptedException, IOException;

  /**
   * Opening and processing a connection are separate steps, so callers can close the connection in
   * their own finally.
   */
  public final Connection connect() throws ServerError, IOException {
    return provider.connect();
  }

  public final void execute(
    Connection connection
  ) throws InterruptedException, ServerError, IOException {
    // The connection is not closed here; closing it is the caller's job.
    handleConnection(connection);
  }
}

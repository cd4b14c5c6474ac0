/*
 * Collects a whole response body in memory and decodes it as UTF-8 text. readString connects, lets
 * the inherited read loop push every chunk into onData, and closes the connection even when
 * reading fails.
 */
package unnamed;

import com.mivalor.maploader.http.Connection;
import com.mivalor.maploader.http.ConnectionProvider;
import com.mivalor.maploader.http.ServerError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A reader for text-based responses.
 */
public class StringConnectionReader extends AbortableReader {

  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  public StringConnectionReader(ConnectionProvider connectionProvider) {
    // The flag is created here and no reference to it is kept, so this class itself never cancels
    // a read.
    super(connectionProvider, new CancelFlag());
  }

  @Override
  protected final void onData(byte[] data, int size) {
    buffer.write(data, 0, size);
  }

  public final String readString() throws InterruptedException, ServerError, IOException {
    // Resetting first keeps a second call from also returning the previous body.
    buffer.reset();
    Connection connection = connect();
    try {
      execute(connection);
    }
    finally {
      connection.close();
    }
    return new String(buffer.toByteArray(), "UTF-8");
  }
}

/*
 * Fetches a partition descriptor over a connection as text and parses it with a PartitionInfoStore
 * built on the context's file store.
 */
package unnamed;

import com.mivalor.maploader.http.ConnectionProvider;
import com.mivalor.maploader.http.ServerError;

import java.io.IOException;

/**
 * Loads partition contents from a server.
 */
public final class RemoteSource
  extends StringConnectionReader
  implements ContentSource
{
  private final PartitionIdentity id;
  private final PartitionInfoStore loader;
  private PartitionInfo partition = null;

  public RemoteSource(
    LoaderContext context,
    PartitionIdentity partitionId,
    ConnectionProvider connectionProvider
  ) {
    super(connectionProvider);
    this.id = partitionId;
    this.loader = new PartitionInfoStore(context.fileStore);
  }

  @Override
  public final PartitionInfo load()
    throws InterruptedException, ServerError, IOException
  {
    // Only the first successful load opens a connection, and later calls return the cached result.
    // A failure leaves the field null, so the next call tries again.
    if (partition == null) {
      String descriptorXML = readString();
      partition = loader.readInfo(id, descriptorXML, null);
    }
    return partition;
  }
}

package unnamed;

import java.io.IOException;

/**
 * A delegate responsible for creating
 * instances of the content of a partition.
 */
public interface ContentSource {

  /**
   * Loads a new {@link PartitionInfo} instance
   * from a source.
   */
  PartitionInfo load() throws InterruptedException, IOException;
}

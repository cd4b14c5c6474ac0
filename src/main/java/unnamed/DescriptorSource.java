package unnamed;

import com.mivalor.maploader.PartitionDescriptor;

import java.io.IOException;

/**
 * A content source that loads
 * partition contents from the locally
 * stored descriptor, through the partition
 * store module.
 */
public final class DescriptorSource implements ContentSource {

  private PartitionInfoStore loader;
  private PartitionDescriptor descriptor;

  /**
   * A private no-argument constructor leaves both fields null, so load is only usable after the
   * public constructor.
   */
  private DescriptorSource() {
  }

  public DescriptorSource(
    PartitionInfoStore loader,
    PartitionDescriptor descriptor
  ) {
    this.loader = loader;
    this.descriptor = descriptor;
  }

  /**
   * Loads the contents of a {@link PartitionInfo}
   * instance from the archived {@link PartitionDescriptor}
   * file.
   */
  @Override
  public final PartitionInfo load() throws IOException {
    // Each call reads the stored descriptor again; nothing is cached.
    return loader.infoFor(descriptor);
  }
}

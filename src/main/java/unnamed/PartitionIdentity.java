package unnamed;

import com.mivalor.maploader.PartitionId;

/**
 * A simple implementation of
 * {@link com.mivalor.maploader.PartitionId}
 * holding a partition name and version.
 */
public final class PartitionIdentity implements PartitionId {

  private final String name;
  private final String version;
  
  public PartitionIdentity (String name, String version) {
    this.name = name;
    this.version = version;
  }

  /**
   * Creates a new instance of {@link PartitionIdentity}
   * with the same contents of some other instance
   * of {@link PartitionId}.
   */
  public static PartitionIdentity copyOf(PartitionId id) {
    return new PartitionIdentity(id.name(), id.version());
  }

  /**
   * Two instances of this class are considered to be
   * equal if they are for the same partition and version.
   */
  @Override
  public final boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any object other than a PartitionIdentity, including null, is not equal.
    if (!(o instanceof PartitionIdentity)) {
      return false;
    }
    PartitionIdentity id2 = (PartitionIdentity)o;
    if (!name().equals(id2.name())) {
      return false;
    }
    if (!version().equals(id2.version())) {
      return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
    // This needs a non-null name and version. It stays consistent with equals, which compares both
    // fields.
    return name.hashCode() ^ version.hashCode();
  }

  @Override
  public final String name() {
    return name;
  }

  @Override
  public final String toString() {
    // Only the name is printed, so two versions of one partition look the same in logs.
    return name;
  }

  @Override
  public final String version() {
    return version;
  }
}

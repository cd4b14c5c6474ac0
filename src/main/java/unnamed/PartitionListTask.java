package unnamed;

import com.mivalor.maploader.MapLoaderCallback;
import com.mivalor.maploader.PartitionDescriptor;
import com.mivalor.maploader.PartitionId;
import com.mivalor.maploader.SynchronousMapLoader;
import com.mivalor.maploader.http.ServerError;

/**
 * Lists partitions through a {@link SynchronousMapLoader}
 * and reports the result to a {@link MapLoaderCallback}.
 * 
 * <p>If no name is given, {@link SynchronousMapLoader#listLocalPartitions}
 * is used and the result is passed to
 * {@link MapLoaderCallback#localPartitions}.
 * 
 * <p>Otherwise {@link SynchronousMapLoader#listPartitions}
 * is used and the result is passed to
 * {@link MapLoaderCallback#partitions}.
 *
 * <p>In case of failure, the error callback will
 * be called with an error code of 2 when a name
 * was given, or 3 otherwise.
 */
public final class PartitionListTask implements Runnable {

  /**
   * The loader used to read the local
   * descriptors or query the remote
   * partition list, depending on the
   * value of {@link #name}.
   */
  private final SynchronousMapLoader loader;

  /**
   * The name passed to the partition
   * listing, or null to list the local
   * partitions.
   */
  private final String name;

  private final MapLoaderCallback callback;

  private PartitionListTask(
    SynchronousMapLoader loader,
    String name,
    MapLoaderCallback callback
  ) {
    this.loader = loader;
    this.name = name;
    this.callback = callback;
  }

  /**
   * Constructs and initializes a task for listing
   * all available partitions locally.
   */
  public static PartitionListTask listAll(
    SynchronousMapLoader loader,
    MapLoaderCallback callback
  ) {
    return new PartitionListTask(loader, null, callback);
  }

  /**
   * Constructs and initializes a task for listing
   * the partitions for the specified name through
   * the loader.
   */
  public static PartitionListTask listPartitions(
    SynchronousMapLoader loader,
    String str,
    MapLoaderCallback callback
  ) {
    return new PartitionListTask(loader, str, callback);
  }

  /**
   * A null name is the only thing that chooses local listing over remote listing.
   */
  private boolean isFiltered() {
    return name != null;
  }

  private int errorCode() {
    // Code 2 is used for a named listing and code 3 for local listing, matching the class
    // description.
    return isFiltered() ? 2 : 3;
  }

  @Override
  public final void run() {
    try {
      if (isFiltered()) {
        PartitionId[] list = loader.listPartitions(name);
        callback.partitions(list);
      }
      else {
        PartitionDescriptor[] list = loader.listLocalPartitions();
        callback.localPartitions(
          list
        );
      }
    }
    catch (ServerError err) {
      // ServerError gets the same code as other exceptions.
      callback.error(errorCode(), err);
    }
    catch (Exception err) {
      // Errors thrown by the success callbacks are also reported here as listing failures.
      callback.error(errorCode(), err);
    }
  }
}

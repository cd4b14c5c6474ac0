/*
 * Runs a version switch on a SynchronousMapLoader and reports it to a MapLoaderCallback:
 * readyForNewVersion on success, or error code 5 if anything throws. writeVersion is a separate
 * static helper that deletes the partitions listed in a store and then writes the new version
 * string.
 */
package unnamed;

import com.mivalor.maploader.MapLoaderCallback;
import com.mivalor.maploader.PartitionDescriptor;
import com.mivalor.maploader.SynchronousMapLoader;

import java.io.IOException;

/**
 * Prepares the loader for a new version
 * and reports the result to a callback.
 */
public final class VersionPreparer implements Runnable {

  private final SynchronousMapLoader loader;
  private final String version;
  private final MapLoaderCallback callback;

  private VersionPreparer(
    SynchronousMapLoader loader,
    String version,
    MapLoaderCallback callback
  ) {
    this.loader = loader;
    this.version = version;
    this.callback = callback;
  }

  public static VersionPreparer create(
    SynchronousMapLoader loader,
    String version,
    MapLoaderCallback callback
  ) {
    return new VersionPreparer(loader, version, callback);
  }

  public static void writeVersion(
    FileStore store,
    String version
  ) throws IOException {
    // clear partition list
    PartitionInfoStore loader = new PartitionInfoStore(store);
    // The listed partitions are deleted before the version file is written, so if deletion throws,
    // the old version file stays in place.
    PartitionIdentity[] list = loader.listPartitions(true);
    loader.deletePartitions(list);
    // write version
    String versionFilePath = store.root + "version";
    // The version file sits at the store's root under the name "version".
    FileStore.writeAndClose(
      store.storage.openOutput(versionFilePath), version
    );
  }

  @Override
  public final void run() {
    try {
      loader.prepareForVersion(version);
      callback.readyForNewVersion(version);
    }
    catch (Exception err) {
      // Because Exception is caught here, a failure inside readyForNewVersion is also reported
      // through error.
      callback.error(5, err);
    }
  }
}

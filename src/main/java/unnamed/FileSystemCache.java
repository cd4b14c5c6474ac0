package unnamed;

import java.util.Hashtable;

/**
 * Provides access to {@link LocalFileSystem} and
 * {@link BlockFileSystem} instances and caches them,
 * so that each path is served by a single instance.
 */
public final class FileSystemCache {

  /**
   * A map to keep references to created file systems,
   * with entries keyed by their paths.
   */
  private static final Hashtable fileSystems = new Hashtable();

  /**
   * Creates and retrieves an instance of
   * {@link LocalFileSystem} bound to the
   * provided path.
   */
  private static LocalFileSystem getFileSystem (String path) {
    synchronized (fileSystems) {
      // Backslashes become forward slashes so that the same directory gets one cache key on every
      // platform.
      path = LocalFileSystem.normalizePath(path).replace('\\', '/');
      if (path.indexOf('/') == -1) {
        // A path with no slash gets a trailing slash, so it still forms a directory-style key.
        path = path + '/';
      }
      // Lookup and insertion happen under the same lock, so two callers with the same path can
      // never create two instances.
      LocalFileSystem fs = (LocalFileSystem)fileSystems.get(path);
      if (fs == null) {
        fs = new LocalFileSystem(path);
        fileSystems.put(path, fs);
      }
      return fs;
    }
  }

  /**
   * A map to keep references to created block file stores, with
   * entries keyed by their delegates.
   */
  private static final Hashtable blockStores = new Hashtable();

  /**
   * Creates and retrieves an instance of {@link BlockFileSystem}, either
   * a pre-existing one or a new one. The instances are created based on
   * an existing {@link LocalFileSystem}.
   */
  private static BlockFileSystem getBlockStore(LocalFileSystem fileSystem, long blockSize) {
    // Checked before locking, so a bad size throws without touching the cache.
    if (blockSize <= 0) {
      throw new IllegalArgumentException("Invalid block size, has to be > 0");
    }
    synchronized (blockStores) {
      // The cache is keyed by file system only. A later call with a different block size gets the
      // existing store with its original size.
      BlockFileSystem blocks = (BlockFileSystem)blockStores.get(fileSystem);
      if (blocks == null) {
        blocks = new BlockFileSystem(fileSystem, blockSize);
        blockStores.put(fileSystem, blocks);
      }
      return blocks;
    }
  }

  /**
   * Extracts the root part of the given path: a leading "file:///" is skipped
   * and everything up to and including the next '/' is returned.
   */
  public static String getRootPath(String dirPath) {
    int start = dirPath.startsWith("file:///") ? 8 : 0;
    return dirPath.substring(start, dirPath.indexOf('/', start) + 1);
  }

  /**
   * Opens the file storage at the given path. The type of
   * the returned instance depends on the specified block size.
   *
   * @param path the root path of the file store
   * @param blockSize the block size, or 0 or less for a plain
   * {@link LocalFileSystem}
   */
  public static FileStorage open(String path, long blockSize) {
    LocalFileSystem fs = getFileSystem(path);
    // Even a block store first creates and caches the plain file system, and that instance serves
    // as the block store's key.
    return blockSize > 0 ? (FileStorage)getBlockStore(fs, blockSize) : (FileStorage)fs;
  }
}

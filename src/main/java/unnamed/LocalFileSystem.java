/*
 * Maps store paths onto java.io.File under a base directory. Every operation goes through resolve,
 * which anchors relative paths at the base and rejects any file whose normalized absolute path
 * falls outside it. Reads are served through a BlockCache, and the methods that write, rename or
 * remove a file first invalidate that file's cache entry.
 */
package unnamed;

import com.mivalor.debug.Logger;
import com.mivalor.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

/**
 * Implements a file storage over the
 * native local filesystem.
 */
public final class LocalFileSystem extends FileStorage {

  /**
   * Gives the absolute form of a path, which FileSystemCache then uses as its key for instances.
   */
  static String normalizePath (String path) {
    return new File(path).getAbsolutePath();
  }

  private static final Logger log = Logger.get("com.mivalor.filesystem.PlainFileSystem");

  LocalFileSystem(String basePath) {
    super(basePath);
  }

  /**
   * Absolute paths are kept as given, and a relative one such as "maps/a.bin" becomes
   * base/maps/a.bin. Either way the result must lie inside the base, or IllegalArgumentException
   * is thrown.
   */
  private File resolve(String path) {
    File file = new File(path);
    if (!file.isAbsolute()) {
      file = new File(getBasePath(), path);
    }
    if (!isWithinBase(file)) {
      throw new IllegalArgumentException("cannot handle file from different root, file: " + file + ", root: " + getBasePath());
    }
    return file;
  }

  /**
   * Compares normalized segments rather than raw strings, so a path like "base/x/../../etc" is
   * caught. Without a trailing slash the target must equal the base or continue with '/', so with
   * base "/data" the path "/data2/f" is rejected.
   */
  private boolean isWithinBase(File file) {
    String base = normalizeSegments(new File(getBasePath()).getAbsolutePath());
    String target = normalizeSegments(file.getAbsolutePath());
    if (base.endsWith("/")) {
      return target.startsWith(base) || target.equals(base.substring(0, base.length() - 1));
    }
    return target.equals(base) || target.startsWith(base + "/");
  }

  /**
   * Drops "." segments and lets ".." remove the previous segment, but never the first one, which
   * holds the empty root of "/..." or a drive prefix. For example, "/a/b/../c" splits into "",
   * "a", "b", "..", "c" and rejoins as "/a/c". The -1 limit keeps trailing empty segments, so a
   * trailing slash survives.
   */
  private static String normalizeSegments(String path) {
    String[] parts = path.replace('\\', '/').split("/", -1);
    Vector kept = new Vector();
    for (int i = 0; i < parts.length; i++) {
      String part = parts[i];
      if (part.equals(".")) {
        continue;
      }
      if (part.equals("..")) {
        if (kept.size() > 1) {
          kept.removeElementAt(kept.size() - 1);
        }
        continue;
      }
      kept.addElement(part);
    }
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < kept.size(); i++) {
      if (i > 0) {
        result.append('/');
      }
      result.append((String)kept.elementAt(i));
    }
    return result.toString();
  }

  private final BlockCache blockCache = new BlockCache();

  @Override
  public final OutputStream openAppend(String path) throws IOException {
    File file = resolve(path);
    blockCache.invalidate(file);
    // The second argument opens the file for appending rather than truncating it.
    return new FileOutputStream(file.getAbsolutePath(), true);
  }

  @Override
  public final synchronized InputStream openInput(String path) throws IOException {
    File file = resolve(path);
    return blockCache.open(file);
  }

  @Override
  public final OutputStream openOutput(String path) throws IOException {
    File file = resolve(path);
    // Parent directories are created first; a false result from mkdirs, as when the directories
    // already exist, is ignored.
    makeDirectories(file.getParent());
    blockCache.invalidate(file);
    return new FileOutputStream(file);
  }

  @Override
  protected final long getFileLength(String path) throws IOException {
    return resolve(path).length();
  }

  @Override
  public final void list(String path, String pattern, boolean filesAndDirs, Vector dirs, Vector files) throws IOException {
    File root = resolve(path);
    String[] list = root.list();
    // File.list returns null when the path is not a readable directory.
    if (list == null) {
      throw new IOException("Directory not found: " + path);
    }
    for (int i = 0; i < list.length; i++) {
      String name = list[i];
      // Names starting with a dot are skipped unless filesAndDirs is set, and the remaining names
      // must also match the wildcard pattern.
      if ((name.startsWith(".") && !filesAndDirs) || !StringUtils.matchesWildcard(name, pattern)) {
        continue;
      }
      File file = new File(root, name);
      if (dirs != null && file.isDirectory()) {
        // Directory names get a trailing "/", and passing null for either Vector leaves out that
        // kind of entry.
        dirs.addElement(name + "/");
      }
      else if (files != null && (!file.isDirectory())) {
        files.addElement(name);
      }
    }
  }

  @Override
  public final void delete(String path) throws IOException {
    blockCache.invalidate(resolve(path));
    Vector fileVec = new Vector();
    Vector dirVec = new Vector();
    list(path, null, true, dirVec, fileVec);
    touchAll(path, fileVec);
    fileVec.removeAllElements();
    deleteAll(path, dirVec);
    resolve(path).delete();
  }

  @Override
  public final boolean exists(String path) {
    File file = resolve(path);
    return file.exists();
  }

  @Override
  public final boolean isDirectory(String path) throws IOException {
    File file = resolve(path);
    return file.isDirectory();
  }

  @Override
  public final void copy(String srcPath, String targetName) throws IOException {
    File source = resolve(srcPath);
    blockCache.invalidate(source);
    // The file is moved by renaming it to targetName in its own directory. The target is checked
    // against the base because targetName may contain "../".
    File target = new File(source.getParent() + "/" + targetName);
    if (!isWithinBase(target)) {
      throw new IllegalArgumentException("cannot handle file from different root, file: " + target + ", root: " + getBasePath());
    }
    if (source.renameTo(target) == false) {
      throw new IOException("failed to rename " + source + " to " + target);
    }
  }

  @Override
  public final long getUsedSpace() throws IOException {
    try {
      // The method is looked up by reflection so the class still runs where File.getUsableSpace is
      // missing; a failure in the lookup or the call logs a warning and returns -1.
      java.lang.reflect.Method method = File.class.getMethod("getUsableSpace", EmptyArrays.NO_CLASSES);
      return (Long)method.invoke(resolve("./"), EmptyArrays.NO_ARGS);
    }
    catch (NoSuchMethodException e) {
      log.warning("available disk space can't be checked in this version of Java");
      return -1;
    }
    catch (IllegalAccessException e) {
      log.warning("available disk space can't be checked in this version of Java");
      return -1;
    }
    catch (InvocationTargetException e) {
      log.warning("available disk space can't be checked in this version of Java");
      return -1;
    }
  }

  /**
   * Returns false when nothing was created, including when the directory already exists.
   */
  public final boolean makeDirectories(String path) {
    return resolve(path).mkdirs();
  }

  @Override
  public final long lastModified(String path) throws IOException {
    File file = resolve(path);
    blockCache.invalidate(file);
    long length = file.length();
    if (!file.delete()) {
      throw new RuntimeException("failed to delete " + file);
    }
    return length;
  }

  @Override
  protected final void finalize() throws Throwable {
    blockCache.reset(null, -1);
    blockCache.entries.clear();
  }
}

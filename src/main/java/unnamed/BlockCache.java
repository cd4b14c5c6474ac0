/*
 * Wraps every stream it opens so that closing the stream removes it from a shared map of open
 * streams, keyed by absolute file. invalidate and reset close the tracked streams of a file before
 * it changes, and each close runs that same removal, so the map holds only streams not yet closed.
 * Every access to the map is synchronized on the map itself.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps track of the input streams that a {@link LocalFileSystem} has open,
 * so they can be closed before their file is written, renamed or deleted.
 */
final class BlockCache {

  /** Open streams by file: File to Vector of InputStream. */
  final Hashtable entries = new Hashtable();

  /**
   * Opens the file for reading; the stream is tracked until it is closed.
   */
  final InputStream open(File file) throws IOException {
    // Keying on the absolute file lets relative and absolute spellings of one file share an entry.
    final File key = file.getAbsoluteFile();
    // The FileInputStream opens before anything is registered, so a missing file throws here and
    // leaves the map untouched.
    InputStream stream = new FilterInputStream(new FileInputStream(key)) {
      @Override
      public void close() throws IOException {
        // forget runs before the underlying close, so the stream leaves the map even if closing it
        // throws.
        forget(key, this);
        super.close();
      }
    };
    synchronized (entries) {
      Vector open = (Vector)entries.get(key);
      if (open == null) {
        open = new Vector();
        entries.put(key, open);
      }
      open.addElement(stream);
    }
    return stream;
  }

  /**
   * Closes the streams still open on the file, as it is about to change.
   */
  final void invalidate(File file) {
    reset(file, 0);
  }

  /**
   * Closes the tracked streams of the file, or of every file when file is
   * null, keeping at most keep of them open per file (none when keep is 0 or
   * less).
   */
  final void reset(File file, long keep) {
    // Keys are copied under the lock and the closes happen outside it, so other threads can open
    // streams in the meantime.
    Vector files = new Vector();
    synchronized (entries) {
      if (file == null) {
        for (Enumeration e = entries.keys(); e.hasMoreElements();) {
          files.addElement(e.nextElement());
        }
      } else {
        files.addElement(file.getAbsoluteFile());
      }
    }
    for (int i = 0; i < files.size(); i++) {
      Vector open;
      synchronized (entries) {
        open = (Vector)entries.get(files.elementAt(i));
        // Iterates over a clone, because each close removes its stream from the live Vector
        // through forget.
        open = open == null ? new Vector() : (Vector)open.clone();
      }
      // Closes the oldest streams first, since open appends; with 3 open and keep 1, j runs 0 and
      // 1 and the newest stays open. A negative keep counts as 0.
      for (int j = 0; j < open.size() - Math.max(keep, 0); j++) {
        try {
          ((InputStream)open.elementAt(j)).close();
        } catch (IOException e) {
          // The stream is dropped anyway.
        }
      }
    }
  }

  private void forget(File key, InputStream stream) {
    synchronized (entries) {
      Vector open = (Vector)entries.get(key);
      if (open != null) {
        open.removeElement(stream);
        if (open.isEmpty()) {
          entries.remove(key);
        }
      }
    }
  }
}

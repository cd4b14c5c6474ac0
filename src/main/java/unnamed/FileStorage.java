/*
 * Defines an abstract file store rooted at a base path, where subclasses supply the primitive
 * operations (open, list, length, delete, lastModified, exists, isDirectory). The final helpers
 * here are built only from those primitives. deleteAll and touchAll apply one primitive to each
 * name in a list. getSize walks a directory tree through list and getFileLength, and readText
 * drains openInput into a UTF-8 string.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class FileStorage {

  private String basePath;

  protected FileStorage( String path ) {
    super();
    this.basePath = path;
  }

  public String getBasePath() {
    return this.basePath;
  }

  public abstract void copy( String fileName, String newFileName ) throws IOException;

  /**
   * list the files in the selected directory
   *
   * @param extension file extension, null for any
   * @param filenames only the file names (without the directory name)
   */
  public abstract void list( String path, String extension, boolean append, Vector subdirs, Vector filenames ) throws IOException;

  /**
   * The path is joined to each name by plain concatenation, so it must already end with a
   * separator. An exception on one delete stops the loop and leaves earlier deletions in place.
   */
  public final void deleteAll( String path, Vector fileNames ) throws IOException {
    for ( int i = 0 ; i < fileNames.size() ; i++ ) {
      this.delete( path + fileNames.elementAt( i ).toString() );
    }
  }

  public abstract boolean exists( String fileName );

  /**
   * @return the total used space in the current storage in bytes.
   */
  public abstract long getUsedSpace() throws IOException;

  /**
   * Calls lastModified once per name and discards each returned value.
   */
  public final void touchAll( String path, Vector fileNames ) throws IOException {
    for ( int i = 0 ; i < fileNames.size() ; i++ ) {
      this.lastModified( path + fileNames.elementAt( i ).toString() );
    }
  }

  public abstract boolean isDirectory( String fileName ) throws IOException;

  protected abstract long getFileLength( String fileName ) throws IOException;

  public abstract InputStream openInput( String fileName ) throws IOException;

  public abstract OutputStream openOutput( String fileName ) throws IOException;

  public abstract OutputStream openAppend( String fileName ) throws IOException;

  public abstract long lastModified( String fileName ) throws IOException;

  public abstract void delete( String fileName ) throws IOException;

  /**
   * A path that does not exist counts as 0 bytes. For a directory holding files of 10 and 20 bytes
   * and one subdirectory with a 5-byte file, the result is 10 + 20 + 5 = 35.
   */
  public final long getSize( String path ) throws IOException {
    if ( !this.exists( path ) ) {
      return 0;
    } else {
      if ( this.isDirectory( path ) ) {
        Vector subDirs1 = new Vector();
        Vector files1 = new Vector();
        // A null extension lists files of every extension.
        list( path, null, true, subDirs1, files1 );
        long size = 0;
        for ( int i = 0 ; i < files1.size() ; i++ ) {
          size += getFileLength( path + files1.elementAt( i ) );
        }
        // Clears this level's file names before recursing, so they are not held while deeper
        // levels are listed.
        files1.removeAllElements();
        // subdirectories are summed recursively
        for ( int i = 0 ; i < subDirs1.size() ; i++ ) {
          size += getSize( path + subDirs1.elementAt( i ) );
        }
        return size;
      } else {
        return this.getFileLength( path );
      }
    }
  }

  public final String readText( String fileName ) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    InputStream input = openInput( fileName );
    try {
      final byte[] buffer = new byte[1024];
      int count;
      // Stops only when read returns -1. A read of 0 bytes just loops again, and the whole file is
      // buffered in memory.
      while ( ( count = input.read( buffer, 0, buffer.length ) ) >= 0 ) {
        output.write( buffer, 0, count );
      }
    } finally {
      // Closing in finally releases the stream even if a read fails.
      input.close();
    }
    return new String( output.toByteArray(), "UTF-8" );
  }

}

package se.pridatra.support;

import java.io.IOException;
import java.util.Enumeration;

/**
 * File store that works both by path and by numbered block.
 */
public interface FileStore {
   long copyTo(String source, String target, boolean flag);

   void writeBlock(int index, byte[] data, boolean flag);

   /**
    * Creating and removing directories, and deleting files, may throw IOException. The other
    * methods declare no checked exception.
    */
   void createDirectory(String path) throws IOException;

   void writeFile(String path, byte[] data);

   boolean setRange(String path, long start, long end, boolean flag);

   byte[] readBlock(int index);

   void deleteFile(String path) throws IOException;

   long getFreeSpace();

   boolean exists2(String path);

   long getFileSize(String path);

   boolean isWritable();

   byte[] readFile(String path);

   String getRoot();

   void removeDirectory(String path) throws IOException;

   int countEntries(String path);

   Enumeration listFiles2(String path);
}

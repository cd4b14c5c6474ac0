/*
 * Storage reached through Services.fileStore, with path-based file and directory operations,
 * blocks addressed by int index, and size, free-space and availability queries. Only
 * createDirectory, deleteFile and prepareDirectory declare IOException; the other methods declare
 * no checked exception.
 */
package se.pridatra.support;

import java.io.IOException;
import java.util.Enumeration;

public interface FileStore {
   long deleteFiles(String source, String target, boolean flag);

   void writeBlock(int index, byte[] data, boolean flag);

   void createDirectory(String path) throws IOException;

   void writeFile(String path, byte[] data);

   boolean deleteOldFiles(String path, long start, long end, boolean flag);

   byte[] readBlock(int index);

   void deleteFile(String path) throws IOException;

   long getFreeSpace();

   boolean exists(String path);

   long getDirectorySize(String path);

   boolean isAvailable();

   byte[] readFile(String path);

   String getBasePath();

   void prepareDirectory(String path) throws IOException;

   int countFiles(String path);

   Enumeration listFiles(String path);
}

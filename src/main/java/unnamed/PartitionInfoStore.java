/*
 * Builds and persists PartitionInfo records. checkFile compares each expected file size with the
 * local size from FileStore and sorts the file into cached and to-download lists. It passes
 * over-long local files to FileStore.deleteQuietly. Serialised info lives under
 * "partitions/<name>" through FileStore, so its ".tmp" handling also marks partitions that are
 * still in progress. deletePartitions combines listing, reading and size checks to pass files that
 * no remaining partition uses to FileStore.deleteFile. Public methods that touch several files
 * lock the instance.
 */
package unnamed;

import com.mivalor.maploader.FileCollection;
import com.mivalor.maploader.PartitionDescriptor;

import com.mivalor.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PartitionInfoStore
{
    private final FileStore fileStore;

    public PartitionInfoStore(FileStore fileStore)
    {
        this.fileStore = fileStore;
    }

    /**
     * Traced for an expected size of 100: local -1 (missing) means download only; local 40 means
     * cached 40 and download 100; local 100 means cached and no download; local 150 means
     * deleteQuietly and download 100.
     */
    private void checkFile(
        PartitionInfo partitionInfo, String filePath, long size, Hashtable localFiles)
            throws IOException
    {
        partitionInfo.addFile(filePath, size);

        long localSize;
        if (localFiles == null)
        {
            localSize = this.fileStore.fileSize(filePath);
        }
        else
        {
            // The optional table caches local sizes across calls, so each path's size is queried
            // from the FileStore once per readInfos run.
            Long localFileSize = (Long)localFiles.get(filePath);

            if (localFileSize == null)
            {
                localFileSize = new Long(this.fileStore.fileSize(filePath));
                localFiles.put(filePath, localFileSize);
            }

            localSize = localFileSize.longValue();
        }
        boolean deleteFile = localSize > size;

        if (deleteFile)
        {
            if (localFiles != null)
            {
                // The size in the cache is dropped so a later partition with the same file does
                // not reuse it.
                localFiles.remove(filePath);
            }
            this.fileStore.deleteQuietly(filePath);
        }
        else if (localSize >= 0)
        {
            partitionInfo.addCachedFile(filePath, localSize);
        }

        // A file passed to deleteQuietly is still queued at full size, but it was never added to
        // cachedFiles, so its download starts at offset 0.
        boolean sizeMatches = localSize == size;

        if (!sizeMatches)
        {
            partitionInfo.addFileToDownload(filePath, size);
        }
    }

    private synchronized void deleteInfoFiles(String str)
        throws IOException
    {
        this.fileStore.deleteFile("partitions/" + str, true);
        this.fileStore.deleteFile("partitions/" + str, false);
    }

    /**
     * Parses a string in PartitionInfo.serialize format and runs each entry through checkFile.
     * Blank entries are skipped, and a size that is not a number makes Long.parseLong throw.
     */
    public final PartitionInfo readInfo(
        PartitionIdentity partitionInfo, String serialized, Hashtable localFiles)
        throws IOException
    {
        PartitionInfo partitionInfo2 = new PartitionInfo(partitionInfo);

        String[] entries = StringUtils.split(
            serialized, PartitionInfo.ENTRY_SEPARATOR);

        for (int i = 0; i < entries.length; i++)
        {
            if (entries[i].trim().length() != 0)
            {
                String[] fileEntry = StringUtils.split(
                    entries[i], PartitionInfo.FIELD_SEPARATOR);

                String filePath = fileEntry[0].trim();
                long   size     = Long.parseLong(fileEntry[1].trim());

                this.checkFile(partitionInfo2, filePath, size, localFiles);
            }
        }
        return partitionInfo2;
    }

    /**
     * Builds the info from a descriptor's file list against the current local files, with no size
     * cache.
     */
    public final PartitionInfo infoFor(PartitionDescriptor partitionDescriptor)
        throws IOException
    {
        PartitionIdentity copy =
                PartitionIdentity.copyOf(partitionDescriptor.id());
        PartitionInfo partitionInfo = new PartitionInfo(copy);

        FileCollection sizedFileList = partitionDescriptor.files();

        for (int i = 0; i < sizedFileList.fileCount(); i++)
        {
            String filePath = sizedFileList.filePath(i);
            long   size     = sizedFileList.size(filePath);
            this.checkFile(partitionInfo, filePath, size, null);
        }

        return partitionInfo;
    }

    /**
     * Returns a table from each identity to its parsed info. A single localFiles table is shared
     * across all of them, so a file used by several partitions is only measured once.
     */
    public final Hashtable readInfos(PartitionIdentity[] partitionInfos)
        throws IOException
    {
        synchronized (this)
        {
            Hashtable hashtable = new Hashtable();

            Hashtable localFiles = new Hashtable();

            for (int i = 0; i < partitionInfos.length; i++)
            {
                PartitionIdentity partitionInfo = partitionInfos[i];

                String path = "partitions/" + partitionInfo.name();
                String contents = this.fileStore.readFile(path);

                hashtable.put(partitionInfo, this.readInfo(
                    partitionInfo, contents, localFiles));
            }
            return hashtable;
        }
    }

    /**
     * Goes through FileStore.openOutput, so without rename support a ".tmp" marker appears next to
     * the info file until removeInfo is called.
     */
    public final synchronized void writeInfo(PartitionIdentity partitionInfo, String serialized)
        throws IOException
    {
        String name = partitionInfo.name();
        String path = "partitions/" + name;
        OutputStream outputStream = this.fileStore.openOutput(path);
        FileStore.writeAndClose(outputStream, serialized);
    }

    public final synchronized boolean hasInfo(PartitionIdentity partitionInfo)
    {
        String str = partitionInfo.name();
        String path = "partitions/" + str;
        return this.fileStore.exists(path, false);
    }

    /**
     * Every identity gets the store's single version string. Names ending in ".tmp" are
     * in-progress partitions, returned with the suffix stripped only when includeIncomplete is
     * true.
     */
    public final PartitionIdentity[] listPartitions(boolean includeIncomplete)
        throws IOException
    {
        synchronized (this)
        {
            Vector vector = new Vector();

            Vector fileNames = this.fileStore.listFiles("partitions/");
            String version = this.fileStore.readVersion();

            for (int i = 0; i < fileNames.size(); i++)
            {
                String fileName = fileNames.elementAt(i).toString();

                boolean isTmpFile = fileName.endsWith(".tmp");

                boolean include = !isTmpFile || includeIncomplete;

                if (include)
                {
                    String partName = isTmpFile
                        ? fileName.substring(0, fileName.indexOf(".tmp"))
                        : fileName;
                    vector.addElement(new PartitionIdentity(partName, version));
                }
            }
            PartitionIdentity[] partitions = new PartitionIdentity[vector.size()];
            vector.copyInto(partitions);
            return partitions;
        }
    }

    public final synchronized void removeInfo(PartitionIdentity partitionInfo)
        throws IOException
    {
        String str = partitionInfo.name();
        String tmpFilePath = "partitions/" + str;
        this.fileStore.finishWrite(tmpFilePath);
    }

    /**
     * Despite the parameter name, the partitions passed in are the ones whose files and info are
     * handed to deleteFile. For example, if X has {a, b} and Y has {b, c}, passing X leaves only a
     * in the list, because Y still uses b.
     */
    public final void deletePartitions(PartitionIdentity[] excludedPartitions)
        throws IOException
    {
        synchronized (this)
        {

            Hashtable readInfos = this.readInfos(listPartitions(true));

            SizedFileList sizedFileList = new SizedFileList();
            for (int i = 0; i < excludedPartitions.length; i++)
            {
                // First collects every file of the partitions given.
                sizedFileList.add(
                    (SizedFileList)((PartitionInfo)readInfos.get(excludedPartitions[i])).allFiles);
            }

            Enumeration allPartitions = readInfos.keys();
            while (allPartitions.hasMoreElements())
            {
                PartitionIdentity partition =
                    (PartitionIdentity)allPartitions.nextElement();
                boolean isExcluded = false;
                for (int i = 0; i < excludedPartitions.length && !isExcluded; i++)
                {
                    isExcluded = partition.equals(excludedPartitions[i]);
                }

                if (!isExcluded)
                {
                    // Then removes any file that some other listed partition still refers to;
                    // matching is by path only.
                    sizedFileList = sizedFileList.subtract(
                        (SizedFileList)((PartitionInfo)readInfos.get(partition)).allFiles);
                }
            }

            DownloadManager.logInfo("deleting " + sizedFileList.fileCount() + " files");

            for (int i = 0; i < sizedFileList.fileCount(); i++)
            {
                String fileName = sizedFileList.filePath(i);
                // Both the ".tmp" and plain forms are passed to deleteFile so partial downloads
                // are handled too.
                this.fileStore.deleteFile(fileName, true);
                this.fileStore.deleteFile(fileName, false);
            }
            DownloadManager.logInfo("deleting partition info");
            for (int i = 0; i < excludedPartitions.length; i++)
            {
                this.deleteInfoFiles(excludedPartitions[i].name());
            }
        }
    }
}

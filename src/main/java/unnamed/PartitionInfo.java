/*
 * Describes one partition as three SizedFileLists: every file it contains, the files that still
 * need fetching, and the files already present locally with their local sizes. Only the full list
 * is serialised, as name,size entries joined by ';'.
 */
package unnamed;

public final class PartitionInfo
{
    static char ENTRY_SEPARATOR = ';';
    static char FIELD_SEPARATOR = ',';

    public final SizedFileList allFiles;
    public final SizedFileList filesToDownload;
    public final SizedFileList cachedFiles;
    public final PartitionIdentity partitionKey;

    public PartitionInfo(PartitionIdentity partitionInfo)
    {
        this.allFiles         = new SizedFileList();
        this.filesToDownload  = new SizedFileList();
        this.cachedFiles      = new SizedFileList();
        this.partitionKey     = partitionInfo;
    }

    /**
     * For example, files a (10 bytes) and b (20 bytes) give "a,10;b,20", and an empty list gives
     * an empty string.
     */
    public final String serialize()
    {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < allFiles.fileCount(); i++)
        {
            if (i > 0) sb.append(ENTRY_SEPARATOR);
            String name = allFiles.filePath(i);
            long   size = allFiles.size(name);
            sb.append(name);
            sb.append(FIELD_SEPARATOR);
            sb.append(Long.toString(size));
        }

        return sb.toString();
    }

    final void addFile(String pathname, long size)
    {
        allFiles.addFile(pathname, size);
    }

    /**
     * Covers only the bytes still to fetch, so zero means everything is already local.
     */
    public final long totalSize()
    {
        return filesToDownload.totalSize();
    }
    final void addFileToDownload(String pathname, long size)
    {
        filesToDownload.addFile(pathname, size);
    }

    final void addCachedFile(String pathname, long size)
    {
        cachedFiles.addFile(pathname, size);
    }

}

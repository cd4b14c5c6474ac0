package com.mivalor.blockfs;

import java.util.Hashtable;

/**
 * Provides access cached instances for PlainFileSystem and BlockSplittingFileSystem instances.
 */
public final class FileSystems
{
    // mapping of canonicalized rootpath to PlainFileSystem instance
    private static final Hashtable plainCache = new Hashtable();

    // mapping of PlainFileSystem instance to BlockSplittingFileSystem instance
    private static final Hashtable blockCache = new Hashtable();
    
    private FileSystems()
    {
    }

    /**
     * Return a cached or create and cache a plain filesystem for the specified
     * root name. The name is made absolute and "/" is appended if it contains none.
     *
     * @param name root path where the filesystem content is located in.
     * @return the cached PlainFileSystem instance.
     */
    public static PlainFileSystem plainFileSystemFor(String name)
    {
        final PlainFileSystem exFs;
        // Lookup and insert are under one lock, so concurrent callers for the same root share one
        // instance.
        synchronized (plainCache)
        {
            // Backslashes become '/' so keys and root comparisons are independent of the platform
            // separator.
            String id = PlainFileSystem.canonicalPath(name).replace('\\', '/');
            // A path without any '/' gets one appended so it is usable as a directory prefix.
            if (id.indexOf('/') == -1)
                id += '/';

            exFs = (PlainFileSystem)plainCache.get(id);
            if (exFs != null)
                return exFs;

            final PlainFileSystem pfs = new PlainFileSystem(id);
            plainCache.put(id, pfs);
            return pfs;
        }
    }


    /**
     * Extracts the root part of the given path: a leading "file:///" is skipped
     * and everything up to and including the next '/' is returned.
     */
    public static String getRootPath(final String dirPath)
    {
        final int startInx;
        if (dirPath.startsWith("file:///"))
            startInx = 8;   // skip the "file:///" prefix
        else
            startInx = 0;

        return dirPath.substring(startInx, dirPath.indexOf('/',
                                                             startInx) + 1);
    }

    /**
     * Returns a block-splitting filesystem for a positive block size, else the plain filesystem.
     */
    public static FileSystem getBlockFileSystem(final String name, final long blockSize)
    {
        // A block size of 0 or below selects the unsplit plain filesystem.
        if (blockSize > 0)
            return blockFileSystemFor(plainFileSystemFor(name), blockSize);
        else
            return (FileSystem)plainFileSystemFor(name);
    }
    

    /**
     * Return a cached or create and cache a blocksplitting filesystem using the
     * provided underlying filesystem.
     *
     * @param plainFS underlying filesystem, usually for root.
     * @param blockSize max size of blocks to use for storing.
     * @return the cached BlockSplittingFileSystem instance.
     */
    private static BlockSplittingFileSystem blockFileSystemFor(final PlainFileSystem plainFS, final long blockSize)
    {
        if (blockSize <= 0)
            throw new IllegalArgumentException("Invalid block size, has to be > 0");
        
        synchronized (blockCache)
        {
            // Keyed by the plain filesystem only: the block size of the first caller is kept and
            // later sizes for the same root are ignored.
            BlockSplittingFileSystem bfs = (BlockSplittingFileSystem)blockCache.get(plainFS);
            if (bfs == null) 
            {
                bfs = new BlockSplittingFileSystem(plainFS, blockSize);
                blockCache.put(plainFS, bfs);
            }
            return bfs;
        }
    }
}

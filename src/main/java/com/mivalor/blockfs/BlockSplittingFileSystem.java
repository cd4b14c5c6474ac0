package com.mivalor.blockfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A FileSystem implementation that stores files by splitting them into blocks of a fixed size on an underlying
 * PlainFileSystem.
 *
 * A file named "filename.ext" is stored as the directory
 * <ul>
 *     <li>_BLOCKS_filename.ext/counter</li>
 * </ul>
 * where "counter" is an 0-based increasing integer naming each block file.
 */
public final class BlockSplittingFileSystem extends FileSystem
{
    private final PlainFileSystem inner;
    private final long blockSize;

    BlockSplittingFileSystem(final PlainFileSystem inner, final long blockSize)
    {
        super(inner.getRoot());

        this.inner = inner;
        this.blockSize = blockSize;
    }

    @Override
    public final boolean exists(String file)
    {
        try
        {
            return inner.exists(toBlockPath(file)) || inner.exists(file);
        }
        catch (IllegalArgumentException e)
        {
            // no block path, so just ask inner
            return inner.exists(file);
        }
    }

    /**
     * Fills dirs and files with the names of all directories/files inside directory. Directory names end with "/".
     * Block directories are reported as files under the name of the split file.
     */
    @Override
    public final void list(String directory, String filemask, boolean hiddens, Vector dirs, Vector files) throws IOException
    {
        // Null vectors are replaced so inner.list always has targets to fill; the caller then sees
        // none of the results.
        if (dirs == null)
            dirs = new Vector();

        if (files == null)
            files = new Vector();

        inner.list(directory, filemask, hiddens, dirs, files);

        // exclude the block stuff from directories and add the block-file itself as file
        for (int i=0;i<dirs.size();i++)
        {
            final String dir= dirs.elementAt(i).toString();

            if (dir.startsWith("_BLOCKS_"))
            {
                // Strips the 8-character "_BLOCKS_" prefix and the trailing '/', so
                // "_BLOCKS_a.bin/" is listed as file "a.bin".
                files.addElement(dir.substring(8, dir.length() - 1));
                dirs.removeElementAt(i);
                // Steps back so the element shifted into slot i is not skipped after the removal.
                i--;
            }
        }
    }

    @Override
    public final boolean isDirectory2(String directory) throws IOException
    {
        try
        {
            // a block-split file is stored as a directory but is no directory itself
            if (inner.exists(toBlockPath(directory)))
                return false;
        }
        catch (IllegalArgumentException e)
        {
            // not transformable => just ask inner
        }
        return inner.isDirectory2(directory);
    }

    @Override
    protected final long length2(final String file) throws IOException
    {
        final long size;
        // A plain file takes precedence; otherwise the size is the sum of all block files under
        // the block directory.
        if (inner.exists(file))
            size = inner.size(file);
        else
            size = inner.size(toBlockPath(file));

        return size;
    }

    /**
     *
     * @param file
     * @return the block path dir for the given file. Does not test existence of that path, just calculates it.
     */
    private static String toBlockPath(final String file)
    {
        // ls is the index just past the last '/', or 0 when there is none.
        final int ls = file.lastIndexOf('/') + 1;
        if (ls == file.length())
            throw new IllegalArgumentException("");

        final String dirs = ls > 0 ? file.substring(0, ls) : "";
        // Example: "maps/a.bin" becomes "maps/_BLOCKS_a.bin/"; a path ending in '/' has no file
        // name and is rejected instead.
        return dirs + "_BLOCKS_"+ file.substring(ls) + "/";
    }

    @Override
    public final InputStream open(String file) throws IOException
    {
        try
        {
            final String block = toBlockPath(file);
            if (inner.exists(block))
                return new BlockInputStream(inner, block, blockSize);
            else // file or block path
                return inner.open(file);
        }
        catch (IllegalArgumentException e)
        {
            return inner.open(file);
        }
    }

    @Override
    public final OutputStream create(final String file) throws IOException
    {
        try
        {
            final String block = toBlockPath(file);
            // Old blocks are removed first so a shorter rewrite leaves no stale trailing blocks
            // behind.
            if (inner.exists(block))
                inner.deleteTree(block);

            // Creates the block directory before the stream opens block 0 in it.
            inner.makeDirectories(block);

            return new BlockOutputStream(inner, block, blockSize);
        }
        catch (IllegalArgumentException e)
        {
            return inner.create(file);
        }
    }

    @Override
    public final OutputStream append(String file) throws IOException
    {
        // Unlike create, a path ending in '/' is not caught here and the IllegalArgumentException
        // reaches the caller.
        final String block = toBlockPath(file);

        return new BlockOutputStream(inner, block, blockSize, true);
    }

    @Override
    public final long delete2(String file) throws IOException
    {
        try
        {
            final String block = toBlockPath(file);

            if (inner.exists(block))
            {
                // Size is taken before the tree is deleted, since it cannot be measured
                // afterwards.
                final long size = inner.size(block);
                inner.deleteTree(block);
                return size;
            }
            else // file or block path
                return inner.delete2(file);
        }
        catch (IllegalArgumentException e)
        {
            return inner.delete2(file);
        }
    }

    @Override
    public final String getRoot()
    {
        return inner.getRoot();
    }

    @Override
    public final void deleteTree(String root) throws IOException
    {
        inner.deleteTree(root);
    }
}

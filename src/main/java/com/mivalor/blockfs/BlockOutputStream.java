package com.mivalor.blockfs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream that writes to a block-split file. Each block of blockSize
 * bytes is written to its own file, named by the block path followed by the
 * 0-based block index.
 */
public final class BlockOutputStream extends OutputStream
{
    // stream of the current block, null until the first block is opened
    private OutputStream os = null;

    // long to allow several blocks
    private long pos = 0;

    // -1 if no block opened yet, >= 0 index of current block
    private long block = -1;

    private final FileSystem fs;
    private final String blockPath;
    private final long blockSize;
    private final boolean append;

    /**
     * Create a blockwise output stream for writing blockfiles with current
     * pos keeping track of current written bytes and initial block.
     */
    public BlockOutputStream(final FileSystem fs,
                             final String blockPath,
                             final long blockSize,
                             final boolean append) throws IOException
    {
        super();
        this.fs = fs;
        this.blockPath = blockPath;
        this.blockSize = blockSize;
        this.append = append;

        // On append, writing resumes at the existing total size, so the first write goes into the
        // last partially filled block.
        if (this.append)
            this.pos = fs.size(blockPath);
        else
            this.pos = 0;

        // Opens the starting block eagerly, so a stream for an empty file still creates block file
        // 0.
        openBlock();
    }

    /**
     * Create a blockwise output stream for writing blockfiles with current
     * pos keeping track of current written bytes and initial block.
     */
    public BlockOutputStream(final FileSystem fs,
                             final String blockPath,
                             final long blockSize)
            throws IOException
    {
        this(fs, blockPath, blockSize, false);
    }

    @Override
    public final void write(final byte b[]) throws IOException
    {
        this.write(b, 0, b.length);
    }

    @Override
    public final void write(final byte b[],
                            int off,
                            int len) throws IOException
    {
        // Bytes that still fit into the current block; e.g. blockSize 100, pos 250 gives 50.
        int toBlockEnd = (int) (blockSize - (pos % blockSize));

        // process block wise
        while (toBlockEnd < len)
        {
            writeToBlock(b, off, toBlockEnd);
            off += toBlockEnd;
            len -= toBlockEnd;
            toBlockEnd = (int) (blockSize - (pos % blockSize));
        }

        // now we can write the rest of intended len
        writeToBlock(b, off, len);
    }

    private void writeToBlock(final byte[] cbuf,
                              final int off,
                              final int len) throws IOException
    {
        openBlock();
        os.write(cbuf, off, len);
        pos += len;
    }

    @Override
    public final void write(final int c) throws IOException
    {
        openBlock();
        os.write(c);
        pos++;
    }
    
    /**
     * Opens the stream for writing of data starting at the current pos if it is
     * not already opened for that block.
     */
    private void openBlock() throws IOException
    {
        // pos was advanced by the previous write, so a block boundary reached here opens the next
        // file.
        final long nblock = pos / blockSize;

        if (nblock != block)
        {
            if (this.os != null)
                os.close();

            final String block = blockPath + nblock;

            // In append mode every block opened, including later new ones, is opened for
            // appending.
            if (this.append)
                this.os = fs.append(block);
            else
                this.os = fs.create(block);

            this.block = nblock;
        }
    }

    @Override
    public final void close() throws IOException
    {
        if (os != null)
        {
            os.close();
        }
    }
}

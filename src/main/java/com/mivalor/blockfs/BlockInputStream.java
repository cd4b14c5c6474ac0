package com.mivalor.blockfs;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream implementation that reads from a block-split file.
 */
final class BlockInputStream extends InputStream
{
    // stream of the current block, null until the first block is opened
    private InputStream os = null;

    // long to allow several blocks
    private long pos = 0;

    // -1 if no block opened yet, >= 0 index of current block
    private long block = -1;

    private final FileSystem fs;
    private final String blockPath;
    private final long blockSize;

    public BlockInputStream(final FileSystem fs,
                            final String blockPath,
                            final long blockSize)
    {
        super();
        this.fs = fs;
        this.blockPath = blockPath;
        this.blockSize = blockSize;
    }

    @Override
    public final synchronized long skip(final long nr) throws IOException
    {
        // pos advances by the full request regardless of how many bytes the stream actually skips.
        pos += nr;

        long skipped;
        if (openBlock())
        {
            // Once a new block is opened, its stream starts at the block's beginning, so only the
            // offset inside the block is skipped; e.g. blockSize 100, pos 250 skips 50 in block 2.
            final long rd = pos % blockSize;
            skipped = nr - (rd - os.skip(rd));
        }
        else
            skipped = os.skip(nr); // fallback: use skipping rate of stream

        return skipped;
    }

    /**
     * Opens the stream for reading of data starting at the current pos if it is
     * not already opened for that block.
     * 
     * @return true if the stream for the block was opened with this call, false
     * if that block already was open or its block file does not exist.
     */
    private boolean openBlock() throws IOException, IllegalArgumentException
    {
        // Block index from the absolute position; e.g. pos 250 with blockSize 100 is block 2.
        final long nblock = (pos / blockSize);
        if (nblock != block)
        {
            final String blf = blockPath + nblock;

            // A missing block file leaves the previous stream open at its end and the block index
            // in place, so a file ending on a block boundary reads as end of stream.
            if (fs.exists(blf))
            {
                if (os != null)
                    os.close();
                os = fs.open(blf);
                block = nblock;
            }
            else
                return false;

            return true;
        }
        else
            return false;
    }

    @Override
    public final int read(byte b[]) throws IOException
    {
        return read(b, 0, b.length);
    }

    @Override
    public final int read(byte b[], int off, int len) throws IOException
    {
        // Bytes left in the current block; the cast assumes this fits in an int.
        int toBlockEnd = (int) (blockSize - (pos % blockSize));
        int total = 0;

        // process block wise
        while (toBlockEnd < len)
        {
            final int rd = readFromBlock(b, off, toBlockEnd);
            if (rd > 0)
                total += rd;
            // A short read ends the call, so the bytes returned stay contiguous in b.
            if (rd < toBlockEnd)
                return total > 0 ? total : rd;
            off += toBlockEnd;
            len -= toBlockEnd;
            toBlockEnd = (int) (blockSize - (pos % blockSize));
        }

        // now we can read the rest of intended len
        final int rd = readFromBlock(b, off, len);
        // -1 only when nothing at all was read; otherwise the bytes gathered so far are returned.
        if (rd == -1 && total == 0)
            return -1;
        else if (rd > 0)
            total += rd;

        return total;
    }

    private int readFromBlock(final byte cbuf[], final int off, final int len)
            throws IOException
    {
        openBlock();
        final int nread = os.read(cbuf, off, len);
        if (nread > 0)
            pos += nread;
        return nread;
    }

    @Override
    public final synchronized int read() throws IOException
    {
        openBlock();
        final int c = os.read();
        if (c == -1)
            return -1;
        else
            pos++;

        return c;
    }

    @Override
    public final void close() throws IOException
    {
        if (os != null)
            os.close();
    }
}

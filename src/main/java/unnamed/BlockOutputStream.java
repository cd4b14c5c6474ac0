package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A BlockOutputStream is an unbuffered output stream writing to a set of
 * block files, named by the base name followed by the block index.
 */

public final class BlockOutputStream extends OutputStream {
    private OutputStream current = null;
    private long position = 0;
    private long blockIndex = -1;
    private final FileStorage store;
    private final String baseName;
    private final long blockSize;
    private final boolean append;

    /**
     * Creates a BlockOutputStream writing blocks of the specified block size.
     *
     * @param storage
     *            storage system to use.
     * @param p_baseName
     *            base name to use for blocks.
     * @param p_blockSize
     *            The size of each block; should not exceed the
     *            <code>int</code> range.
     * @exception IOException
     * @see #BlockOutputStream(FileStorage, String, long, boolean)
     */

    public BlockOutputStream(FileStorage storage, String p_baseName, long p_blockSize)
    throws IOException {
        this(storage, p_baseName, p_blockSize, false);
    }

    /**
     * Creates a BlockOutputStream writing blocks of the specified block size.
     *
     * @param storage
     *            storage system to use.
     * @param p_baseName
     *            base name to use for blocks.
     * @param p_blockSize
     *            The size of each block; should not exceed the
     *            <code>int</code> range.
     * @param doAppend
     *            Whether to append to the existing blocks, opening them with
     *            openAppend.
     * @exception IOException
     */
    public BlockOutputStream(FileStorage storage, String p_baseName, long p_blockSize,
    boolean doAppend) throws IOException {
        store = storage;
        baseName = p_baseName;
        blockSize = p_blockSize;
        append = doAppend;

        // Do we have to append to an existing file?
        position = append ? storage.getSize(p_baseName) : 0;

        // Open first block
        openBlock();
    }

    private void openBlock() throws IOException {
        // Example: with block size 100 and position 250 writes go to block 2.
        long l = position / blockSize;
        if (l != blockIndex) {
            if (current != null) {
                current.close();
            }
            String name = baseName + l;
            // Every block opened by an appending stream is opened for append, not only the first.
            current = append ? store.openAppend(name) : store.openOutput(name);

            blockIndex = l;
        }
    }

    private void writeChunk(byte[] array, int start, int len) throws IOException {
        openBlock();
        current.write(array, start, len);
        position += len;
    }

    @Override
    public final void close() throws IOException {
        if (current != null) {
            current.close();
        }
    }

    @Override
    public final void write(int i) throws IOException {
        openBlock();
        current.write(i);
        position += 1;
    }

    @Override
    public final void write(byte[] array) throws IOException {
        write(array, 0, array.length);
    }

    @Override
    public final void write(byte[] array, int pos, int len) throws IOException {
        // Room left in the current block; the cast assumes the block size fits in an int.
        int l = (int) (blockSize - position % blockSize);
        // Writes whole blocks until the rest fits; a write of exactly the room left stays in this
        // block.
        while (l < len) {
            writeChunk(array, pos, l);
            pos += l;
            len -= l;
            l = (int) (blockSize - position % blockSize);

        }
        writeChunk(array, pos, len);
    }
}

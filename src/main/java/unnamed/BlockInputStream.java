package unnamed;

import java.io.IOException;
import java.io.InputStream;

final class BlockInputStream extends InputStream {
    private InputStream current = null;
    private long position = 0;
    private long blockIndex = -1;
    private final FileStorage store;
    private final String baseName;
    private final long blockSize;


    /**
     * Creates a BlockInputStream reading blocks of the specified block size.
     *
     * @param storage
     *            storage system used to open input streams.
     * @param p_baseName
     *            base name to use for blocks.
     * @param p_blockSize
     *            The size of each block; should not exceed the
     *            <code>int</code> range.
     */
    public BlockInputStream(FileStorage storage, String p_baseName, long p_blockSize) {
        store = storage;
        baseName = p_baseName;
        blockSize = p_blockSize;
    }

    /**
     * Reads up to <code>length</code> bytes from the current block into the
     * array, starting at <code>offset</code>.
     */
    private int readChunk(byte[] array, int offset, int length) throws IOException {
        openBlock();
        length = current.read(array, offset, length);
        if (length > 0) {
            position += length;
        }
        return length;
    }

    /**
     * Open a block if necessary.
     *
     * @return true if a block has been opened, false if the correct block is
     *         already open or does not exist.
     */
    private boolean openBlock() throws IOException, IllegalArgumentException {
        // Example: with block size 100, position 250 lies in block 2 at offset 50.
        long blockIdx = position / blockSize;
        if (blockIdx == blockIndex) {
            return false;
        }
        String name = baseName + blockIdx;
        // When the block is missing the old stream stays open at its end and blockIndex keeps its
        // old value, so a file ending on a block boundary reads as end of stream.
        if (!store.exists(name)) {
            return false;
        }
        if (current != null) {
            current.close();
        }
        current = store.openInput(name);
        blockIndex = blockIdx;
        return true;
    }

    @Override
    public void close() throws IOException {
        if (current != null) {
            current.close();
        }
    }

    @Override
    public synchronized final int read() throws IOException {
        openBlock();
        int i = current.read();
        if (i == -1) {
            return -1;
        } else {
            // Update position
            position++;
            return i;
        }
    }

    @Override
    public final int read(byte[] array) throws IOException {
        return read(array, 0, array.length);
    }

    @Override
    public final int read(byte[] array, int p_offset, int p_length) throws IOException {
        // Bytes left in the current block; the cast assumes the block size fits in an int.
        int l = (int) (blockSize - position % blockSize);

        int total = 0;
        while (l < p_length) {
            // Fills each block to its end before the loop moves on to the next block.
            int i = readChunk(array, p_offset, l);
            if (i > 0) {
                total += i;
            }
            // A short read ends the call, so the bytes returned stay contiguous in the array.
            if (i < l) {
                return total > 0 ? total : i;
            }
            p_offset += l;
            p_length -= l;
            l = (int) (blockSize - position % blockSize);
        }
        int i = readChunk(array, p_offset, p_length);
        // Returns -1 only when nothing at all was read, so a partial read still reports its byte
        // count.
        if (i == -1 && total == 0) {
            return -1;
        } else if (i > 0) {
            return total + i;
        }
        return total;
    }

    @Override
    public synchronized final long skip(long n) throws IOException {
        // Position moves first so openBlock picks the block of the target position.
        position += n;
        if (openBlock()) {
            // A freshly opened block starts at zero, so only the offset inside that block is
            // skipped.
            long pos = position % blockSize;
            return n - pos + current.skip(pos);
        } else {
            return current.skip(n);
        }
    }
}

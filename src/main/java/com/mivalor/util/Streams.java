package com.mivalor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Streams {
    public static final OutputStream NULL_STREAM = new NullOutputStream();

    private Streams() {
    }

    /**
     * Fills the given buffer with up to count bytes read from the stream.
     * 
     * <p>
     * The method will block until all the expected bytes have been read, the
     * end of the stream has been reached or an IOException occurs. The method
     * will block even if there is no data available on the stream.
     * 
     * @param stream the stream to read bytes from
     * @param buffer the buffer to fill with data
     * @param count the maximum number of bytes to read and put into the buffer.
     *
     * @return the number of bytes read, or -1 if no bytes were read
     *
     * @exception IOException if an I/O error occurs while reading from the
     *                             stream
     */
    public static int readFully(final InputStream stream, final byte[] buffer,
                                final int count) throws IOException {
        int total = 0;
        while (total < count) {
            // Reads repeatedly because a single read may return fewer bytes than asked for.
            final int offset = total == -1 ? 0 : total;
            final int read = stream.read(buffer, offset, count - total);
            if (read == -1) break;
            total += read;
        }
        // Zero bytes are reported as -1, so a count of 0 also gives -1.
        if (total > 0) return total;
        return -1;
    }
}

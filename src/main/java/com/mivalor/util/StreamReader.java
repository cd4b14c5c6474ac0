package com.mivalor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Returns the data from an input stream as characters.
 *
 */
public final class StreamReader extends  Reader{
    private final InputStream stream;

    public StreamReader(final InputStream stream) {
        this.stream = stream;
    }

    @Override
    public final void close() throws IOException {
        stream.close();
    }

    @Override
    public final int read() throws IOException {
        return stream.read();
    }

    @Override
    public final int read(char[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public final int read(final char[] buffer, final int offset, final int length)
    throws IOException {
       // Each byte becomes one char, the same as read().
       byte[] bytes = new byte[length];
       final int bytesRead = stream.read(bytes, 0, length);
       // Copies only the bytes actually read; on end of stream bytesRead is -1 and nothing is copied.
       for (int i = 0; i < bytesRead; i++) {
           buffer[offset + i] = (char) (bytes[i] & 0xFF);
       }
       return bytesRead;
    }
}

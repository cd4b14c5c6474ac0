/*
 * An output stream that accepts every byte and discards it.
 */
package com.mivalor.util;

import java.io.IOException;
import java.io.OutputStream;

final class NullOutputStream extends OutputStream {
    @Override
    public final void write(final int b) throws IOException {
    }
}

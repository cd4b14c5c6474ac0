package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Null I/O streams which ignore any actual I/O.
 */
public final class NullStreams {
    /**
     * A target stream for all writes that will be ignored and just lead to a
     * no-operation with no visible side effect.
     */
    public static final OutputStream nullStream = new OutputStream() {
        @Override
        public final void write(int b) throws IOException {
            // Ignore
        }
    };
}

package unnamed;

import java.io.InputStream;

public abstract class ResponseBase {
    public boolean ready = false;
    public final InputStream stream;

    /**
     * Called by child classes to initialize the underlying base class when
     * setting up a HTTP response. Sets the ready flag to <code>false</code>.
     *
     * @param p_input
     *            The server input stream.
     */
    protected ResponseBase(InputStream p_input) {
        stream = p_input;
        // Starts not ready; subclasses decide when to set it.
        ready = false;
    }
}

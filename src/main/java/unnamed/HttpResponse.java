package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public abstract class HttpResponse extends ResponseBase {
    /**
     * The headers that may not be set with {@link #request request}.
     */
    private static final String[] RESERVED_HEADERS = {
        "Expect", "Content-Type", "Content-Length", "Connection", "Transfer-Encoding" };

    public HttpResponse(InputStream p_input) {
        super(p_input);
    }

    /**
     * Executes a request.
     *
     * @param p_url
     *            The URL to request.
     * @param arguments
     *            URL-encoded request arguments, appended to the URL after a
     *            '?'. May be <code>null</code> or empty for no arguments.
     * @param headers
     *            Additional HTTP headers, or <code>null</code>. The reserved
     *            headers may not be set.
     * @exception IOException
     *                Thrown when there is a problem on the client, server or
     *                connection. A
     *                {@link ResponseCodeException ResponseCodeException} is
     *                thrown when the server answers with a status outside
     *                200 - 206.
     */
    public static HttpResponse request(Uri2 p_url, String arguments, Hashtable headers)
    throws ResponseCodeException, IOException {
        if (headers != null) {
            for (int i = 0; i < RESERVED_HEADERS.length; i++) {
                // The key lookup is exact, so a reserved name in different letter case is not
                // caught here.
                if (headers.containsKey(RESERVED_HEADERS[i])) {
                    throw new IllegalArgumentException("The " + RESERVED_HEADERS[i]
                    + " header may not be set.");
                }
            }
        }
        HttpResponse http = UrlConnectionResponse.open(p_url, arguments, headers);

        return http;
    }

    public abstract int getResponseCode() throws IOException;

    public abstract long getHeaderDate(String key, long defaultVal) throws IOException;

    public abstract String getHeader(String key) throws IOException;

    /**
     * Carries the HTTP status code so callers can tell a server answer apart from a transport
     * failure.
     */
    public static final class ResponseCodeException extends IOException {
        private final int code;

        public ResponseCodeException(int code, String reason) {
            super(reason);
            this.code = code;
        }

        public final int getCode() {
            return code;
        }
    }
}

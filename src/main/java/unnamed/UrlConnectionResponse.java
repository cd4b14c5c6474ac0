/*
 * Opens an HTTP or HTTPS connection for a Uri2 and sends the given headers. It keeps the
 * connection only when the status lies between 200 and 206, and then wraps the connection's input
 * stream in the response. For HTTPS on a Microsoft JVM it first installs the WinInet stream
 * handler factory, once per process, and allows user interaction. After open, the accessor methods
 * read the status and headers from the connection that has already answered.
 */
package unnamed;

import com.mivalor.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandlerFactory;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An HTTP response implemented using a {@link java.net.URL URL} and its
 * {@link java.net.URLConnection URLConnection}.
 */

public final class UrlConnectionResponse extends HttpResponse {

    /**
     * Set before the install attempt, so a failed install is not tried again.
     */
    private static boolean wininetInstalled;
    private final HttpURLConnection connection;

    private UrlConnectionResponse(HttpURLConnection p_connection, Uri2 p_url, InputStream p_input) {
        super(p_input);
        connection = p_connection;
    }

    public static HttpResponse open(Uri2 p_url, String arguments, Hashtable p_headers)
    throws IOException {

        String path = p_url.toString();
        boolean https = path.startsWith("https://");
        if (https) {
            installWininetHandler();
        }

        // Arguments are appended only when they are not empty, so no lone '?' is added for absent
        // arguments.
        if (!StringUtils.isEmpty(arguments)) {
            path += "?" + arguments;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();

        connection.setDoInput(true);
        connection.setUseCaches(true);

        if (https) {
            if (isMicrosoftJvm()) {
                connection.setAllowUserInteraction(true);
            }
        }
        // All client settings must be set before the connection is established
        if (p_headers != null) {
            // Keys and values are turned into strings with toString; HttpResponse.request has
            // already rejected the reserved headers.
            Enumeration e = p_headers.keys();
            while (e.hasMoreElements()) {
                String p_name = e.nextElement().toString();
                String p_value = p_headers.get(p_name).toString();
                connection.setRequestProperty(p_name, p_value);
            }
        }
        // Issue request and get status
        int code = connection.getResponseCode();
        // Any other status disconnects and throws ResponseCodeException with the code and the
        // server's reason text, so callers never get a response for it.
        if (code < 200 || code > 206) {
            String reason = connection.getResponseMessage();
            connection.disconnect();
            throw new ResponseCodeException(code, reason);
        }
        connection.getContentEncoding();
        InputStream input = connection.getInputStream();
        // Wrap the ready streams within a response

        return new UrlConnectionResponse(connection, p_url, input);
    }

    /**
     * Installs the WinInet stream handler factory, once, when running on a
     * Microsoft JVM.
     */
    private synchronized static void installWininetHandler() {
        if (!isMicrosoftJvm()) {
            return;
        }
        if (wininetInstalled) {
            return;
        }
        wininetInstalled = true;
        try {
            Class wininet = Class.forName("com.ms.net.wininet.WininetStreamHandlerFactory");
            if (wininet != null) {
                // URL.setURLStreamHandlerFactory may be called only once per JVM; a second call
                // throws an Error, which the catch below swallows just as it does a missing class.
                URL.setURLStreamHandlerFactory(
                (URLStreamHandlerFactory) wininet.newInstance());
            }
        } catch (Error e) {
        } catch (Exception e) {
        }
    }

    private static boolean isMicrosoftJvm() {
        return System.getProperty("java.vendor").indexOf("Microsoft") >= 0;
    }

    @Override
    public final synchronized int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public synchronized final long getHeaderDate(String p_field, long p_defailtValue) throws IOException {
        try {
            // A date header that is absent or cannot be parsed, or any exception thrown, yields
            // the given default.
            return connection.getHeaderFieldDate(p_field, p_defailtValue);
        } catch (Throwable e) {
            return p_defailtValue;
        }
    }

    @Override
    public final String getHeader(String p_field) throws IOException {
        // Returns null when the header is absent.
        return connection.getHeaderField(p_field);
    }
}

/*
 * Opens a byte source from a URL string. URLs starting with "http" get an HttpURLConnection, with
 * form data either appended as a query string or written as a POST body inside the constructor;
 * any other URL becomes a local File. getInputStream opens the stream lazily once, isHttp tells
 * which kind was chosen, and disconnect closes the stream and the connection. atan2 is an
 * unrelated static math helper.
 */
package com.mivalor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class StreamSource {
    private HttpURLConnection connection;
    private File file;
    private InputStream stream;

    private StreamSource() {
        stream = null;
    }

    public StreamSource(String url, String postData,
                    boolean shouldPostData,
                    boolean allowCache) throws IOException {
        super();
        stream = null;
        // The check ignores case and also matches https; anything else must be a URI the File
        // constructor accepts, such as a file: URI.
        if (!(url.toLowerCase().startsWith("http"))) {
            try {
                file = new File(new URI(url));
                connection = null;
                return;
            }
            catch (final URISyntaxException e) {
                throw new IOException ("Can't create URI");
            }
        }

        if (!shouldPostData) {
            if (postData != null && postData.length() > 0) {
                url = url + "?" + postData;
            }
        }

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (!allowCache) {
            c.setRequestProperty("Cache-Control", "no-cache");
        }
        if (shouldPostData) {
            if (postData != null && postData.length() > 0) {
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            // Method and doOutput must be set before getOutputStream, which commits the request;
            // the body is encoded with the platform default charset.
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            OutputStream ostr = c.getOutputStream();
            ostr.write(postData.getBytes());
            ostr.close();
        }
        connection = c;
        file = null;
    }

    // Fast approximation of Math.atan2
    public static double atan2(double y, double x) {
        // Maps the ratio (x-r)/(x+r) linearly onto an angle; e.g. x=1, y=1 gives r≈1 and angle
        // π/4. The 1e-10 keeps the denominator non-zero when x and y are both 0.
        if (x >= 0) {
            double r = (Math.abs(y) + 1e-10);
            double angle = Math.PI/4 - (x-r)/(x+r)*(Math.PI/4);
            return (y < 0) ? -angle : angle;
        }
        else {
            double r = (Math.abs(y) + 1e-10);
            double angle = 3*Math.PI/4 - (x+r)/(r-x)*(Math.PI/4);
            return (y < 0) ? -angle : angle;
        }
    }

   public final InputStream getInputStream() throws IOException {
       // Opened on the first call and the same stream returned afterwards, so disconnect can close
       // it.
       if(stream == null){
          stream = isHttp() ? connection.getInputStream() : new FileInputStream(file);
       }
       return stream;
   }

   public final int getResponseCode() throws IOException {
       if (isHttp()) {
           return connection.getResponseCode();
       }
       else {
           // 0 marks a file source, which has no HTTP status.
           return 0;
       }
   }

   public final boolean isHttp() {
       return connection != null;
   }

   public final long getHeaderDate(String headerName) throws IOException {
       if (isHttp()) {
           // Long.MAX_VALUE comes back when the header is missing or can't be parsed as a date.
           return connection.getHeaderFieldDate(headerName, Long.MAX_VALUE);
       }
       else {
           return 0L;
       }
   }

   public final void disconnect() throws IOException {
        // A stream that was never opened is not closed.
        if (stream != null) stream.close();
        if (connection != null) connection.disconnect();
    }
}

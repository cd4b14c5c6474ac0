/*
 * Turns a host string into a download URL and then opens an HTTP GET that can resume from a byte
 * offset. open runs resolve first and connect second, because connect reads the url and position
 * fields that resolve fills in. resolve sends a request and blocks on this object's monitor until
 * onEvent or onByteEvent wakes it with a URL or an error. The finished flag is shared by the
 * waiting thread and the callbacks, so only the first outcome counts. After a successful open,
 * read and the header getters work on the live connection until close.
 */
package se.pridatra.android.client.download;

import com.mivalor.maploader.http.Connection;
import com.mivalor.maploader.http.ServerError;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import se.pridatra.android.client.util.device.DeviceInfo;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.support.Services;
import se.pridatra.util.Util;

public final class HttpResumeConnection implements Connection, MessageListener {

    private String url;
    private HttpURLConnection connection;
    private InputStream input;
    private int responseCode;
    /**
     * Set once by the first of these: a bad host string, a null URL, an error callback, a timeout
     * or an interrupt. After that, callbacks are ignored.
     */
    private boolean finished;
    private String error;
    /**
     * Byte offset parsed from the text after '!'. Zero means the whole file is fetched.
     */
    private int position;

    public HttpResumeConnection() {
    }

    public void open(String host, int port) throws IOException, ServerError {
        resolve(host);
        connect(port);
    }

    /**
     * Example: "maps/42.bin!1024" gives p=4, c=7, id=42, bang=11 and position=1024, so a request
     * is sent for name "maps" with id 42. If position has no '!' part, it keeps its earlier value.
     */
    public void resolve(String host) throws IOException {
        // expected form: "<name>/<id>.<ext>!<position>"
        int p = host.indexOf("/");
        int id;
        if (p > 0) {
            int start = p + 1;
            int c = host.indexOf(".", start);
            if (c > 0) {
                id = 0;
                try {
                    id = Integer.parseInt(host.substring(start, c));
                } catch (NumberFormatException e) {
                }
                int bang = host.indexOf("!", c + 1);
                if (bang > 0) {
                    try {
                        position = Integer.parseInt(host.substring(bang + 1));
                        Services.logger.log("Position in getURL: " + position);
                    } catch (NumberFormatException e) {
                        Services.logger.log("NumberformatException: " + e.getMessage());
                        position = 0;
                    }
                }
            } else {
                id = 0;
            }
        } else {
            p = 0;
            id = 0;
        }
        Request req = null;
        // A request is sent only for a non-empty name and a positive id. Otherwise finished is
        // set, so the check below throws at once.
        if (p > 0 && id > 0) {
            req = Request.hybridDownload(0, host.substring(0, p), id, this);
        } else {
            finished = true;
        }
        long ms = System.currentTimeMillis();
        synchronized (this) {
            // The loop rechecks its condition after every wake, so a spurious wakeup does not end
            // the wait.
            while (url == null && !finished) {
                try {
                    wait(5000L);
                    // The deadline is tested only after each wake of up to 5 seconds. It therefore
                    // trips at the first wake past 20 seconds, which can be close to 25.
                    if (System.currentTimeMillis() - ms > 20000L) {
                        // timeout
                        req.cancel();
                        finished = true;
                        error = Util.getString(935);
                    }
                } catch (InterruptedException e) {
                    req.cancel();
                    finished = true;
                    error = Util.getString(936);
                    Thread.currentThread().interrupt(); // restore the flag
                }
            }
            // finished is still false only when a non-null URL arrived before any timeout or
            // error.
            if (finished) {
                throw new IOException(error != null ? error : Util.getString(888));
            }
        }
    }

    @Override
    public void onEvent(Request request, int address, Object payload) {
        synchronized (this) {
            if (!finished) {
                // A null payload means no URL was returned. It marks the wait finished, so resolve
                // throws the generic message.
                url = (String) payload;
                if (url == null) {
                    finished = true;
                }
                notify();
            }
        }
    }

    @Override
    public void onByteEvent(Request request, int address, byte code, Object payload) {
        synchronized (this) {
            // Only the first outcome is recorded. A late error after a URL or a timeout does not
            // overwrite it.
            if (!finished) {
                finished = true;
                error = Util.describeCode(code, payload);
                notify();
            }
        }
    }

    private void connect(int port) throws IOException {
        // Starting at -1 makes the finally block close everything if an exception comes before a
        // response code is known.
        responseCode = -1;
        try {
            try {
                Services.logger.log("URL from Server: " + url + " connection: " + port);
                connection = (HttpURLConnection) new URL(url).openConnection();

            } catch (IOException e) {
                if (DeviceInfo.sdkAtLeast9) {
                    throw new IOException(Util.getString(888), e);
                } else {
                    throw new IOException(Util.getString(888));
                }
            } catch (Exception e) {
                Services.logger.log("Exception:" + e.getMessage());
                throw new IOException(Util.getString(888));
            }
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("User-Agent", "ExampleSoft Navigator");
            if (position > 0) {
                connection.setRequestProperty("Range", "bytes=" + position + "-");
            }
            responseCode = connection.getResponseCode();
            // A 206 is accepted only when a Range was requested. A partial reply to a full request
            // is treated as a server error.
            if ((responseCode == 200) || (position > 0 && responseCode == 206)) {
                try {
                    input = connection.getInputStream();
                } catch (IOException e) {
                    throw new IOException(Util.getString(888));
                }
            } else {
                Services.logger.log("HTTP connect error: " + responseCode + " current: " + port);
                throw new ServerError(url, responseCode, Util.getString(888));
            }
        } finally {
            // Closes on every failure path, including ServerError. On success the stream stays
            // open for read.
            if ((responseCode != 200 && responseCode != 206) || input == null) {
                close();
            }
        }
    }

    @Override
    public int read(byte[] bytes) throws IOException {
        try {
            return input.read(bytes, 0, bytes.length);
        } catch (IOException e) {
            if (DeviceInfo.sdkAtLeast9) {
                throw new IOException(Util.getString(936), e);
            } else {
                throw new IOException(Util.getString(936));
            }
        }
    }

    @Override
    public void close() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            }
            input = null;
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        responseCode = -1;
    }

    @Override
    public String getHeaderField(String key) {
        if (connection != null) {
            return connection.getHeaderField(key);
        } else {
            return null;
        }
    }

    @Override
    public long getHeaderFieldDate(String name, long localeTime) {
        if (connection != null) {
            return connection.getHeaderFieldDate(name, localeTime);
        } else {
            return localeTime;
        }
    }

    @Override
    public int getResponseCode() throws IOException {
        return responseCode;
    }
}

package com.mivalor.io.resource;

import android.app.Application;
import com.mivalor.util.ResourceUrl;
import com.mivalor.util.StreamSource;
import java.io.IOException;
import java.io.InputStream;

/**
 * An open stream on the data a ResourceUrl names, together with that URL.
 * <p>
 * File and http(s) URLs are opened through StreamSource; resource URLs are read from the class
 * path, and a path under /assets/ that the class path does not hold is read from the
 * application's assets.
 */
public final class ResourceStream {
    private static final String ASSETS = "/assets/";

    public final InputStream stream;
    public final ResourceUrl location;

    private ResourceStream(final InputStream stream, final ResourceUrl location) {
        this.stream = stream;
        this.location = location;
    }

    /**
     * Opens the data of url; the caller closes the stream.
     *
     * @exception IOException if the data cannot be opened, or an http answer is not 200 OK
     */
    public static ResourceStream fetch(final ResourceUrl url) throws IOException {
        if (url.isResource()) {
            return new ResourceStream(openResource(url.getPath()), url);
        }
        final StreamSource src = new StreamSource(url.toString(), null, false, true);
        final InputStream in = src.getInputStream();
        if (src.isHttp() && src.getResponseCode() != 200) {
            final int rc = src.getResponseCode();
            src.disconnect();
            throw new IOException("HTTP response code: " + rc + " for " + url);
        }
        return new ResourceStream(in, url);
    }

    private static InputStream openResource(final String path) throws IOException {
        InputStream in = ResourceStream.class.getResourceAsStream(path);
        if (in == null && path.startsWith(ASSETS)) {
            final Application app = currentApplication();
            if (app != null) {
                in = app.getAssets().open(path.substring(ASSETS.length()));
            }
        }
        if (in == null) {
            throw new IOException("resource not found: " + path);
        }
        return in;
    }

    // The running application, or null when there is none.
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}

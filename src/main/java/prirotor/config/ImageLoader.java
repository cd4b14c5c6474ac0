/*
 * Keeps up to ten small decoded images in memory, keyed by path, in a single shared instance. load
 * answers at once from that cache; otherwise it queues a fetch with DataLoader and hands it a
 * DecodeCallback, which decodes the returned bytes, stores the image if it is small enough and
 * then notifies the caller. Slots are kept packed from index 0 in insertion order, so eviction
 * drops the oldest entry.
 */
package prirotor.config;

import com.mivalor.debug.Logger;
import prirotor.map.draw.ImageBuffer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Loads images from Resources or the network
 */
public final class ImageLoader {

    private static final Logger LOG = Logger.get("prirotor.misc.ImageLoader");

    /**
     * Passed as the event of every notification sent to callers.
     */
    public static final Object PLACEHOLDER = DataLoader.imageEvent;

    private static ImageLoader instance = null;

    /**
     * Sets the size of the shared instance; its area limit is 2500 pixels, for example 50 by 50.
     */
    private static int CACHE_SIZE = 10;
    private static int DEFAULT_MAX_AREA = 50 * 50;
    /**
     * Parallel to keys, so images[i] is the image stored under keys[i]; used slots are always at
     * the front and a null key marks the first free one.
     */
    private final ImageBuffer[] images;
    private final String[] keys;
    private final int maxArea;

    private ImageLoader(int cacheSize, int maxArea) {
        images = new ImageBuffer[cacheSize];
        keys = new String[cacheSize];
        this.maxArea = maxArea;
    }

    /**
     * Get the global image cache
     */
    public synchronized static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader(CACHE_SIZE, DEFAULT_MAX_AREA);
        }

        return instance;
    }

    /**
     * Load an image from a path or resource, using path as key
     * so set to null for non-cacheable images (dynamic)
     */
    public final void load(String key, String path, byte cache, LoadListener notify, Object data) {
        // A cache hit calls notify on the calling thread before load returns.
        ImageBuffer casa = findCached(path);
        if (casa != null) {
            // immediate
            notify.onLoaded(
                    PLACEHOLDER,
                    data,
                    key,
                    casa);
            return;
        }
        // request from data loader and convert.
        DecodeCallback cb = new DecodeCallback(data, path, notify, key);
        // key goes to DataLoader as the location to fetch and path as its cache key; the same
        // object serves as both callback and context.
        DataLoader.getInstance().loadImage(key, null, false, path, cache, cb, cb);
    }

    /**
     * Uses a linear search in which a null path or an unused slot never matches.
     */
    private short indexOf(String path) {
        if (path != null) {
            for (short i = 0; i < keys.length; ++i) {
                if (path.equals(keys[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    private synchronized ImageBuffer findCached(String path) {
        try {
            short i = indexOf(path);
            if (i < 0) {
                return null;
            }
            return images[i];
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            LOG.warning("Image/image id cache out of synch");
            return null;
        }
    }

    /**
     * Adds img under path. An image of 40 by 60 (2400) is kept, while one of 60 by 50 (3000) is
     * not. A path already present is removed first, so the new entry moves to the end; when all
     * ten slots are full, slot 0, the oldest, is dropped and the last slot is used.
     */
    private void store(String path, ImageBuffer img) {
        synchronized (this) {
            // only small images are cached
            if (img.getWidth() * img.getHeight() > maxArea) {
                return;
            }

            short i = indexOf(path);
            if (i >= 0) {
                // override it
                evict(i);
            }
            /* look for free entry */
            for (i = 0; i < keys.length; ++i) {
                if (keys[i] == null) {
                    break;
                }
            }
            if (i == keys.length) {
                // no free entry, drop the oldest one
                evict((short) 0);
                i = (short) (images.length - 1);
            }

            // now store it
            images[i] = img;
            keys[i] = path;
        }
    }

    /**
     * Removes slot i by shifting every later entry down one place, which keeps the order and
     * leaves the last slot empty.
     */
    private void evict(short i) {
        synchronized (this) {
            while (i < (images.length - 1)) {
                images[i] = images[i + 1];
                keys[i] = keys[i + 1];
                ++i;
            }
            keys[images.length - 1] = null;
            images[images.length - 1] = null;
        }
    }

    /**
     * Adapts DataLoader's result to the caller's listener, carrying the caller's data, path and
     * key.
     */
    final class DecodeCallback implements LoadListener {

        private LoadListener callback;
        private Object request;
        private String url;
        private ImageLoader owner = ImageLoader.this;
        private String id;

        DecodeCallback(Object userdata, String url, LoadListener listener, String id) {
            this.callback = listener;
            this.request = userdata;
            this.url = url;
            this.id = id;
        }

        @Override
        public final void onLoaded(Object event, Object arg1, Object arg2, Object arg3) {
            try {
                // NOTE: due to concurrent loading of same resource, it might
                // have been loaded by now
                ImageBuffer result = owner.findCached(url);

                // The bytes are decoded only if no other request for the same path has already
                // filled the cache.
                if (result == null) {
                    InputStream is = new ByteArrayInputStream((byte[]) arg3);
                    result = ImageBuffer.decode(is);
                    is.close();
                    // This is NULL when we're not initialized
                    if (instance != null) {
                        owner.store(url, result);
                    }
                }
                callback.onLoaded(
                        ImageLoader.PLACEHOLDER,
                        request,
                        arg2,
                        result);
            } catch (Throwable ex) {
                ex.printStackTrace();
                // Any failure, such as a payload that is not bytes or a decode error, is reported
                // through onFailed with the key instead of being thrown.
                callback.onFailed(ImageLoader.PLACEHOLDER,
                        request, id, ex.getMessage());
            }
        }

        /**
         * Forwards a load failure with the caller's data and key.
         */
        @Override
        public final void onFailed(Object event, Object arg1, Object arg2, String error) {
            callback.onFailed(
                    ImageLoader.PLACEHOLDER,
                    request,
                    id,
                    error);
        }
    }
}

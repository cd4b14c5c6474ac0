/*
 * Holds one shared, lazily created loader implementation and declares the operations for loading
 * images and data, which report results to a LoadListener together with a caller-supplied cookie.
 * getInstance builds the instance on first use with a pool size of 2 and no cache. release shuts
 * it down and clears it, so the next getInstance builds a fresh one. The event constants tell a
 * listener which kind of result or progress notice it has received.
 */
package prirotor.config;

import prirotor.e.jobs.Job;
import prirotor.listener.Handler2;

public abstract class DataLoader {

    public static final Object defaultEvent = Job.DATA_EVENT;
    public static final Object imageEvent = "DataLoader.IMAGE_EVENT";
    public static final Object dataEvent = Job.STREAM_EVENT;
    public static final Object progressEvent = "DataLoader.PROGRESS_EVENT";
    public static final Object progressDoneEvent = "DataLoader.PROGRESS_DONE_EVENT";
    private static int poolSize = 2;
    private static Handler2 cache = null;
    private static DataLoaderImpl instance = null;

    public static void createInstance() {
        // Does nothing when an instance already exists; getInstance calls it while holding the
        // class lock.
        if (instance != null) return;
        instance = new DataLoaderImpl(poolSize, cache);
    }

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    DataLoader() {
    }

    public static synchronized DataLoader getInstance() {
        if (instance == null) createInstance();
        return instance;
    }

    /**
     * onlyCancelActiveJobs is passed through to shutdown; afterwards isActive reports false until
     * an instance is created again.
     */
    public static synchronized void release(final boolean onlyCancelActiveJobs) {
        if (instance == null) return;
        instance.shutdown(onlyCancelActiveJobs);
        instance = null;
    }

    public static boolean isActive() {
        synchronized (DataLoader.class) {
            return instance != null;
        }
    }

    public abstract void loadImage(String id, String path, boolean useCache, String imageInfo, byte select, LoadListener handler, Object cookie);

    public abstract void loadImageWithCache(String id, String path, boolean useCache, String imageInfo, byte select, LoadListener handler, Object cookie, Handler2 cache, boolean force);

    public abstract void loadData(String id, String url, boolean block, LoadListener loadListener, Object cookie);

    public abstract void loadDataWithCache(String id, String requestedFile, boolean useCache, LoadListener handler, Object cookie, Handler2 cache, String hash, boolean force);

    public abstract void reloadData(String id, String filePath, boolean bypassCache, LoadListener handler, Object cookie);

    public abstract Handler2 getCache();
}

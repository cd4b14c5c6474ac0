package prirotor.config;

import com.mivalor.util.ResourceUrl;
import com.mivalor.util.StreamSource;
import com.mivalor.debug.Logger;
import prirotor.e.jobs.FifoJobQueue;
import prirotor.e.jobs.Job;
import prirotor.listener.Handler2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

final class DataLoaderImpl extends DataLoader {

    private static final Logger LOG =
            Logger.get("prirotor.misc.DataLoaderImpl");

    // jobs currently being loaded, keyed by full path
    private final Hashtable inFlight = new Hashtable();

    private LoadListener progressListener;
    private int totalBytes = 0;
    private int bytesReported = 0;

    private final FifoJobQueue queue = new FifoJobQueue();
    private final Thread[] workers;
    private final Handler2 cache2;

    /**
     * Creates a DataLoader object with the given number of loader threads.
     * If no cache is given, a default one is created.
     */
    DataLoaderImpl(int numberOfLoaders,
            Handler2 cache2) {
        // Workers start in the constructor, before cache2 is assigned below, so they must not read
        // cache2 directly.
        workers = new Thread[numberOfLoaders];
        for (int i = 0; i < numberOfLoaders; ++i) {
            workers[i] = new Thread(new Runnable() {

                @Override
                public final void run() {
                    DataLoaderImpl loader = DataLoaderImpl.this;

                    // The outer loop restarts the job loop after any escaped Throwable, so a
                    // worker ends only when the queue returns null.
                    do {
                        try {
                            for (;;) {
                                // loop until we find a job to load from
                                // either a cache or a network/filesystem source.

                                // Take an uncompleted job, either cached or not
                                Job job = loader.takeNextRequest();

                                if (job == null) {
                                    // Queue is closing, let the thread exit
                                    return;
                                }

                                // Cacheable jobs try their own cache first. A hit delivers with no
                                // network access and no store.
                                if (job.cacheable) {
                                    // try to load from cache (store)
                                    loader.reportStart(); // let UI update
                                    byte[] data = job.cache.loadBytes(job.cacheKey);

                                    if (data != null) {
                                        // Delivered and removed under the lock, as a loaded job
                                        // is, so no duplicate is linked to it in between.
                                        synchronized (loader) {
                                            job.deliver(data, false);
                                            // Zero byte counts are reported, so cache hits do not
                                            // add to the totals.
                                            loader.reportProgress(job, 0, 0);
                                        }
                                        // A miss falls through to the normal load below.
                                        break; // ok, go read next job
                                    }
                                }

                                // Not cached, load it from its source.
                                ByteArrayOutputStream baos = null;
                                StreamSource src = null;
                                try {
                                    loader.reportStart(); // let UI update

                                    baos = new ByteArrayOutputStream(4000);

                                    ResourceUrl fsrc = ResourceUrl.parse(job.path);
                                    InputStream source;
                                    // Resource URLs are read from the classpath. Everything else
                                    // goes through StreamSource and its HTTP checks.
                                    if (fsrc.isResource()) {
                                        source = loader.getClass().getResourceAsStream(
                                                fsrc.getPath());
                                        if (source == null) {
                                            throw new IOException(
                                                    "resource not found: "
                                                    + fsrc.getPath());
                                        }
                                        copyStream(source, baos);
                                    } else {
                                        // Open source and get the length
                                        Object[] pair = openConnection(job, fsrc);
                                        // tupple of StreamSource and InputStream
                                        src = (StreamSource) pair[0];
                                        source = (InputStream) pair[1];

                                        try {
                                            copyStream(source, baos);
                                        } finally {
                                            // data or no data, close connection
                                            try {
                                                // Disconnect runs even if copying fails. An error
                                                // from disconnect is ignored so it cannot hide the
                                                // copy result.
                                                src.disconnect();
                                            } catch (IOException ioe) { // GIVE UP
                                            }
                                        }
                                        // data should be available
                                    }


                                    byte[] data = baos.toByteArray();
                                    baos.close();
                                    // write to cache.
                                    loader.completeWithBytes(job, data);
                                    // go read next job
                                    break;
                                } catch (SecurityException e) {
                                    LOG.warning(
                                            "Security exception in data loader, err:"
                                            + e);
                                    // Failures deliver a message text instead of throwing, so
                                    // callbacks always hear back and the inFlight entry is
                                    // removed.
                                    loader.completeWithText(job,
                                            "Communication failure due to"
                                            + " security restrictions");
                                } catch (IOException ioe) {
                                    LOG.warning("Failed to load '" + job.path + "' ("
                                            + ioe + ')');
                                    loader.completeWithText(job, ioe.getMessage());
                                } catch (Throwable ioe) {
                                    LOG.error("Failed to load '" + job.path + "' ("
                                            + ioe + ')');
                                    loader.completeWithText(job, ioe.getMessage());
                                }
                            } // End of for
                        } catch (Throwable t) {
                            // keep the thread alive on unexpected failures
                            loader.reportProgress(null, 0, 0);
                            LOG.error("DataLoader thread", t);
                        }
                    } while (true);
                } // end of run()
                    }, "DataLoaderThread " + i);

                    workers[i].start();
                }
        // A null cache gets a default one. If initialisation fails, it is replaced with a new
        // Handler2.
        this.cache2 = initCache(cache2);
            }

    private static Handler2 initCache(Handler2 cache2) {

        if (cache2 == null) {
            cache2 = new Handler2();
        }

        // initialize the cache
        try {
            // Initialisation failure is logged and swallowed, so construction never fails because
            // of the cache.
            cache2.onStop();
        } catch (Exception e) {
            LOG.error("Failed to initialize cache. Cache disabled.", e);
            e.printStackTrace();
            cache2 = new Handler2();
        }
        return cache2;
    }

    /**
     * Shut down the loader and its dedicated threads
     */
    final void shutdown(boolean wait) {
        // no more input
        queue.close();

        // wait for them to finish (if they can complete)
        if (wait) {
            // Joining works only because the queue is closed, so take returns null and each worker
            // leaves run.
            for (int i = 0; i < workers.length; ++i) {
                try {
                    workers[i].join();
                    workers[i] = null;
                } catch (InterruptedException e) {
                }
            }
        }
        // Runs whether or not the workers were awaited, so it can overlap with jobs still running.
        cache2.onStart();
    }

    /**
     * Load some data. This invocation should try to
     * load from network/filesystem and present as
     * DATA object. These may then externally be converted
     * to useful objects (i.e image)
     *
     * @param path A path to either a file:// or http:// path
     * @param query A postfix query part, "" for none
     * @param binary True if the content type is binary data
     * @param callback The asynchronous callnack
     * @param context May be some object. Returned in the callback.
     */
    @Override
    public final void loadData(String path, String query, boolean binary,
            LoadListener callback, Object context) {
        loadDataWithCache(path, query, binary, callback, context,null,null,true);
    }

    @Override
    public final void loadDataWithCache(String path, String query,
                                        boolean binary, LoadListener callback,
                                        Object context,
                                        Handler2 cache, String key, boolean active ) {
        Job j = new Job(cache != null? cache : cache2, path, query, context, binary, callback);
        // Caching here needs both an explicit cache and a key. The default cache alone never makes
        // a data job cacheable.
        j.cacheable = (key != null && cache != null);
        j.cacheKey = key;
        j.stream = true;
        j.active = active;
        queue.add(j);
    }

    /**
     * Load an image location. The image is looked up in the cache as cacheKey
     * if the cacheType is cachable, and downloaded if not.
     * @param path A path to a valid image type
     * @param query A path query part, "" for none
     * @param binary True if the content type is binary data
     * @param cacheKey The key under which the data is cached
     * @param cacheType May be NEVER or one of the global cache types.
     * @param callback A listener that will be triggered with the returned data
     * @param context Some client-defined context. This will be fed into the
     * callback interface.
     */
    @Override
    public final void loadImage(String path, String query, boolean binary,
            String cacheKey, byte cacheType,
            LoadListener callback, Object context) {
        requestLoadTypedCached(path, query, binary, cacheKey, cacheType, callback, context, null);
    }

    public final void requestLoadTypedCached(String path,
            String query, boolean binary, String cacheKey, byte cacheType,
            LoadListener callback, Object context, Handler2 cache) {
        loadImageWithCache(path, query, binary, cacheKey, cacheType, callback, context, cache, true);
    }

    @Override
    public final void loadImageWithCache(String path,
            String query, boolean binary, String cacheKey, byte cacheType,
            LoadListener callback, Object context, Handler2 cache,
            boolean active) {

        Job j = new Job(cache != null ? cache : cache2, path, query, context, binary,
                callback);

        j.cacheType = cacheType;
        j.cacheKey = cacheKey;
        j.active = active;
        // cache type 4 means never cache
        j.cacheable = (cacheType != 4);

        queue.add(j);
    }

    /**
     * Load, but circumvent the cache, forcing a network fetch.
     */
    @Override
    public final void reloadData(String path,
            String query, boolean binary, LoadListener callback, Object context) {
        // Passing cache type 4 makes the job not cacheable, so the cache lookup is skipped.
        loadImage(path, query, binary, null, (byte) 4, callback, context);
    }

    @Override
    public final Handler2 getCache() {
        return cache2;
    }

    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    ///
    /// 			The loader thread(s)
    ///
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    private Job takeNextRequest() {
        // Loops past duplicate paths, so a caller gets only a job that it alone must load.
        for (;;) {
            // Fetch a working entry from the job queue.
            Job j = queue.take();
            if (j == null) {
                return null; // closed
            }

            synchronized (this) {
                // Check if already being loaded. If so,
                // hook this job up to that one.
                Job original = (Job) this.inFlight.get(j.getFullPath());
                if (original != null) {
                    original.link(j);
                    // leave it to that one thread to deliver for us. Continue
                } else {
                    this.inFlight.put(j.getFullPath(), j);
                    return j;
                }
            }
        }
    }

    /**
     * Open a connection based on a Job request, scanning as much of the
     * headers as practicable.
     * @return The first object in the Object[2] return value is the
     * StreamSource itself, the second the InputStream of the request
     *
     * HTTP responses other than 200 OK are translated to IOExceptions
     */
    private static Object[] openConnection(Job j, ResourceUrl source) 
        throws IOException 
    {
        StreamSource src = new StreamSource( source.toString(), j.query, j.binary, j.active );
        InputStream is;
        try {
            is = src.getInputStream();
        } catch (IOException ioe) {
            // disconnect, wait a while and retry once
            LOG.warning("OpenInputStream failed, retrying. Error: " + ioe);
            src.disconnect();
            // Single retry after a 3-second pause. The retry uses j.path, while the first try used
            // the parsed URL string.
            System.gc();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ie) {
            }
            src = new StreamSource(j.path, j.query, j.binary, j.active);
            is = src.getInputStream();
        }
       

        // check response code
        if (src.isHttp()) {
            int rc = src.getResponseCode();
            if (rc != 200) {
                src.disconnect();
                throw new IOException("HTTP response code: " + rc);
            }

            // simple method to discourage storing in cache
            long exp = src.getHeaderDate("Expires");
            // A missing Expires header, or one less than an hour (3600000 ms) away, marks the job
            // cacheType 4, so a response expiring 30 minutes out is not stored.
            if (exp == 0 || exp < (System.currentTimeMillis() + 3600000L)) {
                // don't save if expires less than 60min from now
                j.cacheType = 4;
            }
        }

        return new Object[]{src, is};
    }

    /**
     * Copies from InputStream to ByteArrayOutputStream and closes the input
     */
    private static void copyStream(InputStream is, ByteArrayOutputStream baos)
            throws IOException {
        byte[] buf = allocateBuffer();
        try {
            while (true) {
                // Copying stops only at end of stream (-1). A read of zero bytes is written as
                // nothing and the loop goes on.
                int d = is.read(buf);
                if (d < 0) {
                    break;
                }
                baos.write(buf, 0, d);
            }
        } finally {
            // data or no data, close connection
            try {
                is.close();
            } catch (IOException ioe) { /* we failed to close, cant do any
            more */ }
        }

    }

    private static byte[] allocateBuffer() {
        // start with a large buffer and halve it while memory is short
        int size = 0x8000;
        while (size > 0x400) {
            try {
                return new byte[size];
            } catch (OutOfMemoryError err) {
                size /= 2;
                // try smaller buffer
            }
        }
        return new byte[size];
    }

    private synchronized void completeWithBytes(Job j, byte[] data) {
        int store = j.deliver(
                data, //data
                !queue.isClosed());
        // if not closing, try to store file
        reportProgress(j, store, j.path.length() + (j.query != null ? j.query.length() : 0));
    }

    private synchronized void completeWithText(Job j, String data) {
        j.deliverText(data);
        reportProgress(j, 0, 0);
    }

    private synchronized void reportProgress(Job original, int pathLoaded, int pathOne) {
        if (original != null) {
            // remove only the original, let queue report for others
            inFlight.remove(original.getFullPath());
        }
        // Both counters grow by the same amount. Only bytesReported is reset when everything is
        // done, so totalBytes keeps growing across batches.
        totalBytes += pathLoaded + pathOne;
        bytesReported += pathLoaded + pathOne;
        if (progressListener == null) {
            return;
        }

        // The done event fires only when nothing is queued and nothing is in flight.
        if (queue.isEmpty() && inFlight.size() == 0) {
            progressListener.onLoaded(progressDoneEvent, null, null,
                    new int[]{totalBytes, bytesReported});
            bytesReported = 0;
            return;
        }
        progressListener.onLoaded(progressEvent, null, null,
                new int[]{totalBytes, bytesReported});
    }

    private void reportStart() {
        // Read once into a local, since this runs unsynchronised alongside reportProgress.
        LoadListener pl = progressListener;
        if (pl == null) {
            return;
        }
        pl.onLoaded(progressEvent, Thread.currentThread(), null,
                new int[]{totalBytes, bytesReported});
    }
}

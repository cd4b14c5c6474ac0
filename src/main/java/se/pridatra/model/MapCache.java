/*
 * Keeps serialized map tiles as files under tileCache/ through one shared instance built at class
 * load. storeTile serializes a tile plus the current map key into pendingTiles, and a single
 * background writer thread drains that table to disk while adding to the size and count totals in
 * the shared settings object. hasTile answers from an in-memory key set, which is rebuilt on a
 * background thread after start-up, clearing and trimming. clearTiles and trimCache each run on
 * their own thread under storageLock, and clearTiles also turns writes off until it ends.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

import se.pridatra.core.AppCore;
import se.pridatra.core.Settings;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.request.MessageListener;
import se.pridatra.support.Services;

public class MapCache {

    /**
     * Starts at 10,485,760 bytes; the constructor multiplies it by ten, so the cap in effect is
     * 104,857,600 bytes.
     */
    private static long MAX_CACHE_SIZE = 10 * 1024 * 1024;
    /**
     * Set by trimCache; until the first trim sets it, it is zero, so any positive stored total
     * makes persistPendingTiles request a trim.
     */
    private static long CACHE_LIMIT;

    /**
     * Shared settings object: lastDownloadTime holds the byte total of stored tiles, downloadCount
     * the file count and cacheTimestamp the base for the age cut-off; initStorage reads it from
     * AppCore again.
     */
    private static Settings cacheStats = AppCore.getInstance().locationSettings;

    private static MapCache instance = new MapCache();
    private static Object storageLock = new Object();
    /**
     * Set while a clear or trim holds storageLock; trimCache reads it without the lock to skip
     * starting a second pass.
     */
    private static boolean clearing = false;

    private static Object persistLock = new Object();
    /**
     * Guarded by persistLock; true while a writer thread drains pendingTiles, so at most one such
     * thread runs at a time.
     */
    private static boolean persisting = false;

    private static Object tileWriteLock = new Object();
    /**
     * Set false by clearTiles while it deletes files; storeTile and the writer loop stop taking
     * tiles while it is false.
     */
    private static boolean cacheEnabled = true;

    private static Object tileLock = new Object();

    private String mapKey;
    private int pendingCount = 0;
    /**
     * Tile key to serialized bytes waiting to be written; a second store for the same key replaces
     * bytes not yet written.
     */
    private Hashtable pendingTiles = new Hashtable();
    /**
     * Names of files under tileCache/; null until the first background load finishes and again
     * while trimCache deletes files.
     */
    private HashSet cachedTileKeys = null;

    /**
     * A storage failure is only logged, so the instance still exists, with a null key set.
     */
    private MapCache() {
        try {
            MAX_CACHE_SIZE *= 10;
            initStorage();
        } catch (IOException e) {
            Services.logger.error("Failed to create map cache", e);
        }
    }

    public static MapCache getInstance() {
        return instance;
    }

    public String getMapKey() {
        return mapKey;
    }

    public void setMapKey(String key) {
        mapKey = key;
    }

    /**
     * Throws when the file store is unavailable; otherwise makes sure the directory exists, then
     * starts the key load and a size check, both on background threads.
     */
    private void initStorage() throws IOException {
        if (!Services.fileStore.isAvailable()) {
            throw new IOException("No storage for cache");
        }

        cacheStats = AppCore.getInstance().locationSettings;
        if (!Services.fileStore.exists("tileCache/")) {
            Services.fileStore.createDirectory("tileCache/");
        }

        Services.fileStore.prepareDirectory("tileCache/");
        loadCachedKeys();
        trimCache();
    }

    private void loadCachedKeys() {
        // The new set is filled under storageLock and published with one reference assignment, so
        // readers see either the old set or the complete new one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (storageLock) {
                    HashSet tileKeys = new HashSet();
                    Enumeration e = Services.fileStore.listFiles("tileCache/");
                    while (e.hasMoreElements()) {
                        tileKeys.add(e.nextElement());
                    }

                    cachedTileKeys = tileKeys;
                }
            }
        }).start();
    }

    /**
     * Returns quietly when caching is off; serialization errors are logged, not thrown.
     */
    public void storeTile(int zoom, MapTile tile) {
        if (!cacheEnabled) {
            return;
        }

        synchronized (tileWriteLock) {
            // Checked again under tileWriteLock because clearTiles turns caching off while holding
            // this lock and then empties pendingTiles.
            if (!cacheEnabled) {
                return;
            }

            DataWriter writer = new DataWriter();
            try {
                tile.writeTo(writer);
                // The map key follows the tile record, and loadTile reads it back after the frame.
                writer.writeShortString(mapKey);
                writer.flush();
                writer.close();

                byte[] data = writer.toByteArray();
                String key = tileKey(zoom, tile.tileX, tile.tileY, tile.pixPerLon);
                pendingTiles.put(key, data);
                // Starts a writer only if none is running; otherwise the running writer picks this
                // entry up on a later pass.
                persistPendingTiles();
            } catch (Throwable e1) {
                Services.logger.error("Failed to write map tile", e1);
            }
        }
    }

    private void persistPendingTiles() {
        // The test and the set happen under one lock, so two callers cannot both start a writer.
        synchronized (persistLock) {
            if (persisting) {
                return;
            }

            persisting = true;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The outer loop repeats so entries added during an enumeration are still
                    // written before the thread exits; it stops early once clearTiles turns
                    // caching off.
                    while (cacheEnabled && pendingTiles.size() > 0) {
                        String key;
                        for (Enumeration e = pendingTiles.keys(); e.hasMoreElements();) {
                            key = (String) e.nextElement();
                            byte[] data = (byte[]) pendingTiles.remove(key);
                            Services.fileStore.writeFile("tileCache/" + key, data);
                            cachedTileKeys.add(key);
                            // Adds the written byte count to the stored total and stamps the first
                            // write time if none is recorded yet.
                            cacheStats.lastDownloadTime += data.length;
                            ++cacheStats.downloadCount;
                            if (cacheStats.cacheTimestamp == 0) {
                                cacheStats.cacheTimestamp = System.currentTimeMillis();
                            }
                        }
                    }
                } catch (Exception e1) {
                    Services.logger.error("persistNewTiles failed: ", e1);
                }

                // Reset even after a failure, so a later store can start a new writer.
                synchronized (persistLock) {
                    persisting = false;
                }
            }
        }).start();

        // Runs on the caller's thread right after the writer starts, so it may see the total
        // before or after the new bytes are added.
        if (cacheStats.lastDownloadTime > CACHE_LIMIT) {
            trimCache();
        }
    }

    private String tilePath(int zoom, int tileX, int tileY, float pixPerLon) {
        return "tileCache/" + tileKey(zoom, tileX, tileY, pixPerLon);
    }

    /**
     * pixPerLon is scaled by 100 and truncated, so scales differing only past the second decimal
     * share a key; zoom 12, pixPerLon 2.5, tileX 3 and tileY 7 give 12_250_3_7.
     */
    private String tileKey(int zoom, int tileX, int tileY, float pixPerLon) {
        return zoom + "_"
            + (int) (pixPerLon * 100) + "_"
            + tileX + "_"
            + tileY;
    }

    /**
     * Decodes the file with imageFactory.readFrame, then reads the trailing map key into mapKey,
     * replacing the value storeTile writes out. Any failure while reading or decoding deletes the
     * file and its key and returns null, so the same entry is not read again.
     */
    public MapTile loadTile(int zoom, int tileX, int tileY, float pixPerLon) {
        String path = tilePath(zoom, tileX, tileY, pixPerLon);
        try {
            byte[] buffer = Services.fileStore.readFile(path);
            DataReader reader = new DataReader(buffer, false);
            MapTile tile = Services.imageFactory.readFrame(reader);
            try {
                // A missing or unreadable trailing key sets mapKey to null, but the tile is still
                // returned.
                mapKey = reader.readString();
            } catch (IOException e) {
                mapKey = null;
            }
            return tile;
        } catch (Throwable e1) {
            Services.logger.error("MapCache.getMapTile, Failed to load maptile: ", e1);
            removeTile(zoom, tileX, tileY, pixPerLon);
            return null;
        }
    }

    /**
     * Errors are logged; the key leaves the set only after the file delete returns.
     */
    public void removeTile(int zoom, int tileX, int tileY, float pixPerLon) {
        String path = tilePath(zoom, tileX, tileY, pixPerLon);
        try {
            Services.fileStore.deleteFile(path);
            cachedTileKeys.remove(tileKey(zoom, tileX, tileY, pixPerLon));
        } catch (Throwable e) {
            Services.logger.error("MapCache.getMapTile, Failed to removed map tile: ", e);
        }
    }

    /**
     * Zooms for which the settings give no tile range are never reported as cached.
     */
    public boolean hasTile(int zoom, int tileX, int tileY, float pixPerLon) {
        if (!isZoomSupported(zoom)) {
            return false;
        }

        String tileKey = tileKey(zoom, tileX, tileY, pixPerLon);
        // Read once into a local because trimCache sets the field to null while deleting; with no
        // set, the check asks the file store.
        HashSet keys = cachedTileKeys;
        return keys != null
            ? keys.contains(tileKey)
            : Services.fileStore.exists(tilePath(zoom, tileX, tileY, pixPerLon));
    }

    /**
     * Returns the running byte total kept in the settings object, not a fresh measurement of the
     * directory.
     */
    public long getCacheSize() {
        return cacheStats.lastDownloadTime;
    }

    /**
     * Deletes in the background the files whose names match the zoom prefix, such as 5_* for zoom
     * 5; does nothing when storage is unavailable.
     */
    public static void clearZoomLevel(int zoom) {
        if (Services.fileStore.isAvailable()) {
            clearTiles(null, zoom + "_*");
        }
    }

    /**
     * With a null id every file is deleted and the size and count totals reset to zero; with an id
     * only matching files go, and the totals wait for the next trim to re-measure them. Pending
     * tiles are dropped first, the key set is reloaded after deletion, and the listener, if given,
     * is notified before caching is turned back on.
     */
    public static void clearTiles(final MessageListener listener, final String id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (storageLock) {
                    clearing = true;
                    try {
                        synchronized (tileWriteLock) {
                            cacheEnabled = false;
                            MapCache.getInstance().pendingTiles.clear();
                        }

                        MapCache.getInstance().cachedTileKeys.clear();
                        Services.fileStore.deleteFiles("tileCache/", (id == null) ? "*" : id, (id != null));

                        MapCache.getInstance().loadCachedKeys();
                        if (id == null) {
                            cacheStats.lastDownloadTime = 0;
                            cacheStats.downloadCount = 0;
                        }

                        if (listener != null) {
                            listener.onEvent(null, 67, null);
                        }
                    } catch (Exception e) {
                        Services.logger.error("maintainCache failed: ", e);
                    }

                    // Runs even when deletion failed, so the cache does not stay disabled.
                    cacheEnabled = true;
                    clearing = false;
                }
            }
        }).start();
    }

    /**
     * Skips when a clear or trim is in progress. Otherwise it re-measures the directory when the
     * stored file count differs from the real one, sets CACHE_LIMIT and, if the total exceeds it,
     * deletes old files.
     */
    private void trimCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (clearing) {
                    return;
                }

                synchronized (storageLock) {
                    clearing = true;
                    try {
                        long spaceLeft = Services.fileStore.getFreeSpace();
                        int downloadCount = Services.fileStore.countFiles("tileCache/");
                        if (cacheStats.downloadCount != downloadCount) {
                            cacheStats.lastDownloadTime = Services.fileStore.getDirectorySize("tileCache/");
                            cacheStats.downloadCount = downloadCount;
                            cacheStats.scheduleSave();
                        }

                        // A third of stored plus free bytes, capped at MAX_CACHE_SIZE; with
                        // 90,000,000 stored and 150,000,000 free the limit is 80,000,000.
                        CACHE_LIMIT = Math.min((cacheStats.lastDownloadTime + spaceLeft) / 3,
                                MAX_CACHE_SIZE);
                        if (cacheStats.lastDownloadTime > CACHE_LIMIT) {
                            // Nulled during deletion so hasTile asks the file store instead of a
                            // set that is going stale.
                            MapCache.getInstance().cachedTileKeys = null;
                            // Midpoint between the oldest tracked write and now
                            long ts = cacheStats.cacheTimestamp
                                    + (System.currentTimeMillis() - cacheStats.cacheTimestamp) / 2;
                            // Asks for enough bytes to bring the total down to 95% of the limit:
                            // 90,000,000 over a limit of 80,000,000 gives 90,000,000 - 76,000,000
                            // = 14,000,000.
                            long expectSize = (long) ((double) cacheStats.lastDownloadTime - (double) CACHE_LIMIT * 0.95d);
                            boolean deleted = Services.fileStore.deleteOldFiles("tileCache/",
                                    ts, expectSize, true);

                            MapCache.getInstance().loadCachedKeys();
                            // The cut-off becomes the new base only when deleteOldFiles reports a
                            // deletion; with a base of 1,000 and now at 5,000 the cut-off and new
                            // base are 3,000.
                            if (deleted) {
                                cacheStats.cacheTimestamp = ts;
                            }
                        }
                    } catch (Exception e) {
                        Services.logger.error("maintainCache failed: ", e);
                    }

                    clearing = false;
                }
            }
        }).start();
    }

    public boolean isZoomSupported(int zoom) {
        return (cacheStats.getTileRange(zoom) != -1);
    }
}

package se.pridatra.model;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import se.pridatra.request.MessageListener;
import se.pridatra.request.Refreshable;
import se.pridatra.request.Request;
import se.pridatra.support.Services;
import se.pridatra.util.Position;

/**
 * CachedMapLoader tries to minimize the number of requests for map tiles
 * 1. Check if a tile is in cache
 * 2. Ask the server to send missing tiles
 *
 * It also saves the received tiles in the tile cache.
 */
public class CachedMapLoader implements MessageListener, Refreshable {

    /**
     * Static, so all loaders share one map of recently requested tiles, and each new loader
     * replaces it with an empty one.
     */
    private static Hashtable lastRequested;

    /***********************************************
     * Member variables
     ***********************************************/
    float pixPerLon;
    MessageListener listener; // where to send results
    private Refreshable loader;
    private String lastKey;
    private boolean cacheComplete = true;
    private boolean serverComplete = true;
    private MapCache tileCache;
    int layer;

    public CachedMapLoader(MapCache tileCache, int layer) {
        this.tileCache = tileCache;
        this.layer = layer;
        lastRequested = new Hashtable();
    }

    /***********************************************
     * Helper functions for map caching
     ***********************************************/

    private String makeKey(int x, int y, int z) {
        // Called with the layer and tile x and y, so the key identifies a tile per layer, not per
        // zoom.
        return x + "_" + y + "_" + z;
    }

    /**
     * This method checks if a tile was requested within the last ten seconds.
     */
    private boolean isRecentRequest(String reqString) {
        Date earlier = (Date) lastRequested.get(reqString);
        if (earlier != null) {
            Date now = new Date();
            if (now.getTime() - earlier.getTime() > 10000L) {
                lastRequested.put(reqString, now);
                return false;
            } else {
                return true;
            }
        } else {
            lastRequested.put(reqString, new Date());
            return false;
        }
    }

    private void removeKey(String reqString) {
        lastRequested.remove(reqString);
    }

    private void expireOldKeys() {
        long timeNow = new Date().getTime();
        Enumeration e = lastRequested.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            Date earlier = (Date) lastRequested.get(key);
            if (timeNow - earlier.getTime() > 10000L) {
                lastRequested.remove(key);
            }
        }
    }

    /***********************************************
     * Map loading
     ***********************************************/

    public void load(GeoPoint center, float pixPerLon, int widthPix, int heightPix,
                     boolean fast, Vector mapParts, boolean forDevice, float offsetScale,
                     String offsetLabel, MessageListener listener) {

        this.listener = listener;
        this.pixPerLon = pixPerLon;

        Vector availableTiles = new Vector();  // The tiles that we do have in the cache

        long startTime = System.currentTimeMillis();

        Vector missingTiles = null;  // The tiles that we don't have in the cache

        if (mapParts != null) {
            missingTiles = new Vector();
            for (int i = 0; i < mapParts.size(); i++) {
                Position pos = (Position) mapParts.elementAt(i);

                // 1. Is the map part in cache?
                if (tileCache.hasTile(layer, pos.getX(), pos.getY(), pixPerLon)) {
                    availableTiles.addElement(pos);
                    /*
                     * The expired status is not checked here; the TileLoaderThread does that.
                     */
                } else {
                    // 2. If the map is not available in cache check if it was recently requested
                    String mapKey = makeKey(layer, pos.getX(), pos.getY());
                    if (!isRecentRequest(mapKey)) {
                        // Make sure we don't ask for the same map again to soon
                        missingTiles.addElement(pos);
                    }
                }
            }
        }
        // 3. Request if there are any tiles that we should get from the server (always do this if no map parts were given)
        if (missingTiles == null || missingTiles.size() > 0) {
            // A null missing list, when no parts were given, asks the server for the whole view.
            serverComplete = false;
            loader = Request.tilesRequest(center, pixPerLon, widthPix, heightPix,
                                          fast, missingTiles == null || missingTiles.size() > 0 ? missingTiles : null,
                                          null, forDevice, offsetScale, offsetLabel, this);
        }

        // 4. Fetch tiles from cache. Start a thread to do this, since it might take a while
        if (availableTiles.size() > 0) {
            cacheComplete = false;
            startFetchThread(center, pixPerLon, widthPix, heightPix, fast, availableTiles, forDevice,
                             offsetScale, offsetLabel);
        }
    }


    /***********************************************
     * Map cache thread
     ***********************************************/

    private void startFetchThread(GeoPoint center, float pixPerLon, int widthPix, int heightPix,
                                  boolean fast, Vector mapParts, boolean forDevice, float offsetScale,
                                  String offsetLabel) {
        new TileLoaderThread(center, pixPerLon, widthPix, heightPix, fast, mapParts, forDevice, offsetScale, offsetLabel, this);
    }

    /**
     * Loads cached tiles off the caller's thread; it starts itself in its constructor.
     */
    private class TileLoaderThread extends Thread {

        private GeoPoint center;
        private float pixPerLon;
        private int widthPix;
        private int heightPix;
        private boolean fast;
        private Vector mapParts;
        private boolean forDevice;
        private float offsetScale;
        private String offsetLabel;
        private CachedMapLoader controller;

        public TileLoaderThread(GeoPoint center, float pixPerLon, int widthPix, int heightPix,
                                boolean fast, Vector mapParts, boolean forDevice, float offsetScale,
                                String offsetLabel, CachedMapLoader controller) {
            this.center = center;
            this.pixPerLon = pixPerLon;
            this.widthPix = widthPix;
            this.heightPix = heightPix;
            this.fast = fast;
            this.mapParts = mapParts;
            this.forDevice = forDevice;
            this.offsetScale = offsetScale;
            this.offsetLabel = offsetLabel;
            this.controller = controller;
            start();
        }

        @Override
        public void run() {
            try {
                long now = System.currentTimeMillis();

                Vector missingTiles = null;
                // Load the cached tiles and send them back
                for (int i = 0; i < mapParts.size(); i++) {
                    Position pos = (Position) mapParts.elementAt(i);
                    MapTile tile = controller.tileCache.loadTile(controller.layer, pos.getX(), pos.getY(), controller.pixPerLon);

                    // Check if an updated version of the tile is waiting on the server
                    if (tile.modifiedAt > 0 && tile.modifiedAt < now) {
                        Services.logger.log(tile + " is not valid anymore (" + new Date(tile.modifiedAt) + "). I should ask the server if there is a new tile.");
                        if (missingTiles == null) {
                            missingTiles = new Vector();
                        }
                        Position missingTile = new Position(tile.tileX, tile.tileY, tile.createdAt);
                        missingTiles.addElement(missingTile);
                    }

                    // Set the map key - not needed for every read though
                    if (controller.serverComplete && controller.tileCache.getMapKey() != null) {
                        controller.lastKey = controller.tileCache.getMapKey();
                    }

                    ScaledTile scaledTile = new ScaledTile(tile, controller.pixPerLon);
                    // The cached tile must lie within a factor of two of the requested scale, e.g.
                    // 10 requested accepts 5 to 20.
                    if (isValidTile(scaledTile)) {
                        // Tile ok, send back to displaying class
                        controller.listener.onEvent(null, 32, scaledTile);
                    } else {
                        Services.logger.log("Invalid map tile found, evict from cache. Tile: " + tile + ", requestedPixPerLon: " + controller.pixPerLon);
                        controller.tileCache.removeTile(controller.layer, pos.getX(), pos.getY(), controller.pixPerLon);
                        // TODO: request tile again
                    }
                }

                if (missingTiles != null && missingTiles.size() > 0) {
                    Request.tilesRequest(center, pixPerLon, widthPix, heightPix, fast, null, missingTiles, forDevice, offsetScale, offsetLabel, controller);
                }
            } catch (Throwable t) {
                Services.logger.log("CachedMapLoader.run()", t);
            }
            // Runs even after an error so the done notice is not lost.
            controller.markCacheDone();
        }
    }

    protected void markCacheDone() {
        cacheComplete = true;
        notifyIfDone();
    }

    private void markServerDone() {
        serverComplete = true;
        notifyIfDone();
    }

    /**
     * Synchronized because the cache thread and the request callback both finish here; the null
     * event is sent when both parts are complete.
     */
    private synchronized void notifyIfDone() {
        if (cacheComplete && serverComplete) {
            listener.onEvent(null, 32, null);
        }
    }

    /***********************************************
     * Delegated messages from Request to the listener we got in our load method
     ***********************************************/
    @Override
    public void cancel() {
        if (loader != null) {
            loader.cancel();
        }
    }

    /**
     * Called when a response is ready to be read.
     * A null responseObj means that the server has sent all tiles.
     */
    @Override
    public void onEvent(Request req, int id, Object responseObj) {
        if (responseObj != null) {
            if (responseObj instanceof Object[]) {
                Object[] arr = (Object[]) responseObj;
                // Store map key
                lastKey = (String) (arr[2]);
                tileCache.setMapKey(lastKey);
                // Send back to displaying class
                listener.onEvent(req, id, responseObj);
            } else if (responseObj instanceof ScaledTile) {
                ScaledTile scaledTile = (ScaledTile) responseObj;
                MapTile mapTile = scaledTile.getTile();

                if (tileCache.isZoomSupported(layer) && Services.fileStore.isAvailable()) {
                    // Zoom 2: reuse the data of an already cached tile if there is one
                    if (mapTile.zoom == 2) {
                        MapTile oldTile = tileCache.loadTile(layer, mapTile.tileX, mapTile.tileY, mapTile.pixPerLon);
                        if (oldTile != null) {
                            mapTile.createdAt = oldTile.createdAt;
                            mapTile.imageData = oldTile.imageData;
                            mapTile.image = oldTile.image;
                        }
                    }
                    tileCache.storeTile(layer, mapTile);
                }

                // Zoom 1, send back to displaying class
                if (mapTile.zoom == 1) {
                    if (isValidTile(scaledTile)) {
                        listener.onEvent(req, id, responseObj);
                    } else {
                        Services.logger.log("Invalid map tile received. Tile: " + mapTile + ", requestedPixPerLon: " + pixPerLon);
                        // Returning here leaves the tile's key in the recent-request map until it
                        // expires.
                        return;
                    }
                }
                // Remove the tile from the loading queue
                String mapKey = makeKey(layer, mapTile.tileX, mapTile.tileY);
                removeKey(mapKey);
            } else {
                listener.onEvent(req, id, responseObj);
            }
        } else {
            // All tiles from the server have been received
            markServerDone();
        }
    }

    private boolean isValidTile(ScaledTile scaledTile) {
        float tmpRequestedScale = scaledTile.getScale();
        float tmpReceivedScale = scaledTile.getTile().pixPerLon;

        return tmpReceivedScale >= (tmpRequestedScale / 2f) && tmpReceivedScale <= (tmpRequestedScale * 2f);
    }

    @Override
    public void onByteEvent(Request req, int id, byte info, Object userdata) {
        // In case of any error, then remove all the keys from the lastRequested list
        if (req.extra != null) {
            Vector tiles = ((Vector) req.extra);  // extra contains a vector of Positions (missingTiles)
            for (int i = 0; i < tiles.size(); i++) {
                Position pos = (Position) tiles.elementAt(i);
                removeKey(makeKey(layer, pos.getX(), pos.getY()));
            }
        }
        expireOldKeys();  // Remove expired keys from the lastRequested list
        listener.onByteEvent(req, id, info, userdata);
    }
}

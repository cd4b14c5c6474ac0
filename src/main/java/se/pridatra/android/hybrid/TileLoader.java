/*
 * Renders map tiles on one worker thread and delivers them to a listener, and separately collects
 * area, road and label objects for a visible area. requestTiles turns a centre, zoom and size into
 * a range of tile positions, queues them under the object lock and wakes the worker. The worker
 * then takes tiles from the front of the queue and renders each through
 * HybridMapManager.renderMap. It sends each tile with event code 32, then sends null to end the
 * batch, or a byte event of -1 on failure, and frees the receiver slot. cancel only stops tile
 * events from being sent, and release stops the worker and drops the shared instance.
 * fetchObjectsAt keeps its last result and reuses it while the visible area stays covered or the
 * position stays near its centre.
 */
package se.pridatra.android.hybrid;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Vector;

import se.pridatra.android.client.RoadChecker;
import se.pridatra.android.client.util.BitmapItem;
import se.pridatra.core.AppCore;
import se.pridatra.model.BoundingBox;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.MapType;
import se.pridatra.model.ScaledTile;
import se.pridatra.nav.route.RouteData;
import se.pridatra.speech.DriveRoute;
import se.pridatra.speech.Point;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Refreshable;
import se.pridatra.request.ShortMessageListener;
import se.pridatra.support.Services;
import se.pridatra.util.Position;

/**
 * tile loader
 */
public final class TileLoader implements Runnable, Refreshable {
    private static TileLoader instance;
    private static final Integer zeroInteger = new Integer(0);
    private static final Boolean trueBoolean = new Boolean(true);
    private static final Integer zeroCount = new Integer(0);
    /**
     * Set by release or by an interrupt; it ends the worker loop and makes isAvailable false.
     */
    private boolean stopped;
    /**
     * Tile range computed by the last requestTiles call, including calls that were not queued.
     */
    private int minTileX;
    private int maxTileX;
    private int minTileY;
    private int maxTileY;
    /**
     * Zoom of the current batch, used by sendTile to turn tile indexes into coordinates.
     */
    private float zoom;
    /**
     * When set, sendTile renders but does not send; each queued request clears it.
     */
    private boolean cancelled;
    private ShortMessageListener tileSource;
    /**
     * Non-null while a batch is in progress; during that time requests from other receivers are
     * not queued.
     */
    private MessageListener tileReceiver;
    /**
     * Tile positions to render, taken from the front; guarded by the object lock.
     */
    private ArrayList<Position> pendingTiles = new ArrayList<Position>();
    private int tileSize = 256;
    private int tileOffset = 0;
    private Bitmap tileBitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.RGB_565);
    /**
     * Result of the last fetchObjectsAt call, reused while it still covers the view.
     */
    private RouteData lastResult;
    /**
     * Whether the previous fetchObjectsAt call had a route, used to notice when a route appears.
     */
    private boolean hasRoadData;

    /**
     * singleton
     */
    private TileLoader() {
        // Each instance starts its own worker thread, so the instance built after a release gets a
        // new one.
        new Thread(this).start();
    }

    public static synchronized TileLoader getInstance() {
        if (instance == null) {
            instance = new TileLoader();
        }
        return instance;
    }

    /**
     * Takes the class lock and then the instance lock; notify wakes a worker blocked in wait so it
     * can see the stopped flag and exit.
     */
    public static synchronized void release() {
        if (instance != null) {
            synchronized (instance) {
                instance.cancelled = true;
                instance.stopped = true;
                instance.tileBitmap = null;
                instance.notify();
            }
            instance = null;
        }
    }

    public synchronized boolean hasTileSink() {
        return tileReceiver != null;
    }

    /**
     * Requires both a built renderer in the manager and a worker that has not been stopped.
     */
    public synchronized boolean isAvailable() {
        return HybridMapManager.getInstance().isReady() && !stopped;
    }

    /**
     * Rounds toward negative infinity rather than toward zero: with 256-pixel tiles, -1 gives -1,
     * -256 gives -1, -257 gives -2 and 255 gives 0.
     */
    private int toTileIndex(int p) {
        if (p < 0) {
            p -= tileSize - 1;
        }
        int tileIndex = p / tileSize;
        return tileIndex;
    }

    /**
     * Set tiles to load inside this rectangle.
     *
     * @param center   center position
     * @param zoom     zoom level
     * @param width    region width in pixels
     * @param height   region height in pixels
     * @param tiles    specfic tiles, or null (load all)
     * @param receiver listener that gets the rendered tiles
     * @param source   source of the request
     */
    public void requestTiles(final GeoPoint center,
                             final float zoom,
                             final int width,
                             final int height,
                             final Vector<Position> tiles,
                             final MessageListener receiver,
                             final ShortMessageListener source) {
        synchronized (this) {
            // Requests made before the map style has loaded are dropped.
            if (!HybridMapManager.getInstance().hasHybridMap()) {
                return;
            }
            final int cx = BitmapItem.scaleToInt(center.longitude, zoom);
            final int cy = BitmapItem.latToTileY(center.latitude, zoom);
            // The region is centred on the centre pixel; a width of 512 around x = 1000 spans 744
            // to 1256, which covers tiles 2 to 4.
            final int minX = cx - width / 2;
            final int maxX = cx + width / 2;
            final int minY = cy - height / 2;
            final int maxY = cy + height / 2;
            minTileX = toTileIndex(minX);
            maxTileX = toTileIndex(maxX);
            minTileY = toTileIndex(minY);
            maxTileY = toTileIndex(maxY);
            // A request from another receiver while one is active only updates the tile range; no
            // tiles are queued.
            if (receiver == null || (tileReceiver != null && tileReceiver != receiver)) {
                return;
            }
            this.zoom = zoom;
            // Given tiles are appended as they are; with no list, every tile in the computed range
            // is queued row by column.
            if (tiles != null) {
                pendingTiles.addAll(tiles);
            } else {
                for (int i = minTileX; i <= maxTileX; ++i) {
                    for (int j = minTileY; j <= maxTileY; ++j) {
                        pendingTiles.add(new Position(i, j));
                    }
                }
            }
            Services.logger.log("missing hybrid tiles " + pendingTiles.size());
            tileReceiver = receiver;
            tileSource = source;
            // A new request clears any earlier cancel, and notify wakes the worker if it is
            // waiting.
            cancelled = false;
            notify();
        }
    }

    @Override
    public synchronized void cancel() {
        Services.logger.log("Canceling hybrid drawing");
        cancelled = true;
    }

    /**
     * render and send one tile
     *
     * @param tileX
     * @param tileY
     * @param tileM unused
     */
    private void sendTile(final int tileX, final int tileY, final int[] tileM) {
        Bitmap tileBitmap;
        // Tile edges come from the tile's pixel bounds at the current zoom.
        final float minLon = BitmapItem.ratio(tileSize * tileX, zoom);
        final float maxLon = BitmapItem.ratio(tileSize * (tileX + 1), zoom);
        final float minLat = BitmapItem.yToLat(tileSize * tileY, zoom);
        final float maxLat = BitmapItem.yToLat(tileSize * (tileY + 1), zoom);
        tileBitmap = Bitmap
                .createBitmap(256, 256, Bitmap.Config.RGB_565);
        // If rendering fails, the tile is skipped and nothing is sent for it.
        if (!HybridMapManager.getInstance().renderMap(minLon, maxLon, minLat, maxLat, tileSize, tileBitmap)) {
            return;
        }
        // send providers first
        final MapType[] mapTypes = new MapType[1];
        mapTypes[0] = new MapType(0, 10.24f, 167772.16f, (short) tileSize);
        final Object[] param = new Object[] {zeroInteger, trueBoolean, "NAVTEQ", zeroCount, null,
            null, null, null, null, mapTypes};
        // A provider description is sent before every tile.
        tileReceiver.onEvent(null, 32, param);
        // send tile
        final int width = tileSize;
        final int height = tileSize;
        // The tile's stored position is taken from its centre pixel.
        final float lon = BitmapItem.ratio(width * tileX + width / 2, zoom);
        final float lat = BitmapItem.yToLat(height * tileY + height / 2, zoom);
        // Coordinates are scaled by 100000 for the tile's stored position, longitude first.
        BitmapItem currentTile = new BitmapItem(Services.mathUtil.roundToInt(lon * 100000f),
                Services.mathUtil.roundToInt(lat * 100000f), tileX, tileY, zoom, true,
                tileBitmap.copy(Bitmap.Config.RGB_565, true));
        // Time in seconds, set ten seconds before now.
        currentTile.time = (int) (System.currentTimeMillis() / 1000L) - 10;
        final ScaledTile scaledTile = new ScaledTile(currentTile, zoom);
        boolean cancel;
        // The flag is read under the lock because cancel and requestTiles change it from other
        // threads.
        synchronized (this) {
            cancel = cancelled;
        }
        if (!cancel) {
            Services.logger.log("Hybrid sending tile: [" + tileX + ", " + tileY + "]");
            tileReceiver.onEvent(null, 32, scaledTile);
        }
    }

    @Override
    public void run() {
        // Loops until release or an interrupt sets stopped.
        while (!stopped) {
            synchronized (this) {
                if (tileReceiver == null) {
                    try {
                        // Blocks until requestTiles or release calls notify.
                        wait();
                    } catch (java.lang.InterruptedException t) {
                        stopped = true;
                        Services.logger.log("Something is amiss.. ");
                        Thread.currentThread().interrupt();
                    }
                }
            }
            if (!stopped && tileReceiver != null) {
                // Runs at top priority while sending a batch and drops to lowest once done.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                Position p;
                try {
                    while (true) {
                        // A tile is taken under the lock but rendered outside it, so requestTiles
                        // can add tiles while a tile is being drawn.
                        synchronized (this) {
                            if (pendingTiles.isEmpty()) {
                                break;
                            }
                            p = pendingTiles.remove(0);
                        }
                        sendTile(p.getX(), p.getY(), null);
                    }
                    // A null event tells the receiver the batch has finished.
                    tileReceiver.onEvent(null, 32, null);
                } catch (Throwable t) {
                    tileReceiver.onByteEvent(null, 32, (byte) -1, null);
                    Services.logger.log("Send map tiles failed", t);
                } finally {
                    // Clearing the receiver lets the next request from any receiver be queued.
                    synchronized (this) {
                        tileReceiver = null;
                        tileSource = null;
                    }
                }
            } else {
                try {
                    // Reached when woken without a receiver, such as by release; the short sleep
                    // comes before the stopped flag is checked again.
                    Thread.sleep(300);
                } catch (InterruptedException aE) {
                    aE.printStackTrace();
                }
            }
            Services.logger.log("Done sending hybrid tiles");
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        }
    }

    /**
     * Collect map and road objects for the visible area, reusing the last result when possible
     */
    public RouteData[] fetchObjectsAt(final GeoPoint position,
                                      final BoundingBox visibleBounds) {
        Vector tempNames = new Vector();
        Vector tempRoads = new Vector();
        final BoundingBox minBounds = new BoundingBox(visibleBounds);
        final DriveRoute route = AppCore.getInstance().navigation.getRoute();
        // A cached result built without a route has no road labels, so it is thrown away once a
        // route appears.
        if (route != null && !hasRoadData && lastResult != null) {
            lastResult.clear();
            lastResult = null;
        }
        hasRoadData = route != null;
        if (lastResult != null) {
            // The cache is reused when its bounds contain the whole visible area.
            if (lastResult.bounds.containsBox(visibleBounds)) {
                return new RouteData[]{lastResult, null};
            } else if (lastResult.bounds.intersects(visibleBounds)) {
                // reuse last result if position is near its center
                final int width = (int) (lastResult.bounds.maxLon - lastResult.bounds.minLon);
                final int height = (int) (lastResult.bounds.maxLat - lastResult.bounds.minLat);
                // For boxes that only overlap, the cache is also reused when the position lies
                // within a quarter of the box's shorter side from its centre; a 40 by 20 box gives
                // a limit of 10 × 0.5 = 5.
                int minDistance = 1;
                if (width > height) {
                    minDistance = height / 2;
                } else {
                    minDistance = width / 2;
                }
                if (lastResult.bounds.center().distanceTo(position) < minDistance * 0.5) {
                    return new RouteData[]{lastResult, null};
                }
            }
        }
        // Woodland, water and building shapes go into the same vector with types 3, 5 and 7,
        // before any roads.
        HybridMapManager.getInstance()
                .getMapObjects(minBounds, visibleBounds, "Woodland", 3, tempRoads);
        HybridMapManager.getInstance()
                .getMapObjects(minBounds, visibleBounds, "Water", 5, tempRoads);
        HybridMapManager.getInstance()
                .getMapObjects(minBounds, visibleBounds, "Building", 7, tempRoads);
        // Counting objects before the road query tells whether any road was found in the area.
        int preSize = tempRoads.size();
        if (route != null) {
            Point[] routePoints = route.points;
            int startIndex = AppCore.getInstance().navigation.getPointIndex();
            int endIndex = startIndex;
            // The route range is widened from the current route point in both directions while the
            // points stay inside the visible area.
            while (startIndex > 0 && visibleBounds.containsPosition(route.getPoint(startIndex))) {
                --startIndex;
            }
            while (endIndex < routePoints.length && visibleBounds.containsPosition(route.getPoint(endIndex))) {
                ++endIndex;
            }
            // Labels are placed 10 from the route when the route reports state seven, and 30
            // otherwise.
            HybridMapManager.getInstance()
                    .getRoadObjects(minBounds, visibleBounds, "Road", tempRoads, tempNames, routePoints, startIndex, endIndex,
                            route.isStateSeven() ? 10 : 30);
        } else {
            HybridMapManager.getInstance()
                    .getRoadObjects(minBounds, visibleBounds, "Road", tempRoads, null, null, 0, 0, 0);
        }
        boolean isOnRoad = preSize < tempRoads.size();
        // check if on road and set
        ((RoadChecker) Services.routeFinder).updatePosition(position, isOnRoad);
        final int currentRoadSize = tempRoads.size();
        final int currentNamesSize = tempNames.size();
        final RouteData current = new RouteData();
        // Segments hold all road and area objects first, followed by the labels, and the count is
        // stored as a short.
        current.segments = new Object[currentRoadSize + currentNamesSize];
        current.bounds = minBounds;
        current.segmentCount = (short) current.segments.length;
        for (int i = 0; i < currentRoadSize; ++i) {
            current.segments[i] = tempRoads.elementAt(i);
        }
        for (int i = 0; i < currentNamesSize; ++i) {
            current.segments[currentRoadSize + i] = tempNames.elementAt(i);
        }
        // The new result replaces the cache even when it is empty.
        lastResult = current;
        return new RouteData[]{lastResult, null};
    }

}

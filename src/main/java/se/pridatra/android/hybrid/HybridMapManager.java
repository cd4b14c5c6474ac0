/*
 * Keeps one shared instance that opens a local geo archive, loads a map style in the background,
 * draws map tiles into bitmaps and reads roads, area shapes and address parts from the archive.
 * Setup runs on background threads: initGeoDatabase opens the archive and builds the renderer,
 * while waitUntilReady posts the style load to the main looper, whose onLoaded callback stores the
 * map and messages the registered handler. Fields are read and written under the instance lock,
 * but the query and render methods copy or check them under the lock and then work without it.
 * closeDatabase undoes setup in reverse, releasing the tile loader and the archive loader.
 */
package se.pridatra.android.hybrid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.util.Vector;

import prirotor.ArchiveLoader;
import prirotor.DataException;
import prirotor.GeoCursor;
import prirotor.GeoDataset;
import prirotor.GeoStep;
import prirotor.IntList;
import prirotor.PointArray;
import prirotor.ProximityFilter;
import prirotor.config.ConfigException;
import prirotor.config.LoadListener;
import prirotor.map.GeoMap;
import prirotor.map.LayerContext;
import prirotor.map.LayerRenderer;
import prirotor.map.MapLoader2;

import se.pridatra.android.map.geometry.Triangulator;
import se.pridatra.model.Address;
import se.pridatra.model.BoundingBox;
import se.pridatra.model.GeoPoint;
import se.pridatra.nav.route.LabeledPoint;
import se.pridatra.nav.route.Releasable;
import se.pridatra.nav.route.RoadSegment;
import se.pridatra.speech.Point;
import se.pridatra.support.Services;
import se.pridatra.util.Util;

/**
 * Hybrid mode, render map tiles and map objects from a local geo database
 */
public final class HybridMapManager implements LoadListener, MapLoader2.MapLoadListener {
    /**
     * Loaded map style, set by onLoaded(GeoMap) and cleared by closeDatabase; renderMap draws
     * nothing while it is null.
     */
    private prirotor.map.GeoMap hybridMap;
    /**
     * Open archive, or null when it is not open; the query methods return without results while it
     * is null.
     */
    private ArchiveLoader geoDatabase;
    /**
     * Layer renderer; being non-null is what isReady reports, and through it
     * TileLoader.isAvailable.
     */
    private LayerRenderer mapView;
    /**
     * Context that opens the archive file and its layer datasets; closeDatabase resets it before
     * dropping it.
     */
    private LayerContext mapManager;
    private static HybridMapManager instance;
    /**
     * Set at each initGeoDatabase call so onLoaded can log how long setup took.
     */
    private long startTime;
    /**
     * Records that ArchiveLoader.acquire has been called, so acquire and release happen once each
     * per open and close cycle.
     */
    private boolean databaseInitialized;
    /**
     * Receiver of the message sent when the map loads or fails; may be null, in which case nothing
     * is sent.
     */
    private Handler handler;

    /**
     * @return instance of HybridMapManager
     */
    public static synchronized HybridMapManager getInstance() {
        // The method holds the class lock, so threads that call it at the same moment still create
        // only one instance.
        if (instance == null) {
            instance = new HybridMapManager();
        }
        return instance;
    }

    /**
     * hide constructor
     */
    private HybridMapManager() {
    }

    /**
     * Start an init thread if hybrid mode is enabled and a root is saved
     */
    public void startInitThread() {
        // Without a saved root there is nothing to open, so no thread is started and the manager
        // stays closed.
        if (HybridSettings.isEnabled() && HybridSettings.getSavedRoot() != null) {
            Services.logger.log("Initializing Hybrid Database");
            // Setup runs on its own thread so the caller is not blocked by opening the archive.
            new Thread() {
                @Override
                public void run() {
                    // The root is read before the manager lock is taken: HybridSettings.isEnabled
                    // takes its own lock first and then this one.
                    initGeoDatabase(HybridSettings.getSavedRoot());
                }
            }.start();
        }
    }

    /**
     * wait until database is ready
     *
     * @param aWaitTime timeout in millis
     * @return true if the database is ready
     */
    public boolean waitUntilReady(final int aWaitTime) {
        // Every call starts another init thread when hybrid mode is enabled and posts another map
        // load; initGeoDatabase skips whatever is already set up.
        startInitThread();
        // Map loading runs alongside the database init; its result arrives through onLoaded or
        // onError. The loader is an AsyncTask, so it is started on the main looper, which also
        // delivers its result while this thread polls.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MapLoader2.loadMap("resource:///assets/hybrid-config/map.xml", null, HybridMapManager.this);
            }
        });
        // Polls every 100 ms until the tile loader reports ready; a wait of 10000 gives up to 100
        // checks. An interrupt is only logged, and the wait still counts down.
        int timeout = aWaitTime;
        while (timeout > 0) {
            if (TileLoader.getInstance().isAvailable()) {
                Services.logger.log("Hybrid Database is ready");
                return true;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Services.logger.log("Failed to set timeout");
            }
            timeout -= 100;
        }
        // One last check after the wait has run out, so a wait of zero or less still checks once.
        return TileLoader.getInstance().isAvailable();
    }

    /**
     * Start a thread to close database
     */
    public void startCloseThread() {
        // Closing on a new thread matters when called from inside initGeoDatabase: that method
        // already holds the lock, so the close waits until init returns instead of running in the
        // middle of it.
        new Thread() {
            @Override
            public void run() {
                closeDatabase();
            }
        }.start();
    }

    /**
     * init database
     */
    private synchronized void initGeoDatabase(String root) {
        // Reset on every call, so the time logged in onLoaded counts from the most recent init.
        startTime = System.currentTimeMillis();
        try {
            if (!databaseInitialized) {
                ArchiveLoader.acquire();
                databaseInitialized = true;
            }
            if (mapManager == null) {
                mapManager = new LayerContext();
            }
            if (geoDatabase == null) {
                if (root.length() == 0 || root.charAt(root.length() - 1) != '/') {
                    root = root + "/";
                }
                geoDatabase = mapManager.openFile("file:///" + root + HybridSettings.getHybridDir(), "");
            }
            if (mapView == null) {
                mapView = new LayerRenderer(this);
            }
            // Creating the tile loader starts its worker thread, so tiles can be requested once
            // the map style has loaded.
            TileLoader.getInstance();
        } catch (Exception e) {
            startCloseThread();
            Services.logger.log("Init geo database failed; " + e.getMessage());
        }
    }

    /**
     * Opens the archive on demand from the saved root and reports whether it has at least one
     * entry; any failure, including a missing saved root, ends in false.
     */
    public synchronized boolean isGeoDataAvailable() {
        try {
            if (geoDatabase == null) {
                if (!databaseInitialized) {
                    ArchiveLoader.acquire();
                    databaseInitialized = true;
                }
                if (mapManager == null) {
                    mapManager = new LayerContext();
                }
                String root = HybridSettings.getSavedRoot();
                if (root.length() == 0 || root.charAt(root.length() - 1) != '/') {
                    root = root + "/";
                }
                geoDatabase = mapManager.openFile("file:///" + root + HybridSettings.getHybridDir(), "");
                if (geoDatabase != null && geoDatabase.getEntryCount() > 0) {
                    // Just opened: the renderer and the map style are built in the background;
                    // message 6 tells the waiting screens when the map is there.
                    new Thread() {
                        @Override
                        public void run() {
                            waitUntilReady(10000);
                        }
                    }.start();
                    return true;
                }
            } else {
                // Already open: available only when the archive has at least one entry.
                if (geoDatabase.getEntryCount() > 0) {
                    return true;
                }
            }
        } catch (Throwable ignore) {
        }
        return false;
    }

    /**
     * close database
     */
    private synchronized void closeDatabase() {
        // The tile loader is stopped first and its shared instance dropped, so a later getInstance
        // starts a fresh worker.
        TileLoader.release();
        mapView = null;
        hybridMap = null;
        geoDatabase = null;
        if (mapManager != null) {
            mapManager.reset();
            mapManager = null;
        }
        // Only released when acquire was called, keeping the two calls paired.
        if (databaseInitialized) {
            ArchiveLoader.release(false);
            databaseInitialized = false;
        }
        Services.logger.log("Closing hybrid database");
    }

    /**
     * True once initGeoDatabase has built the renderer, even if the map style has not loaded yet.
     */
    public synchronized boolean isReady() {
        return mapView != null;
    }

    /**
     * renderMap
     *
     * @param minLon  lower left longitude
     * @param maxLon  upper right longitude
     * @param minLat  lower left latitude
     * @param maxLat  upper right latitude
     * @param tileMax width and height of the bitmap
     * @param bitmap  - where to write the map
     */
    public boolean renderMap(float minLon,
                             float maxLon,
                             float minLat,
                             float maxLat,
                             int tileMax,
                             Bitmap bitmap) {
        // Only the null check and the field reads are locked; drawing runs unlocked on local
        // copies, so a concurrent close can still clear fields during a render.
        final prirotor.map.GeoMap map;
        // Returns false without drawing when the map, renderer or bitmap is missing; otherwise
        // returns the renderer's own result.
        final LayerRenderer view;
        synchronized (this) {
            if (hybridMap == null || mapView == null || bitmap == null) {
                Services.logger.log("something hybrid is null " + hybridMap + " " + mapView + " " + bitmap);
                return false;
            }
            map = hybridMap;
            view = mapView;
        }
        boolean ok;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Canvas canvas = new Canvas(bitmap);
        // The whole bitmap is filled with a fixed background colour first, so areas no layer
        // covers are not left with old pixels.
        bitmap.eraseColor(Color.rgb(165, 195, 215));
        map.setWidth(width);
        map.setHeight(height);
        // The geographic span of the requested box in degrees of longitude and latitude.
        float w = maxLon - minLon;
        float h = maxLat - minLat;
        map.setAdaptiveProjection(false);
        // The lat scale is the pixel aspect ratio divided by the geographic one; a 256 by 256
        // bitmap covering 0.01 of longitude by 0.005 of latitude gives (256 × 0.01) / (256 ×
        // 0.005) = 2.
        map.setLatScale((height * w) / (width * h));
        // The map is centred on the middle of the box and sized to its full span, so the box fills
        // the bitmap exactly.
        map.setCenterX((minLon + maxLon) / 2);
        map.setCenterY((minLat + maxLat) / 2);
        map.setGeoWidth(w);
        map.setGeoHeight(h);
        prirotor.map.draw.Renderer renderer = new prirotor.map.draw.Renderer(canvas);
        ok = view.drawAllLayers(map, renderer);
        return ok;
    }

    /**
     * capitalize words
     *
     * @param s name to capitalize
     * @return string with all words capitalized
     */
    private String capitalizeWords(final String s) {
        // Null and empty input both give an empty string.
        if (s == null || s.length() == 0) {
            return "";
        }
        int len = s.length();
        StringBuffer sb = new StringBuffer(len);
        boolean capNext = true;
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            sb.append(capNext ? Character.toUpperCase(c) : Character.toLowerCase(c));
            // Only the character after a space is upper-cased and every other one lower-cased, so
            // "MAIN STREET" becomes "Main Street" while "o'neil-road" becomes "O'neil-road".
            capNext = (c == ' ');
        }
        return sb.toString();
    }

    /**
     * Place a road label if at threshold distance
     *
     * @param roadLabels  - set of added labels (don't add same label for more than one road object)
     * @param labels      - output of placed labels
     * @param name        - name of label
     * @param roadPoints  - points in road object
     * @param threshold   - distance when to place a label
     * @param startIndex  - first point in route to consider
     * @param endIndex    - last point in route to consider
     * @param routePoints - route points
     */
    private void placeRoadLabel(final int threshold,
                                final Vector roadLabels,
                                final Vector labels,
                                final String name,
                                final GeoPoint[] roadPoints,
                                final int startIndex,
                                final int endIndex,
                                final Point[] routePoints) {
        // Walks the road points in order and places at most one label, where the road's distance
        // to the route first crosses the threshold, in either direction.
        GeoPoint prevPoint = null;
        float prevDist = 0;
        GeoPoint point;
        for (int p = 0; p < roadPoints.length; p++) {
            point = roadPoints[p];
            // For each road point, the nearest route segment among the pairs from startIndex up to
            // endIndex - 1 is found; with fewer than two route points in range nodeIndex stays -1
            // and no label is placed.
            float distance = Float.MAX_VALUE;
            int routeIndex = startIndex;
            int nodeIndex = -1;
            while (routeIndex < endIndex - 1) {
                final float dist = point.distanceToSegment(routePoints[routeIndex], routePoints[routeIndex + 1]);
                if (distance > dist) {
                    nodeIndex = routeIndex;
                    distance = dist;
                }
                routeIndex++;
            }
            // A crossing means this point and the previous one lie on opposite sides of the
            // threshold; requiring p > 0 ensures there is a previous point, and opposite sides
            // ensure the two distances differ, so the divisor below is not zero.
            if (p > 0 && nodeIndex >= 0 && ((distance < (float) threshold) != (prevDist < (float) threshold))) {
                // separate point, interpolate!
                final float s = (prevPoint.longitude + (threshold - prevDist) *
                        (point.longitude - prevPoint.longitude) / (distance - prevDist));
                // The label lies where the distance would reach the threshold if it changed
                // linearly along the road: with a previous distance of 20, a current one of 40 and
                // a threshold of 30, it sits halfway between the two points.
                final float t = (prevPoint.latitude + (threshold - prevDist) *
                        (point.latitude - prevPoint.latitude) / (distance - prevDist));
                final Point point1 = routePoints[nodeIndex];
                final Point point2 = routePoints[nodeIndex + 1];
                // The sign of the cross product against the nearest route segment tells which side
                // of the route the label falls on; positive is stored as side 1, anything else as
                // 0.
                final float dot = Triangulator.crossProduct(t, s,
                        point1.latitude, point1.longitude,
                        point2.latitude, point2.longitude);
                final boolean isLeft = dot > 0f;
                final LabeledPoint labeledPoint = new LabeledPoint(t, s, (byte) (isLeft ? 1 : 0), capitalizeWords(name));
                labels.addElement(labeledPoint);
                // Recording the name stops later parts of the same road from getting another
                // label, since getRoadObjects checks this vector first.
                roadLabels.addElement(name);
                break;
            }
            prevDist = distance;
            prevPoint = point;
        }
    }

    /**
     * Get road map for all roads
     *
     * @param minBounds used to keep track of minimum bounds
     * @param bounds    the valid area to generate road objects
     * @param funcClass naming of highways
     */
    public void getRoadObjects(final BoundingBox minBounds,
                               final BoundingBox bounds,
                               final String funcClass,
                               final Vector roadObjects,
                               final Vector nameLabels,
                               final Point[] routePoints,
                               final int startIndex,
                               final int endIndex,
                               final int threshold) {
        // Without an open archive the method returns and leaves every output vector untouched.
        synchronized (this) {
            if (mapManager == null || geoDatabase == null) {
                return;
            }
        }
        try {
            final GeoDataset geoDataSet = mapManager.openLayerDataset(geoDatabase, "Transportation0");
            // The bounds are divided by the dataset's cell sizes to get the integer grid limits
            // the iterator query takes.
            final float scaleX = (float) geoDataSet.getCellSize(0);
            final float scaleY = (float) geoDataSet.getCellSize(1);
            final int[] max = new int[]{(int) (bounds.maxLat / scaleX),
                (int) (bounds.maxLon / scaleY)};
            final int[] min = new int[]{(int) (bounds.minLat / scaleX),
                (int) (bounds.minLon / scaleY)};
            GeoCursor cursor;
            synchronized (this) {
                cursor = geoDataSet.getIterator(funcClass, min, max, 0);
            }
            // Member indexes are looked up once from the cursor's class and then used for every
            // feature read.
            final short townField = cursor.getCurrentClass().findMemberIndex("NAME");
            final short classField = cursor.getCurrentClass().findMemberIndex("FUNC_CLASS");
            final PointArray tempResultPoints = new PointArray();
            final IntList tempEndpoints = new IntList();
            int type;
            final Vector objects = new Vector();
            String roadName;
            // One step object is reused for every feature the cursor advances to.
            GeoStep step = cursor.getStep();
            Vector roadLabels = new Vector();
            while (cursor.advance(step)) {
                roadName = step.getItem(townField).getString();
                type = step.getItem(classField).getByte();
                final byte stateKey;
                // Each FUNC_CLASS value picks the state key stored with the road's segments;
                // values 3 and 4 share a key, and any value outside 0 to 7 gets the same key as 0.
                switch (type) {
                case 0:
                    stateKey = (byte) 17;
                    break;
                case 1:
                    stateKey = (byte) 33;
                    break;
                case 2:
                    stateKey = (byte) 49;
                    break;
                case 3:
                case 4:
                    stateKey = (byte) 34;
                    break;
                case 5:
                    stateKey = (byte) 51;
                    break;
                case 6:
                    stateKey = (byte) 67;
                    break;
                case 7:
                    stateKey = (byte) 83;
                    break;
                default:
                    stateKey = (byte) 17;

                }
                // Each feature can have several parts; part j runs from the previous end offset (0
                // for the first part) to its own, so end offsets [3, 7] give points 0 to 2 and 3
                // to 6.
                step.readIndexed(tempResultPoints, tempEndpoints);
                final int endPoint = tempEndpoints.size();
                RoadSegment segment;
                for (int j = 0; j < endPoint; ++j) {
                    final int start = (j == 0 ? 0 : tempEndpoints.get(j - 1));
                    final int end = tempEndpoints.get(j);
                    final int length = end - start;
                    // Parts with no points are skipped.
                    if (length <= 0) {
                        continue;
                    }
                    final GeoPoint[] t = new GeoPoint[length];
                    final float[] points = new float[length * 2];
                    for (int i0 = 0, p = start; p < end; ++p, ++i0) {
                        float z = tempResultPoints.getX(p); // longitude
                        float q = tempResultPoints.getY(p); // latitude
                        // Grid coordinates are scaled back to degrees; GeoPoint takes latitude
                        // first, so the y value goes first.
                        final GeoPoint point = new GeoPoint(q * scaleY, z * scaleX);
                        t[i0] = point;
                        points[i0 * 2] = point.latitude;
                        points[i0 * 2 + 1] = point.longitude;
                        minBounds.includePosition(point); // update min and max bounding box
                    }
                    // Labels are only placed when a route is given, the name is longer than one
                    // character and the name has no label yet.
                    if (routePoints != null) {
                        if (roadName != null && roadName.length() > 1) {
                            if (!roadLabels.contains(roadName)) {
                                placeRoadLabel(threshold, roadLabels, nameLabels, roadName, t, startIndex, endIndex, routePoints);
                            }
                        }
                    }
                    segment = new RoadSegment(points, stateKey);
                    segment.computeOffsets();
                    objects.addElement(segment);
                }
            }
            // Segments are sorted before being appended, so roadObjects receives them in sorted
            // order rather than read order.
            Util.sortVectorInsertion(objects, 0);
            int i;
            final int len = objects.size();
            for (i = 0; i < len; ++i) {
                roadObjects.addElement((Releasable) objects.elementAt(i));
            }
        } catch (Throwable e) {
            Services.logger.log("Get road objects failed", e);
        }
    }

    /**
     * Get map objects from geo data
     *
     * @param minBounds   used to keep track of minimum bounds
     * @param bounds      the valid area to generate map objects
     * @param dataSetName eg. "Water", "Woodland", ...
     * @param type        object type stored with each segment
     * @param objects     the output vector
     */
    public void getMapObjects(final BoundingBox minBounds,
                              final BoundingBox bounds,
                              final String dataSetName,
                              final int type,
                              final Vector objects) {
        // Without an open archive the method returns and adds nothing.
        synchronized (this) {
            if (mapManager == null || geoDatabase == null) {
                return;
            }
        }
        try {
            final prirotor.GeoDataset geoDataSet = mapManager.openLayerDataset(geoDatabase, "Base0");
            final float scaleX = (float) geoDataSet.getCellSize(0);
            final float scaleY = (float) geoDataSet.getCellSize(1);
            final int[] max = new int[]{(int) (bounds.maxLat / scaleX),
                (int) (bounds.maxLon / scaleY)};
            final int[] min = new int[]{(int) (bounds.minLat / scaleX),
                (int) (bounds.minLon / scaleY)};
            GeoCursor cursor;
            synchronized (this) {
                // The dataset name chooses which feature type the iterator returns from the base
                // layer.
                cursor = geoDataSet.getIterator(dataSetName, min, max, 0);
            }
            final PointArray tempResultPoints = new PointArray();
            final IntList tempEndpoints = new IntList();
            GeoStep step = cursor.getStep();
            while (cursor.advance(step)) {
                step.readIndexed(tempResultPoints, tempEndpoints);
                int endPoint = tempEndpoints.size();
                // only the first part of each feature is used
                for (int j = 0; j < 1 && endPoint > 0; ++j) {
                    final int start = (j == 0 ? 0 : tempEndpoints.get(j - 1));
                    int end = tempEndpoints.get(j);
                    // A ring whose last point repeats its first loses that last point, so five
                    // stored points with equal ends give four.
                    if (end > start) {
                        // drop a closing point that repeats the first one
                        if (tempResultPoints.getX(end - 1) == tempResultPoints
                                .getX(start) && tempResultPoints.getY(end - 1) == tempResultPoints
                                .getY(start)) {
                            --end;
                        }
                    }
                    final int length = end - start;
                    // Fewer than three distinct points cannot form a triangle, so such features
                    // are skipped.
                    if (length <= 2) {
                        continue;
                    }
                    final float[] points = new float[length * 2];
                    for (int i0 = 0, p = start; p < end; ++p, ++i0) {
                        final float z = tempResultPoints.getX(p); // longitude
                        final float q = tempResultPoints.getY(p); // latitude
                        final GeoPoint point = new GeoPoint(q * scaleY, z * scaleX);
                        points[i0 * 2] = point.latitude;
                        points[i0 * 2 + 1] = point.longitude;
                        minBounds.includePosition(point); // update min and max bounding box
                    }
                    // The outline is split into triangles, and each piece becomes one segment
                    // tagged with the given type as a byte.
                    Vector parts = Triangulator.triangulate(points);
                    int i, len;

                    len = parts.size();
                    for (i = 0; i < len; ++i) {
                        objects.addElement(new RoadSegment((float[]) parts.elementAt(i), (byte) type));
                    }
                }
            }
        } catch (Throwable e) {
            Services.logger.log("Get map objects failed; " + e.getMessage());
        }
    }

    /**
     * @return name of first matching feature found
     */
    private String getGeoAttribute(final GeoDataset dataSet,
                                   final String iterName,
                                   final String className,
                                   final String field,
                                   final int[] min,
                                   final int[] max,
                                   final int[] point) {
        // Returns an empty string when nothing is found or the lookup fails.
        String name = "";
        try {
            // The field index comes from the class named by className, or from the iterator name
            // when className is null.
            final short nameField = dataSet.getClassByName(className == null ? iterName : className)
                    .findMemberIndex(field);
            GeoCursor cursor;
            synchronized (this) {
                // Only features within 15 units of the point, in the same units as the point, pass
                // the filter.
                cursor = new ProximityFilter(
                        dataSet.getIterator(iterName, min, max, 0), point, 15);
            }
            GeoStep step = cursor.getStep();
            // Stops at the first feature with a non-empty name; a null name becomes "" through
            // capitalizeWords, so the search continues past it.
            while (cursor.advance(step) && name.length() == 0) {
                name = step.getItem(nameField).getString();
                name = capitalizeWords(name);
            }
        } catch (Exception e) {
            Services.logger.log("Get geo attribute failed; " + e.getMessage());
        }
        return name;
    }

    /**
     * Get the address at point p. This is done lazily, i.e. not very fast but
     * good enough.
     */
    public Address getAddress(final GeoPoint p) {
        // An empty address is returned when the archive is not open.
        final Address address = new Address();
        synchronized (this) {
            if (mapManager == null || geoDatabase == null) {
                return address;
            }
        }
        // Longitude first, both in micro-degrees, matching the box limits built below.
        final int[] point = new int[]{p.getLongitudeMicro(), p.getLatitudeMicro()};
        final int[] max = new int[2], min = new int[2];
        try {
            GeoDataset dataSet = mapManager.openLayerDataset(geoDatabase, "Transportation0");
            String name;
            name = null;
            // The search box starts at 15 either side of the point and grows by 10 on each of up
            // to five tries: 15, 25, 35, 45, 55.
            int k = 15;
            iterExpand:
            for (int i = 0; i < 5; ++i, k += 10) {
                // greedy approach, search street at final point, expand iterator if necessary
                max[0] = point[0] + k;
                max[1] = point[1] + k;
                min[0] = point[0] - k;
                min[1] = point[1] - k;
                address.setStreet(getGeoAttribute(dataSet, "Road", null, "NAME", min, max, point));
                // getGeoAttribute returns "" when nothing is found, which setStreet stores as null,
                // so the box grows until a street is found.
                if (address.getStreet() != null) {
                    break iterExpand;
                }
            }
            // City, region, country and district are searched in the last box tried, which is the
            // one where the street was found or else the largest.
            dataSet = mapManager.openLayerDataset(geoDatabase, "Base0");
            name = getGeoAttribute(dataSet, "City", null, "NAME", min, max, point);
            address.setCity(name);
            address.setRegion(getGeoAttribute(dataSet, "AdminArea", null, "STATE", min, max, point));
            address.setCountryCode(getGeoAttribute(dataSet, "AdminArea", null, "COUNTRY", min, max, point));
            address.setDistrict(
                    getGeoAttribute(dataSet, "LandUseA", "City", "NAME", min, max, point));
        } catch (DataException ignore) {
            Services.logger.log("Failed to get get address, " + ignore.getMessage());
        } catch (ConfigException ignore) {
            Services.logger.log("Failed to get get address, bad configuration, " + ignore.getMessage());
        }
        return address;
    }

    /**
     * Failures in loading the map config are only logged.
     */
    @Override
    public void onFailed(Object aObject, Object aObject1, Object aObject2, String s) {
        Services.logger.log(
                "Hybrid map creation error: " + aObject + " " + aObject1 + " " + aObject2 + " " + s);
    }

    @Override
    public void onInit() {
    }

    @Override
    public void onConfiguring() {
    }

    /**
     * These load events are only logged.
     */
    @Override
    public void onLoaded(Object aObject, Object aObject1, Object aObject2, Object aObject3) {
        Services.logger.log(
                "Hybrid map creation event: " + aObject + " " + aObject1 + " " + aObject2 + " "
                        + aObject3);
    }

    /**
     * A failed map load turns hybrid mode off, so later startInitThread calls do nothing, and
     * still sends the ready message so waiting screens do not wait forever.
     */
    @Override
    public void onError(Exception e) {
        Services.logger.log("Error creating hybrid map " + e);
        HybridSettings.setEnabled(false);
        // The handler is copied to a local first, so a setHandler(null) on another thread between
        // the check and the send cannot cause a null pointer.
        final Handler h = handler;
        if (h != null) {
            h.sendEmptyMessage(6);
        }
    }

    /**
     * Runs on the main looper, where waitUntilReady posted the load.
     */
    @Override
    public void onLoaded(GeoMap map) {
        Services.logger.log("Hybrid map created");
        hybridMap = map;
        for (int i = 0, n = hybridMap.getLayerCount(); i < n; ++i) {
            // Layers are made synchronous right after loading, so renderMap draws each tile in one
            // pass.
            hybridMap.getLayer(i).setSynchronous(true);
        }
        // Read into a local for the same reason as in onError.
        final Handler h = handler;
        if (h != null) {
            h.sendEmptyMessage(6);
        }
        Services.logger.log(
                "Hybrid map database initialized in " + (System.currentTimeMillis() - startTime)
                        + " ms");
    }

    /**
     * Passing null stops the ready messages.
     */
    public void setHandler(final Handler handler) {
        this.handler = handler;
    }

    /**
     * TileLoader.requestTiles ignores requests until this is true.
     */
    public boolean hasHybridMap() {
        return hybridMap != null;
    }
}

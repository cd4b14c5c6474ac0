/*
 * Holds a route's table of index records and loads its parts on demand. The constructor parses the
 * index bytes into RouteInfo records, each giving a part's bounding box, level, accumulated length
 * and accumulated time. It then reads the totals from the last record and counts the leading
 * level-0 records. loadPart creates parts lazily and hands them to the loader, and onPartData
 * parses the bytes that arrive and sends ROUTE_LOADED_EVENT to every registered listener. This
 * object's monitor guards the parts array and the listener field, and once the route is closed no
 * new parts load and arriving data is ignored.
 */
package prirotor;

import com.mivalor.debug.Logger;
import com.mivalor.util.ImmutableList;
import prirotor.config.LoadListener;
import prirotor.io.BitReader;

public final class Route {
    private static final Logger logger = Logger.get("prirotor.Route");
    public static final Object ROUTE_LOADED_EVENT = "Route Data Loaded Event";
    /**
     * Shared RouteInfo record type, built once by initRouteInfoType and reused by every route.
     */
    private static TypeDescriptor routeInfoType = null;
    private final ClusterData data;
    private final String routeId;
    private final double latitude;
    private final double longitude;
    private final int accLength;
    private final int accTime;
    private final int levelZeroCount;
    private final int levelOneCount;
    private final RoutePart2[] parts;
    private ImmutableList listeners = ImmutableList.empty();
    private final RoutePart loader;
    private volatile boolean closed = false;

    private Route(String routeId, double latitude, double longitude, byte[] content, RoutePart loader) {
        Route.initRouteInfoType();
        this.data = new ClusterData();
        this.data.initialize(Route.routeInfoType);
        this.routeId = routeId;
        this.latitude = latitude;
        this.longitude = longitude;
        BitReader reader = new BitReader();
        reader.load(content, 0, content.length);
        try {
            this.data.readData(reader);
        }
        catch (DataException ex) {
            // Corrupt index bytes turn into an Error, so construction never returns a half-read
            // route.
            throw new Error(ex.getMessage());
        }
        // Record positions here are zero-based; readInt and getLevel shift them by one before
        // reading.
        this.accLength = this.readInt(this.data.getCount() - 1, 5);
        this.accTime = this.readInt(this.data.getCount() - 1, 6);
        int lvl0 = 0;
        boolean hasLvl1 = false;
        // Counts the run of level-0 records from the start, and the first nonzero level ends the
        // run. levelOneCount is then 1 if any record follows, else 0. Example: levels 0,0,0,1,1
        // give counts 3 and 1.
        for (int i = 0; i < this.data.getCount(); ++i) {
            if (this.getLevel(i) != 0) {
                hasLvl1 = true;
                break;
            }
            ++lvl0;
        }
        this.levelZeroCount = lvl0;
        this.levelOneCount = hasLvl1 ? 1 : 0;
        this.parts = new RoutePart2[this.data.getCount()];
        this.loader = loader;
    }

    Route(String baseUrl, String routeId, double latitude, double longitude, byte[] content) {
        this(routeId, latitude, longitude, content, new RemoteRoutePartLoader(!baseUrl.endsWith("/") ? baseUrl + "/" : baseUrl, routeId));
    }

    private static synchronized void initRouteInfoType() {
        // acquire runs on every construction, before the early return; close calls release once
        // per route.
        ArchiveLoader.acquire();
        if (Route.routeInfoType != null) {
            return;
        }
        TypeDescriptor type = new TypeDescriptor("RouteInfo", (short) 1);
        // Member order fixes the field indexes that readInt and getLevel use: 0 to 3 for the box,
        // 4 for level, 5 for acc_length and 6 for acc_time.
        type.copyMembers("xmin", TypeRegistry.typeAt(0));
        type.copyMembers("ymin", TypeRegistry.typeAt(0));
        type.copyMembers("xmax", TypeRegistry.typeAt(0));
        type.copyMembers("ymax", TypeRegistry.typeAt(0));
        type.copyMembers("level", TypeRegistry.typeAt(2));
        type.copyMembers("acc_length", TypeRegistry.typeAt(0));
        type.copyMembers("acc_time", TypeRegistry.typeAt(0));
        Route.routeInfoType = type;
    }

    public final void addListener(LoadListener listener) {
        synchronized (this) {
            // The field is reassigned under the lock, and notifyListeners reads it once and
            // iterates that reference outside the lock.
            this.listeners = this.getListeners().append(listener);
        }
    }

    private void notifyListeners() {
        ImmutableList listeners = this.getListeners();
        for (int i = 0; i < listeners.size(); ++i) {
            ((LoadListener) listeners.elementAt(i)).onLoaded(ROUTE_LOADED_EVENT, null, null, null);
        }
    }

    private ImmutableList getListeners() {
        synchronized (this) {
            return this.listeners;
        }
    }

    public final int getPartCount(int level) {
        // Only levels 0 and 1 are known, and any other level returns -1.
        if (level < 0 || level > 1) {
            return -1;
        }
        if (level == 0) {
            return this.levelZeroCount;
        }
        return this.levelOneCount;
    }

    public final void loadInBounds(int level, int xmin, int ymin, int xmax, int ymax) {
        synchronized (this) {
            if (this.closed) {
                return;
            }
            int i = 0;
            while (i < this.data.getCount()) {
                // Requests only parts that do not exist yet, whose box overlaps the query and
                // whose level matches.
                if (this.parts[i] == null && this.matchesLevelInBox(level, i, xmin, ymin, xmax, ymax)) {
                    this.loadPart(i);
                }
                ++i;
            }
        }
    }


    final void onPartData(RoutePart2 part, byte[] data) {
        // closed is volatile, so this check works without the lock, and data arriving after close
        // is dropped.
        if (this.closed) {
            return;
        }
        BitReader reader = new BitReader();
        reader.load(data, 0, data.length);
        try {
            part.readFrom(reader);
        }
        catch (DataException ex) {
            Route.logger.error(ex.getMessage() + " Route closed.");
            // A parse failure closes the whole route, yet listeners are still notified below.
            this.close();
        }
        this.notifyListeners();
    }

    private short getLevel(int see) {
        return this.data.getShortAt(see + 1, (short) 4);
    }

    private int readInt(int see, int offset) {
        return this.data.getIntAt(see + 1, (short) offset);
    }

    final boolean matchesLevelInBox(int level, int info, int xmin, int ymin, int xmax, int ymax) {
        return this.isInBox(info, xmin, ymin, xmax, ymax) && this.getLevel(info) == level;
    }

    final boolean isInBox(int see, int xmin, int ymin, int xmax, int ymax) {
        // Inclusive overlap test, so boxes that share only a border still count. Example: a record
        // spanning x 0 to 10 against a query from 10 to 20 passes, since 0<=20 and 10>=10.
        boolean minx = this.readInt(see, 0) <= xmax;
        boolean miny = this.readInt(see, 1) <= ymax;
        boolean maxx = this.readInt(see, 2) >= xmin;
        boolean maxy = this.readInt(see, 3) >= ymin;
        return minx && miny && maxx && maxy;
    }

    final int getAccTime(int info) {
        return this.readInt(info, 6);
    }

    public final RoutePart2 getPart(int level, int index, boolean autoload) {
        RoutePart2 part;
        synchronized (this) {
            // Level-1 parts follow all level-0 parts in the array, so their index is offset by
            // levelZeroCount.
            part = this.parts[index + (level == 0 ? 0 : this.levelZeroCount)];
            if (part != null && part.isLoaded()) {
                return part;
            }
            // Returns null while a part is still loading. autoload starts a load only when no part
            // exists yet, and the part is returned only if it is already marked loaded when
            // loadPart returns.
            if (part == null && autoload) {
                this.loadPart(index + (level == 0 ? 0 : this.levelZeroCount));
                part = this.parts[index + (level == 0 ? 0 : this.levelZeroCount)];
                if (part != null && part.isLoaded()) {
                    return part;
                }
            }
        }
        return null;
    }

    private void loadPart(int index) {
        synchronized (this) {
            if (this.closed) {
                return;
            }
            if (this.parts[index] != null) {
                return;
            }
            // The part is stored before load is called, so any later call, including one made
            // during load, finds it and does not start a second load.
            this.parts[index] = new RoutePart2(this, index);
            this.loader.load(this.parts[index]);
        }
    }

    public final void close() {
        synchronized (this) {
            if (this.closed) {
                return;
            }
            this.closed = true;
            // Only the first close sets the flag and releases the archive hold.
            ArchiveLoader.release(true);
        }
    }

    static String buildUrl(String baseUrl, String routeId, int seqno) {
        // Example: base "b/", id "r1" and seqno -1 give "b/GetRoute?id=r1&seqno=-1".
        return baseUrl + "GetRoute?id=" + routeId + "&seqno=" + seqno;
    }
}

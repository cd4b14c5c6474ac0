/*
 * Builds requests to the application server, runs each on its own thread, and turns the binary
 * reply into listener events. Static factories assemble a query string, sometimes a binary body,
 * plus a numeric requestType; the constructor adds the server context and starts the thread, and
 * run hands the object to Services.network. The reader must be supplied through setReader before
 * dispatchResponse, which picks one parser by requestType; each parser reads fields in exact wire
 * order and reports through listener.onEvent or onByteEvent. Static state is shared by all
 * requests: the host-fallback switch, queued server messages with syncId, the active-request table
 * and the last tile activity time.
 */
package se.pridatra.request;

import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import se.pridatra.core.AppCore;
import se.pridatra.core.ColorPalette;
import se.pridatra.core.Settings;
import se.pridatra.model.Address;
import se.pridatra.model.Advertisement;
import se.pridatra.model.BoundingBox;
import se.pridatra.model.DownloadItem;
import se.pridatra.model.ExpiringBlob;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.ItemTable;
import se.pridatra.model.Itinerary;
import se.pridatra.model.Journey;
import se.pridatra.model.JourneyLeg;
import se.pridatra.model.Label;
import se.pridatra.model.ListingInfo;
import se.pridatra.model.MapTile;
import se.pridatra.model.MapType;
import se.pridatra.model.Media;
import se.pridatra.model.Notice;
import se.pridatra.model.Page;
import se.pridatra.model.TypedItem;
import se.pridatra.model.Rating;
import se.pridatra.model.RecordedTrack;
import se.pridatra.model.Report;
import se.pridatra.model.ReviewList;
import se.pridatra.model.Route;
import se.pridatra.model.Route2;
import se.pridatra.model.RouteOptions;
import se.pridatra.model.ScaledTile;
import se.pridatra.model.SearchQuery;
import se.pridatra.model.ServiceRecord;
import se.pridatra.model.Step;
import se.pridatra.model.TimedBlob;
import se.pridatra.model.TreeItem;
import se.pridatra.model.TripReport;
import se.pridatra.model.TripSummary;
import se.pridatra.model.Waypoint;
import se.pridatra.model.RecentHistory;
import se.pridatra.nav.route.LegacyRouteData;
import se.pridatra.nav.route.RouteData;
import se.pridatra.route.RouteInfo;
import se.pridatra.route.TrafficMessage;
import se.pridatra.route.TrafficSituation;
import se.pridatra.speech.DriveRoute;
import se.pridatra.speech.JunctionBase;
import se.pridatra.speech.SpeechItem;
import se.pridatra.support.FrameSink;
import se.pridatra.support.Services;
import se.pridatra.support.Timestamp;
import se.pridatra.util.PersistenceStore;
import se.pridatra.util.Position;
import se.pridatra.util.SpeedSample;
import se.pridatra.util.Util;

/**
 * One instance carries one server call from URL building to result delivery. The instance is also
 * its own default listener, so a caller that passes no listener still gets retry handling in
 * onEvent while error callbacks are dropped by the empty onByteEvent.
 */
public final class Request extends Thread implements MessageListener, Refreshable
{
    /**
     * Set by cancel or setCancelled and cleared again by a type-12 retry in onEvent. Most parsers
     * still consume their data but skip delivery when it is true, and the chunked byte readers
     * stop filling their arrays as soon as it turns true.
     */
    private boolean cancelled;
    /**
     * Wall-clock milliseconds at construction, exposed through getCreationTime.
     */
    private long creationTime;
    /**
     * Null from construction until setReader supplies the response stream. Parsers for compressed
     * replies replace it with Services.network.decompress(reader), so every read after that point
     * comes from the decompressed stream.
     */
    private DataReader reader;
    /**
     * Selects both the startup delay in runRequest and the parser in dispatchResponse. Type 32 is
     * the tile request, and its presence in activeRequests holds back the delayed types.
     */
    public int requestType;
    /**
     * Holds "/" + configServerContext + "/" + servlet + "?" + params. buildFullUrl copies it into
     * fullUrl, and enableCompression and setUrl change it in place.
     */
    private String url;
    /**
     * Null until buildFullUrl runs; getFullUrl returns whatever was last built.
     */
    private String fullUrl;
    /**
     * True for every request made by the public constructor. The private constructor takes it as
     * an argument, and compatCheck, registerUser and accountRequest pass false so that
     * buildFullUrl sends no lang, mid or user parameters.
     */
    private boolean includeSession;
    /**
     * Binary request body, or null when the call carries only URL parameters; getBodyLength
     * reports null as -1.
     */
    private byte[] body;
    /**
     * Caller context handed back to the parser. Each parser casts it to the type its factory
     * stored, for example a DriveRoute for route types or a Float for tiles, so a mismatch between
     * factory and requestType throws ClassCastException.
     */
    public Object payload;
    /**
     * Second caller context slot, read by a few parsers such as readTileStream (a TrafficSituation
     * or null) and readMetaDetails (an Object[] holding kind and index).
     */
    public Object extra;
    /**
     * Never null after construction, because both constructors fall back to this.
     */
    private MessageListener listener;
    private int connectionType;
    /**
     * Chooses configAltServerPort over configServerPort in buildBaseUrl.
     */
    private boolean useAltPort;
    /**
     * Decides whether cancel reports -10 or -13 to the listener; isFallback exposes it.
     */
    private boolean fallbackFlag;
    /**
     * Set by shouldRetry once it has flipped the shared host choice for this request.
     */
    private boolean hostSwitched;
    private boolean ignoreErrors;
    /**
     * Remembers which host the last buildBaseUrl call used, since useAltHost can change between
     * calls.
     */
    private boolean lastUsedFallback;
    /**
     * Retry counter kept for the network layer through getRetries and setRetries; nothing in this
     * class changes it.
     */
    private int retries;
    /**
     * Shared by all requests: when true, currentHost returns the fallback host. shouldRetry
     * toggles it, so one failing request moves every later request to the other host.
     */
    public static boolean useAltHost;
    /**
     * Cleared whenever shouldRetry switches hosts.
     */
    public static boolean hostChecked;
    /**
     * Queue of server messages of types 1, 4 and 5. Every change happens while holding the
     * Vector's own lock, and saveMessages persists it together with syncId.
     */
    public static Vector pendingMessages;
    /**
     * Sent as the mid parameter by buildFullUrl. readMessages sets it from the server's resync
     * count and readDeviceInfo resets it to 0 after registration.
     */
    public static int syncId;
    /**
     * Time of the last registerRequest(null); 0 means no request has finished yet, which idleTime
     * reports as -1.
     */
    private static long idleSince;
    /**
     * Last time a tile request was built or answered. runRequest waits until it is three seconds
     * old before sending the delayed request types.
     */
    public static long lastActivityTime;
    /**
     * Number of vector maps asked for per route call, 100 from the static initializer. mapComplete
     * derives the last map id from it: first id 5 gives lmid 5 + 100 - 1 = 104.
     */
    public static int mapsPerRequest;
    /**
     * Maps each Request that is currently loading to a text label. Every access synchronizes on
     * the table itself; readMaps adds entries and registerRequest(null) removes them.
     */
    public static Hashtable activeRequests;

    /**
     * Public path used by nearly all factories: the connection type and port choice come from
     * locationSettings and session data is always included. The thread starts before the
     * constructor returns.
     */
    public Request(int requestType, String url, StringBuffer params, byte[] postBody, Object payload, Object extra, MessageListener chainedListener)
    {
        fallbackFlag = false;
        hostSwitched = false;
        ignoreErrors = false;
        lastUsedFallback = false;
        creationTime = System.currentTimeMillis();
        body = null;
        reader = null;
        // Read at construction, so changing the setting later does not affect a request already
        // created.
        connectionType = AppCore.getInstance().locationSettings.brightness;
        useAltPort = AppCore.getInstance().locationSettings.reverseDirection;
        this.requestType = requestType;
        // Example: context "nav", servlet "User" and params "cmd=eula" give "/nav/User?cmd=eula".
        // A null params buffer would append the text "null".
        this.url = (new StringBuilder()).append("/").append(AppCore.getInstance().settings.getString("configServerContext")).append("/").append(url).append("?").append(params).toString();
        includeSession = true;
        body = postBody;
        this.payload = payload;
        this.extra = extra;
        listener = chainedListener;
        // Defaulting to this keeps every later listener call free of null checks.
        if(listener == null)
        {
            listener = this;
        }
        // start() comes last so the new thread sees every field already assigned; any assignment
        // moved after it would race with runRequest.
        start();
    }

    /**
     * Same as the public constructor except that the caller chooses session inclusion, connection
     * type and alternate port. It is used for calls made before or during registration, when no
     * user key can be sent yet.
     */
    private Request(int requestType, String url, StringBuffer params, byte[] postBody, Object payload, Object extra, MessageListener chainedListener, boolean includeSession, int connectionType, boolean useAltPort)
    {

        fallbackFlag = false;
        hostSwitched = false;
        ignoreErrors = false;
        lastUsedFallback = false;
        creationTime = System.currentTimeMillis();
        body = null;
        reader = null;
        this.requestType = requestType;
        this.url = (new StringBuilder()).append("/").append(AppCore.getInstance().settings.getString("configServerContext")).append("/").append(url).append("?").append(params).toString();
        body = postBody;
        this.payload = payload;
        this.extra = extra;
        listener = chainedListener;
        if(listener == null)
        {
            listener = this;
        }
        this.includeSession = includeSession;
        this.connectionType = connectionType;
        this.useAltPort = useAltPort;
        start();
    }

    @Override
    public void run()
    {
        // Runs on this request's own thread. onEvent may call runRequest again later on whatever
        // thread delivers the retry event.
        runRequest();
    }

    /**
     * Either submits at once or first waits for tile traffic to go quiet, then passes this object
     * to Services.network.submit, which performs the transfer.
     */
    public void runRequest() {
        switch(requestType) {
            // Local search, position lookup, ad list, ad image and message upload wait here. The
            // loop sleeps in 100 ms steps while lastActivityTime is under 3000 ms old, and any
            // type-32 entry in activeRequests resets that time. Example: a tile reply parsed at
            // t=0 lets a request made at t=1000 leave the loop at about t=3000, unless a tile
            // request is still registered, which keeps pushing the time forward.
            case 15:
            case 22:
            case 49:
            case 50:
            case 52:
                // wait until no tile request has been active for three seconds
                while(System.currentTimeMillis() - lastActivityTime < 3000) {
                    try {
                        sleep(100L);
                    } catch(InterruptedException exception) {
                    }

                    // Scans under the table's lock because network threads add and remove entries
                    // concurrently; finding one tile request is enough, so the scan stops there.
                    synchronized(activeRequests) {
                        Enumeration enumeration = activeRequests.keys();

                        while(enumeration.hasMoreElements()) {
                            Request request = (Request)enumeration.nextElement();
                            if(request.requestType == 32) {
                                lastActivityTime = System.currentTimeMillis();
                                break;
                            }
                        }
                    }
                }
                // falls through
            default:
                // Reached by every type, including the delayed ones once the wait loop ends.
                Services.network.submit(this);
        }
    }

    /**
     * Precondition: setReader has supplied the response stream. Types without a case, such as 18
     * or 28, deliver nothing. An IOException from any parser becomes a single onByteEvent with
     * code -10 and a log entry; other Throwables propagate to the caller.
     */
    public void dispatchResponse() throws Throwable {

        try {
            switch(requestType) {
                case 1:
                    readDeviceStatus();
                    break;
                case 2:
                    readTwoInts();
                    break;
                case 3:
                    readObject();
                    break;
                case 4:
                    readText();
                    break;
                case 5:
                    readStartupConfig();
                    break;
                case 6:
                case 7:
                    readTileStream();
                    break;
                case 8:
                    readSubResults();
                    break;
                case 9:
                    readMapTiles();
                    break;
                case 10:
                    readTrafficInfo();
                    break;
                case 11:
                    readResultList();
                    break;
                case 12:
                    readDeviceInfo();
                    break;
                case 13:
                    readMessages();
                    break;
                case 14:
                    updateAccount();
                    break;
                case 15:
                    readCompressedBlock();
                    break;
                case 16:
                    readRouteInfo();
                    break;
                case 17:
                    readSubscription();
                    break;
                case 19:
                    readSettingsInfo();
                    break;
                case 20:
                    readFlag();
                    break;
                case 21:
                    readString3();
                    break;
                case 22:
                    readPosition();
                    break;
                case 23:
                    readDestinationUpdates();
                    break;
                case 24:
                    readUserStrings();
                    break;
                case 25:
                    readVectorResult();
                    break;
                case 26:
                    deliverOk();
                    break;
                case 27:
                    readString();
                    break;
                case 29:
                    readStringValue();
                    break;
                case 30:
                    readStringArray();
                    break;
                case 31:
                    readPacketStream();
                    break;
                case 32:
                    readTiledMaps();
                    break;
                case 33:
                    readStringOnly();
                    break;
                case 34:
                    deliverNone();
                    break;
                case 35:
                    readMixedValues();
                    break;
                case 36:
                    readZippedBlock();
                    break;
                case 38:
                    readSearchResult();
                    break;
                case 45:
                    readAdCategories();
                    break;
                case 58:
                    readLookupText();
                    break;
                case 59:
                    readTileBlocks();
                    break;
                case 60:
                    readCodeText();
                    break;
                case 61:
                    readItemInfo();
                    break;
                case 62:
                    readAvailability();
                    break;
                case 63:
                    deliverNoop();
                    break;
                case 64:
                    deliverEmpty();
                    break;
                case 65:
                    readMetaDetails();
                    break;
                case 66:
                    readMetaUpdate();
                    break;
                case 47:
                    readNamedList();
                    break;
                case 48:
                    readSingleString();
                    break;
                case 49:
                    readEntries();
                    break;
                case 50:
                    readDataBlock();
                    break;
                case 51:
                    readRouteOptions();
                    break;
                case 52:
                    deliverStored();
                    break;
                case 53:
                    readRecordArray();
                    break;
                case 54:
                    readIntStrings();
                    break;
                case 56:
                    readVersionInfo();
                    break;
                case 68:
                    readAdData();
                    break;
                case 69:
                    deliverNullResult();
                    break;
                case 70:
                    readSingleValue();
                    break;
                case 71:
                    readBoolStrings();
                    break;
                case 72:
                    readTileData();
                    break;
                case 73:
                    readUserInfo();
                    break;
                case 74:
                    readBoolText();
                    break;
                case 75:
                    readFloatData();
                    break;
                case 90:
                    readBlockList();
                    break;
                case 91:
                    readPinResult();
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            // The error event goes out after whatever events the parser already delivered, so a
            // listener can receive partial results followed by -10.
            listener.onByteEvent(this, requestType, (byte) -10, null);
            Services.logger.error("IOException: ", e);
        }

    }

    /**
     * Wire order: status byte, two tiny strings, then a Label only when the status is 0. The
     * result is {Integer status, name, pin, Label or null}.
     */
    private void readPinResult() throws IOException {
        byte errorCode = reader.readByte();
        String cmdName = reader.readTinyString();
        String pin = reader.readTinyString();
        Label label = (errorCode == 0) ? new Label(reader) : null;
        Object[] resultArr = {new Integer(errorCode), cmdName, pin, label};
        listener.onEvent(this, requestType, resultArr);
    }

    /**
     * Node types 1 and 2 carry no item list, and for them both arrays stay null. Every other type
     * has a short count followed by pairs of (short id, int cost). The payload is echoed as the
     * last array element.
     */
    private void readBlockList() throws IOException {
        byte nodeType = reader.readByte();
        String id = reader.readTinyString();
        String name = reader.readTinyString();
        short itemCount = 0;
        int[] itemIds = null;
        int[] itemCosts = null;

        if(nodeType != 1 && nodeType != 2) {
            itemCount = reader.readShort();
            itemIds = new int[itemCount];
            itemCosts = new int[itemCount];
            for(int i = 0; i < itemCount; ++i) {
                itemIds[i] = reader.readShort();
                itemCosts[i] = reader.readInt();
            }

        }
        Object[] resultArr = {new Integer(nodeType), id, name, itemIds, itemCosts, payload};
        listener.onEvent(this, requestType, resultArr);
    }

    /**
     * A leading false delivers a null result without reading anything further. When true, the
     * eight fields are read in this exact order and delivered as strings, except the flag, which
     * is boxed.
     */
    private void readUserInfo() throws IOException {
        Object[] resultArr = null;

        if(reader.readBoolean()) {
            String session = reader.readTinyString();

            boolean flag = reader.readBoolean();
            String con = reader.readString();
            String bokadIn = reader.readString();
            String trips = reader.readString();
            String points = reader.readString();
            String versionName = reader.readString();
            String logsize = reader.readString();
            resultArr = new Object[]{session, new Boolean(flag), con, bokadIn, trips, points, versionName, logsize};
        }

        listener.onEvent(this, requestType, resultArr);
    }

    private void deliverNullResult() throws IOException {
        listener.onEvent(this, requestType, null);
    }

    /**
     * The payload object is filled in place and prepared before the same instance is delivered, so
     * the caller gets back the object it supplied.
     */
    private void readTileData() throws IOException {
        LegacyRouteData tile = (LegacyRouteData) payload;
        tile.read(reader);
        tile.prepare();
        listener.onEvent(this, requestType, tile);
    }

    private void readString() throws IOException {
        String s = reader.readTinyString();
        listener.onEvent(this, requestType, s);
    }

    /**
     * Delivers {Route2, payload}. The Route2 is always parsed, so the stream is consumed even when
     * cancellation suppresses the event.
     */
    private void readDeviceStatus() throws IOException {
        Object[] result = new Object[2];
        result[0] = new Route2(reader);
        result[1] = payload;
        if(!cancelled) {
            listener.onEvent(this, requestType, result);
        }

    }

    /**
     * Short count followed by that many Advertisement records, all built with the same fixed
     * constructor arguments.
     */
    private void readEntries() throws IOException {

        int numEntries = reader.readShort();
        Advertisement[] ads = new Advertisement[numEntries];

        for(int i = 0; i < numEntries; ++i) {
            ads[i] = new Advertisement(reader, 0, 9, true, true);
        }

        listener.onEvent(this, requestType, ads);
    }

    /**
     * An int length followed by that many image bytes. A length of 0 or less reads nothing more
     * and delivers null.
     */
    private void readDataBlock() throws IOException {

        int len = reader.readInt();

        SpeedSample data = null;
        if(len > 0) {
            byte[] bytes = new byte[len];
            reader.readFullyInto(bytes);
            data = Services.imageFactory.decodeImage(bytes);
        }

        listener.onEvent(this, requestType, data);
    }

    private void readText() throws IOException {
        String msg = reader.readTinyString();
        listener.onEvent(this, requestType, msg);
    }

    /**
     * Wire order: string, tiny string id, optional RouteInfo behind a boolean, then a short count
     * of int hashes. The payload is the avoid type that avoidRequest stored, and it becomes the
     * route info subtitle.
     */
    private void readSearchResult() throws IOException {
        String s = reader.readString();
        String searchId = reader.readTinyString();
        RouteInfo routeInfo = null;

        if(reader.readBoolean()) {
            routeInfo = new RouteInfo(reader);
            routeInfo.subtitle = (String) payload;
        }

        short code = reader.readShort();
        int[] hashes = new int[code];

        for(int i = 0; i < hashes.length; ++i) {
            hashes[i] = reader.readInt();
        }

        Object[] resultArr = {s, searchId, routeInfo, hashes};
        listener.onEvent(this, requestType, resultArr);
    }

    private void deliverNone() {
        listener.onEvent(this, requestType, null);
    }

    /**
     * The single byte from read() is stored in the static UserManager.mode before the listener
     * hears about it; the event itself carries no data.
     */
    private void readFlag() throws IOException {
        UserManager.mode = reader.read();
        listener.onEvent(this, requestType, null);
    }

    /**
     * The two ints are passed to GeoPoint unchanged and in the order received.
     */
    private void readTwoInts() throws IOException {
        int int1 = reader.readInt();
        int int2 = reader.readInt();
        GeoPoint geoPoint = new GeoPoint(int1, int2);
        listener.onEvent(this, requestType, geoPoint);
    }

    /**
     * The record is always parsed; cancellation only suppresses delivery.
     */
    private void readObject() throws IOException {
        Route2 route = new Route2(reader);
        if(!cancelled) {
            listener.onEvent(this, requestType, route);
        }

    }

    /**
     * Delivers the payload untouched; sendMessages stores its message count there, so the listener
     * receives that Integer.
     */
    private void deliverStored() throws IOException {
        listener.onEvent(this, requestType, payload);
    }

    private void deliverEmpty() {
        listener.onEvent(this, requestType, null);
    }

    /**
     * The reply is a stream of records, each a code byte, an int length and a body, ended by code
     * 0, which delivers null as the end marker. Every recognised record updates the payload Page
     * in place and delivers {page, Integer code, extras}, so all events share one Page instance.
     * Codes outside 1 to 11 are skipped by their length.
     */
    private void readDestinationUpdates() throws IOException {
        Page destination = (Page) payload;

        while(true) {
            byte code = reader.readByte();

            if(code == 0) {
                listener.onEvent(this, requestType, null);
                return;
            }

            // The length is read for every record, but only the unknown-code branch and code 7 use
            // it; the other codes parse their own fields.
            int len = reader.readInt();
            Services.logger.info("destInfo " + code + " " + len);
            Object[] result = null;

            switch(code) {
                // The address string replaces the page name only while the name still equals
                // string-table entry 38. The Address is stored on the page and included as the
                // third element, or null when the flag is false.
                case 1: {
                    Object address = null;

                    if(reader.readBoolean()) {
                        String addr = reader.readString();
                        if(Services.stringTable.getString(38).equals(destination.getName())) {
                            destination.setName(addr);
                        }

                        address = destination.content = new Address(reader);
                    }

                    result = new Object[]{destination, new Integer(1), address};
                    break;
                }
                // Null strings keep the old title, description and label. flags is reset to 0 in
                // every case.
                case 2: {
                    String title = reader.readString();
                    String desc = reader.readString();
                    String label = reader.readTinyString();
                    destination.title = (title == null) ? destination.title : title;
                    destination.description = (desc == null) ? destination.description : desc;
                    destination.label = (label == null) ? destination.label : label;
                    destination.flags = 0;
                    result = new Object[]{destination, new Integer(2)};
                    break;
                }
                case 3: {
                    String kw = reader.readTinyString();
                    destination.label = kw;
                    result = new Object[]{destination, new Integer(3)};
                    break;
                }
                // -1 in either the distance or the duration means no value and yields null. The
                // time text formats duration plus timestamp: duration 600 with timestamp 3600
                // passes 4200 to formatDuration. The raw timestamp is also delivered as an
                // Integer.
                case 4: {
                    int distance = reader.readInt();
                    String ds = (distance == -1) ? null : Util.formatDistance(distance, false, false, false);

                    int duration = reader.readInt();
                    String adverts = reader.readString();
                    int timestamp = reader.readInt();
                    Object ts = null;
                    if(duration != -1) {
                        ts = Util.formatDuration(duration + timestamp);
                    }

                    result = new Object[]{destination, new Integer(4), ds, ts, adverts, new Integer(timestamp)};
                    break;
                }
                // Like code 4, except the duration is formatted on its own without the timestamp
                // added.
                case 5: {
                    int dist = reader.readInt();
                    String km = (dist == -1) ? null : Util.formatDistance(dist, false, false, false);
                    int dur = reader.readInt();
                    Object min = null;
                    if(dur != -1) {
                        min = Util.formatDuration(dur);
                    }

                    String directory = reader.readString();
                    int time = reader.readInt();
                    result = new Object[]{destination, new Integer(5), km, min, directory, new Integer(time)};
                    break;
                }
                // -1 yields null; any other value is formatted as a clock time.
                case 6: {
                    int len1 = reader.readInt();
                    Object start = (len1 == -1) ? null : Util.formatClock(len1, false, 1);
                    result = new Object[]{destination, new Integer(6), start};
                    break;
                }
                // Raw bytes sized by the record length header. When cancellation stops the read
                // early, the rest of the array stays zero.
                case 7: {
                    byte[] bytes = readBytesOfLength(reader, len);
                    result = new Object[]{destination, new Integer(7), bytes};
                    break;
                }
                case 8: {
                    destination.data = new ExpiringBlob(reader);
                    result = new Object[]{destination, new Integer(8)};
                    break;
                }
                // Only kinds 2, 3, 4 and 6 attach a blob and produce an event. For those kinds a
                // false flag attaches null. Other kinds produce no event.
                case 9: {
                    byte kind = reader.readByte();
                    ExpiringBlob blob = null;

                    if(kind == 2 || kind == 3 || kind == 4 || kind == 6) {
                        if(reader.readBoolean()) {
                            blob = new ExpiringBlob(reader);
                        }

                        destination.attachData(blob, kind);
                        result = new Object[]{destination, new Integer(9)};
                    }
                    break;
                }
                case 10: {
                    destination.readChildren(reader);
                    result = new Object[]{destination, new Integer(10)};
                    break;
                }
                case 11: {
                    Rating rating = new Rating(reader);
                    result = new Object[]{destination, new Integer(11), rating};
                    break;
                }
                default:
                    // skip may consume fewer bytes than asked, so the loop repeats until the whole
                    // record body has been passed over.
                    while(len > 0) {
                        len -= (int) reader.skip(len);
                    }
            }

            if(result != null) {
                listener.onEvent(this, requestType, result);
            }
        }
    }

    /**
     * Parses the startup sync reply to syncRequest from a decompressed stream. It updates notices,
     * category tree, item table, locale, cell position, string table, features, timeouts and map
     * versions, schedules one settings save, and finally delivers StartupData. Every block must be
     * read in this order even when its content is ignored.
     */
    private void readStartupConfig() throws IOException {

        reader = Services.network.decompress(reader);
        Settings settings = AppCore.getInstance().locationSettings;

        // read() returns an unsigned byte, so the count ranges from 0 to 255. Notices of
        // unsupported types are read and then dropped. Type 6 is replaced by two notices built
        // from string-table entries 572 and 548.
        int noticeCount = reader.read();
        if(noticeCount > 0) {
            Vector notices = new Vector();

            for(int i = 0; i < noticeCount; ++i) {
                Notice notice = new Notice(reader);

                if(notice.isSupportedType()) {
                    if(notice.type == 6) {
                        notices.addElement(new Notice((short) 20, Services.stringTable.getString(572)));
                        notices.addElement(new Notice((short) 21, Services.stringTable.getString(548)));
                    } else {
                        notices.addElement(notice);
                    }
                }
            }

            // Sent only when the count is above zero, even if every notice was dropped and the
            // vector is empty.
            Services.network.sendAll(notices);
        }

        // A new tree arrives as raw bytes. Pinned history entries are removed before the tree
        // loads, and the bytes are persisted in block 6 so they can be reloaded later.
        if(reader.readBoolean()) {
            byte[] bytes = new byte[reader.readInt()];
            reader.readFullyInto(bytes);
            RecentHistory.INSTANCE.removePinned();
            TreeItem.load(bytes);
            PersistenceStore.writeBlock(6, bytes, false);
        }

        if(reader.readBoolean()) {
            ItemTable.load(reader, 1000);
        }

        // Java evaluates arguments left to right, so the three strings are consumed in parameter
        // order.
        settings.setPendingLocale(reader.readString(), reader.readString(), reader.readString());

        // Coordinates arrive as ints scaled by 100000: 5933000 becomes 59.33. The short that
        // follows is stored as the fix age.
        if(reader.readBoolean()) {
            float lat = (float) reader.readInt() / 100000.0F;
            float lon = (float) reader.readInt() / 100000.0F;
            Waypoint fix = new Waypoint(lat, lon, -1);
            fix.age = reader.readShort();
            AppCore.getInstance().mapController.setCellPosition(fix);
        }

        // The string table is replaced only when the count is positive; a count of 0 leaves the
        // previous table in place.
        short count = reader.readShort();
        if(count > 0) {
            settings.stringTable = new String[count][2];

            for(int i = 0; i < count; ++i) {
                settings.stringTable[i][0] = reader.readString();
                settings.stringTable[i][1] = reader.readString();
            }
        }

        boolean validPurchase = reader.readBoolean();
        String trialInfo = reader.readString();
        int trialMessageCount = reader.read();
        int trialHitCount = reader.read();
        int trialKilometers = reader.read();
        int adCount = reader.read();
        // Seconds since the epoch, handed to each Page so its time-relative fields can be set.
        int currentTime = (int) (System.currentTimeMillis() / 1000L);
        Page[] ads = new Page[adCount];

        for(int i = 0; i < adCount; ++i) {
            ads[i] = new Page(reader, currentTime, 9);
        }

        Vector trafficRegions = readLocations(reader);
        // syncRequest stores a Boolean (hasAltServer) as payload; any other payload type throws
        // here.
        Boolean temp = (Boolean) payload;
        StartupData data = new StartupData(temp.booleanValue(), validPurchase, trialInfo, trialMessageCount, trialHitCount, trialKilometers, ads, trafficRegions);
        long features = reader.readLong();

        // Without an active route finder, features & -32769 clears the bit worth 32768 and keeps
        // all others: 0x18000 becomes 0x10000.
        if(Services.routeFinder != null && Services.routeFinder.isActive()) {
            settings.setFeatures(features);
        } else {
            settings.setFeatures(features & -32769);
        }

        // Demo mode is switched off whenever the new features leave hasTurnByTurn false.
        if(settings.isDemoMode() && !settings.hasTurnByTurn) {
            settings.setDemoMode(false);
        }

        // Three of these shorts are seconds multiplied into milliseconds (30 becomes 30000); the
        // other two are stored unchanged.
        settings.routeTimeout = reader.readShort() * 1000;
        settings.routeTimeoutSec = reader.readShort();
        settings.fallbackTimeoutMs = reader.readShort() * 1000;
        settings.fallbackTimeoutSec = reader.readShort();
        settings.fallbackTimeout = reader.readShort() * 1000;
        int mapVersionCount = reader.readInt();
        String s = "Loader.parse_DESTINATIONSYNC, mapversions: " + mapVersionCount;
        Services.logger.info(s);
        int[][] mapVersionInfos = new int[mapVersionCount][3];

        // Each entry is three ints stored at columns 0, 2 and 1 in that order, so column 1 holds
        // the third int received, which the log line reports as the map version.
        for(int i = 0; i < mapVersionCount; ++i) {
            mapVersionInfos[i][0] = reader.readInt();
            mapVersionInfos[i][2] = reader.readInt();
            mapVersionInfos[i][1] = reader.readInt();
            s = "Loader.parse_DESTINATIONSYNC, mapType: " + mapVersionInfos[i][0] + ", mapVersion: " + mapVersionInfos[i][1];
            Services.logger.info(s);
        }

        settings.setTileRanges(mapVersionInfos);
        settings.serverUrl = reader.readString();
        settings.scheduleSave();
        listener.onEvent(this, requestType, data);
    }

    private void readStringValue() throws IOException {
        String s = reader.readLongString();
        listener.onEvent(this, requestType, s);
    }

    /**
     * Short count followed by that many RouteOptions records.
     */
    private void readRouteOptions() throws IOException {

        short sampleCount = reader.readShort();
        RouteOptions[] options = new RouteOptions[sampleCount];

        for(int i = 0; i < sampleCount; ++i) {
            options[i] = new RouteOptions(reader);
        }

        listener.onEvent(this, requestType, options);
    }

    private void readSingleString() throws IOException {
        String s = reader.readTinyString();
        listener.onEvent(this, requestType, s);
    }

    /**
     * One description is shared by every item. Each item sends its version before its name, while
     * DownloadItem takes name first, followed by a short count of (file name, long size) parts.
     */
    private void readNamedList() throws IOException {

        String description = reader.readString();
        short mapCount = reader.readShort();
        DownloadItem[] maps = new DownloadItem[mapCount];

        for(int i = 0; i < mapCount; ++i) {
            String version = reader.readString();
            String name = reader.readString();
            DownloadItem map = new DownloadItem(name, version, description);

            short fileCount = reader.readShort();
            for(int j = 0; j < fileCount; ++j) {
                map.addPart(reader.readString(), reader.readLong());
            }

            maps[i] = map;
        }

        listener.onEvent(this, requestType, maps);
    }

    /**
     * The review list is attached to the page's special child, and the page itself is delivered.
     */
    private void readMetaUpdate() throws IOException {

        Page destination = (Page) payload;
        ReviewList reviewList = new ReviewList(reader);
        destination.findSpecialChild().setPayload(reviewList);
        listener.onEvent(this, requestType, destination);
    }

    /**
     * extra must be {Integer kind, Integer index}, and updates start at the sibling after that
     * index. Each step reads a continue flag and then a has-data flag, and the index advances
     * either way. Example: index 2 with steps (true,false), (true,true), false updates only
     * sibling 4 and delivers the page once.
     */
    private void readMetaDetails() throws IOException {

        Page destination = (Page) payload;

        Object[] context = (Object[]) extra;
        int kind = ((Integer) context[0]).intValue();
        int index = ((Integer) context[1]).intValue() + 1;
        Vector siblings = destination.getButtonsOfKind(kind);

        while(reader.readBoolean()) {
            if(reader.readBoolean()) {
                ServiceRecord record = (ServiceRecord) siblings.elementAt(index);
                record.setPayload(new ExpiringBlob(reader));
                listener.onEvent(this, requestType, destination);
            }

            ++index;
        }
    }

    /**
     * Parsed with its boolean argument set to false and delivered as a single object.
     */
    private void readAvailability() throws IOException {
        TripReport summary = new TripReport(reader, false);
        listener.onEvent(this, requestType, summary);
    }

    private void readItemInfo() throws IOException {

        TripSummary item = new TripSummary(reader);
        listener.onEvent(this, requestType, item);
    }

    /**
     * Array initialisers evaluate left to right, so the wire order is byte, tiny, tiny, tiny,
     * string, tiny, short, matching the array positions.
     */
    private void readVersionInfo() throws IOException {
        Object[] result = new Object[]{new Integer(reader.readByte()), reader.readTinyString(), reader.readTinyString(), reader.readTinyString(), reader.readString(), reader.readTinyString(), new Integer(reader.readShort())};
        listener.onEvent(this, requestType, result);
    }

    /**
     * The listener receives the decompressed stream itself and parses the content; this method
     * reads nothing beyond the compression wrapper.
     */
    private void readCompressedBlock() throws IOException {

        reader = Services.network.decompress(reader);
        if(!cancelled) {
            listener.onEvent(this, requestType, reader);
        }

    }

    /**
     * High-load map loading without traffic: it skips onTick and the first-map traffic read in
     * readMaps. The listener must implement ExtendedListener, or the cast throws.
     */
    private void readMapTiles() throws IOException {
        DriveRoute route = (DriveRoute) payload;
        readMaps(reader, route, true, null, (ExtendedListener)listener);
    }

    /**
     * The reply has no counts. It holds one length-prefixed blob per text and then one per
     * junction, in the order mediaRequest listed them in the URL, so the two Vectors must not
     * change between request and reply. Results go into the items through loadMedia, and no
     * listener event is sent.
     */
    private void readTileBlocks() throws IOException {

        Vector texts = (Vector) payload;
        Vector junctions = (Vector) extra;
        int index = 0;
        byte[] bytes = null;

        while(index < texts.size()) {
            bytes = new byte[reader.readInt()];
            reader.readFullyInto(bytes);
            ((SpeechItem) texts.elementAt(index)).loadMedia(bytes);
            ++index;
        }

        for(index = 0; index < junctions.size(); ++index) {
            bytes = new byte[reader.readInt()];
            reader.readFullyInto(bytes);
            ((JunctionBase) junctions.elementAt(index)).loadMedia(bytes);
        }

    }

    /**
     * Wire order: int resync count, short message count, messages. Types 1, 4 and 5 are queued,
     * type 2 writes upgrade data into Settings, type 3 is forwarded through Services.network.send,
     * and other types are dropped.
     */
    private void readMessages() throws IOException {

        int resyncCount = reader.readInt();
        short msgCount = reader.readShort();
        Vector messages = new Vector();

        for(int i = 0; i < msgCount; ++i) {
            Message2 msg = new Message2(reader);
            messages.addElement(msg);
        }

        // Saving starts before the queue changes; the queue itself is persisted by saveMessages
        // inside the lock.
        AppCore.getInstance().locationSettings.scheduleSave();
        Vector pushes = new Vector();

        // Queueing, the syncId update and persistence happen under the queue lock, so
        // deleteMessages cannot interleave and storage stays consistent with memory.
        synchronized(pendingMessages) {
            for(int i = 0; i < messages.size(); ++i) {
                Message2 msg = (Message2) messages.elementAt(i);

                switch(msg.type) {
                    case 1:
                    case 4:
                    case 5:
                        pendingMessages.addElement(msg);
                        break;
                    case 2:
                        Settings settings = Settings.getInstance();
                        settings.lastQuery = msg.url;
                        settings.timeZoneOffset = msg.upgradeBuildNr;
                        settings.trialTime = 0L;
                        settings.trialFlag = true;
                        settings.licenseKey = msg.title;
                        settings.licenseUrl = msg.subtitle;
                        Services.logger.info("Upgrade message received upgradeToBuildNr=" + msg.upgradeBuildNr);
                        break;
                    case 3:
                        pushes.addElement(msg);
                }
            }

            syncId = resyncCount;
            saveMessages();
        }

        // These sends run after the lock is released, so Services.network.send never runs while
        // holding pendingMessages.
        for(int i = 0; i < pushes.size(); ++i) {
            Services.network.send((Message2) pushes.elementAt(i));
        }

        Services.imageFactory.flush();
    }

    /**
     * Delivers {Address, original GeoPoint} so the caller can match the reply to the position it
     * asked about.
     */
    private void readPosition() throws IOException {
        GeoPoint loc = (GeoPoint) payload;
        Object[] result = new Object[]{new Address(reader), loc};
        listener.onEvent(this, requestType, result);
    }

    private void readLookupText() throws IOException {
        String s = reader.readTinyString();
        listener.onEvent(this, requestType, s);
    }

    /**
     * Same handling as readCompressedBlock, used for the online-search reply.
     */
    private void readZippedBlock() throws IOException {

        reader = Services.network.decompress(reader);
        if(!cancelled) {
            listener.onEvent(this, requestType, reader);
        }

    }

    /**
     * Unsigned byte counts: up to 255 routes, each with up to 255 steps. The whole array is built
     * before cancellation is checked.
     */
    private void readAdCategories() throws IOException {
        int routeCount = reader.read();
        Route[] routes = new Route[routeCount];

        for(int i = 0; i < routeCount; ++i) {
            int stepCount = reader.read();
            Step[] steps = new Step[stepCount];

            for(int j = 0; j < stepCount; ++j) {
                Step t = new Step(reader);
                steps[j] = t;
            }

            routes[i] = new Route(steps);
        }

        if(!cancelled) {
            listener.onEvent(this, requestType, routes);
        }

    }

    /**
     * Only two of the three slots are filled; the third stays null.
     */
    private void readCodeText() throws IOException {

        Object[] resultArr = new Object[3];
        resultArr[0] = new Integer(reader.readByte());
        resultArr[1] = reader.readTinyString();
        listener.onEvent(this, requestType, resultArr);
    }

    private void readFloatData() throws IOException {

        Object[] resultArr = new Object[5];
        boolean bolVal = reader.readBoolean();
        String s1 = reader.readTinyString();
        float flt = reader.readFloat();
        String s2 = reader.readString();
        int intVal = reader.readInt();

        resultArr[0] = new Boolean(bolVal);
        resultArr[1] = s1;
        resultArr[2] = new Float(flt);
        resultArr[3] = s2;
        resultArr[4] = new Integer(intVal);

        listener.onEvent(this, requestType, resultArr);
    }

    private void readBoolText() throws IOException {
        Object[] resultArr = new Object[2];
        boolean bolVal = reader.readBoolean();
        String s = reader.readTinyString();
        resultArr[0] = new Boolean(bolVal);
        resultArr[1] = s;
        listener.onEvent(this, requestType, resultArr);
    }

    /**
     * Slot 2 is the caller's payload, placed between the wire fields, so array positions do not
     * follow read order.
     */
    private void readAdData() throws IOException {

        Object[] resultArr = new Object[8];
        String html = reader.readTinyString();
        String title = reader.readTinyString();
        float flt = reader.readFloat();
        String s = reader.readString();
        int intVal = reader.readInt();
        String description = reader.readString();
        int clickCount = reader.readInt();

        resultArr[0] = html;
        resultArr[1] = title;
        resultArr[2] = payload;
        resultArr[3] = new Float(flt);
        resultArr[4] = s;
        resultArr[5] = new Integer(intVal);
        resultArr[6] = description;
        resultArr[7] = new Integer(clickCount);

        listener.onEvent(this, requestType, resultArr);
    }

    private void readSingleValue() throws IOException {
        Object[] resultArr = new Object[1];
        String s = reader.readTinyString();
        resultArr[0] = s;
        listener.onEvent(this, requestType, resultArr);
    }

    private void readMixedValues() throws IOException {

        Object[] resultArr = new Object[6];
        boolean bolVal = reader.readBoolean();
        String s = reader.readTinyString();
        short shortVal = reader.readShort();
        String text = reader.readString();
        String url = reader.readTinyString();
        int intVal = reader.readShort();
        resultArr[0] = new Boolean(bolVal);
        resultArr[1] = s;
        resultArr[2] = new Short(shortVal);
        resultArr[3] = text;
        resultArr[4] = url;
        resultArr[5] = new Integer(intVal);
        listener.onEvent(this, requestType, resultArr);
    }

    /**
     * Fields are read in this exact order. Progress is reported as halfway before the long string,
     * which may be large. After parsing, the session id resets to 0, and the account is flagged
     * for backup when the server URL differs from the stored profile id. The second byte, here
     * named longitude, is saved as mapMode.
     */
    private void readDeviceInfo() throws IOException {

        Object[] resultArr = new Object[9];
        byte latitude = reader.readByte();
        resultArr[0] = new Byte(latitude);
        byte longitude = reader.readByte();
        resultArr[1] = new Byte(longitude);
        String language = reader.readString();
        resultArr[2] = language;
        String country = reader.readString();
        resultArr[3] = country;
        String key = reader.readString();
        resultArr[4] = key;
        String altKey = reader.readTinyString();
        resultArr[5] = altKey;
        String token = reader.readString();
        resultArr[6] = token;
        String skey = reader.readTinyString();
        resultArr[7] = skey;
        Services.imageFactory.setProgress(this, 50, 100);
        String value = reader.readLongString();
        resultArr[8] = value;
        syncId = 0;

        if(!UserManager.getServerUrl().equals(AppCore.getInstance().locationSettings.profileId)) {
            AppCore.getInstance().locationSettings.useBackup = true;
        }

        AppCore.getInstance().locationSettings.profileId = UserManager.getServerUrl();
        AppCore.getInstance().locationSettings.mapMode = longitude;
        AppCore.getInstance().locationSettings.scheduleSave();
        listener.onEvent(this, requestType, resultArr);
    }

    /**
     * The route header is read and delivered first, so the listener has a route before any maps
     * arrive. Next come an unsigned byte count of longs for onSizes, one boolean that is read and
     * discarded, and then the maps. extra is the TrafficSituation from the route factory, or null
     * when traffic was not requested.
     */
    private void readTileStream() throws IOException {
        DriveRoute route = (DriveRoute) payload;
        ExtendedListener xlistener = (ExtendedListener) listener;
        route.read(reader);
        listener.onEvent(this, requestType, route);
        int sizeLen = reader.read();
        long[] dataSizes = new long[sizeLen];
        for(int i = 0; i < sizeLen; i++) {
            dataSizes[i] = reader.readLong();
        }

        xlistener.onSizes(route, dataSizes);
        reader.readBoolean();

        readMaps(reader, route, false, (TrafficSituation)extra, xlistener);
    }

    /**
     * Element 0 is the payload; each further element is {Integer distance, Integer time, Address
     * or null}. A leading byte per entry is read and discarded. Example: a count of 2 gives a
     * 3-element array.
     */
    private void readSubResults() throws IOException {

        int totalSize = reader.read();
        Object[] resultArr = new Object[totalSize + 1];

        resultArr[0] = payload;

        for(int i = 0; i < totalSize; i++) {
            reader.read();
            int distance = reader.readInt();
            int time = reader.readInt();

            Address addr = null;
            if(reader.readBoolean()) {
                addr = new Address(reader);
            }

            Object[] indexArr = new Object[3];
            indexArr[0] = new Integer(distance);
            indexArr[1] = new Integer(time);
            indexArr[2] = addr;

            resultArr[i + 1] = indexArr;
        }

        listener.onEvent(this, requestType, resultArr);
    }

    private void readStringOnly() throws IOException {
        String s = reader.readTinyString();
        listener.onEvent(this, requestType, s);
    }

    /**
     * The seven strings alternate between the two string encodings, starting with readString, so
     * each position has a fixed encoding.
     */
    private void readStringArray() throws IOException {

        String[] result = new String[7];
        result[0] = reader.readString();
        result[1] = reader.readTinyString();
        result[2] = reader.readString();
        result[3] = reader.readTinyString();
        result[4] = reader.readString();
        result[5] = reader.readTinyString();
        result[6] = reader.readString();
        listener.onEvent(this, requestType, result);
    }

    private void readBoolStrings() throws IOException {
        Object[] resultArr = new Object[3];
        boolean bolVal = reader.readBoolean();
        String s1 = reader.readString();
        String s2 = reader.readTinyString();
        resultArr[0] = new Boolean(bolVal);
        resultArr[1] = s1;
        resultArr[2] = s2;
        listener.onEvent(this, requestType, resultArr);
    }

    /**
     * Progress is shown as halfway before the records are parsed.
     */
    private void readRecordArray() throws IOException {

        Services.imageFactory.setProgress(this, 50, 100);
        byte count = reader.readByte();
        ListingInfo[] items = new ListingInfo[count];

        for(int i = 0; i < items.length; ++i) {
            items[i] = new ListingInfo(reader);
        }

        listener.onEvent(this, requestType, items);
    }

    private void readIntStrings() throws IOException {

        Object[] obj = new Object[3];
        obj[0] = new Integer(reader.readByte());
        obj[1] = reader.readTinyString();
        obj[2] = reader.readTinyString();
        listener.onEvent(this, requestType, obj);
    }

    /**
     * mapMode is saved before the remaining strings are read, so it persists even if a later read
     * fails.
     */
    private void readSettingsInfo() throws IOException {

        Object[] obj = new Object[3];
        AppCore.getInstance().locationSettings.mapMode = reader.readByte();
        AppCore.getInstance().locationSettings.scheduleSave();
        obj[0] = reader.readTinyString();
        obj[1] = reader.readString();
        obj[2] = reader.readString();
        listener.onEvent(this, requestType, obj);
    }

    /**
     * Images, media and legs must be read in this order, because Media refers to the decoded image
     * Vector and JourneyLeg refers to the media Vector. Image lengths are unsigned shorts of up to
     * 65535 bytes, and the counts are signed bytes.
     */
    private void readRouteInfo() throws IOException {

        reader = Services.network.decompress(reader);
        String key = reader.readTinyString();
        String title = reader.readTinyString();
        String distance = reader.readString();
        byte imageCount = reader.readByte();
        Vector images = new Vector(imageCount);

        for(int i = 0; i < imageCount; ++i) {
            byte[] bytes = new byte[reader.readUnsignedShort()];
            reader.readFullyInto(bytes);
            images.addElement(Services.imageFactory.decodeImage(bytes));
        }

        byte mediaCount = reader.readByte();
        Vector media = new Vector(mediaCount);

        for(int i = 0; i < mediaCount; ++i) {
            media.addElement(new Media(reader, images));
        }

        byte legCount = reader.readByte();
        Vector legs = new Vector(legCount);

        for(int i = 0; i < legCount; ++i) {
            legs.addElement(new JourneyLeg(reader, media));
        }

        String s2 = reader.readTinyString();
        String s3 = reader.readTinyString();
        String arrival = reader.readString();
        String departure = reader.readString();
        String descr = reader.readTinyString();
        String price = reader.readString();
        boolean refund = reader.readBoolean();
        Journey journey = new Journey(key, title, legs, s2, s3, arrival, departure, distance, descr, price, refund);
        Services.logger.info("[Loader. parseResponse()] delivering sub info");
        if(!cancelled) {
            listener.onEvent(this, requestType, journey);
        }

    }

    private void readString3() throws IOException {
        String s = reader.readString();
        listener.onEvent(this, requestType, s);
    }

    /**
     * The tile reply. It sets lastActivityTime to hold back the delayed request types, delivers
     * the map configuration array first, then one ScaledTile per image and finally null as the end
     * marker. requestDpi is the pixPerLon float that tilesRequest stored as payload.
     */
    private void readTiledMaps() throws IOException {
        long currentTime = System.currentTimeMillis();
        lastActivityTime = currentTime;
        short imageCount = reader.readShort();
        float pixPerLon = reader.readFloat();
        int theme = reader.readByte();
        boolean touchControl = reader.readBoolean();
        String mapUrl = reader.readString();
        byte rotateImages = reader.readByte();
        String mapWeatherUrl = reader.readString();
        String copyright = reader.readTinyString();
        String key = reader.readString();
        String features = reader.readString();
        String mapTransparencyKey = reader.readString();
        float requestDpi = ((Float) payload).floatValue();
        int typeCount = reader.read();
        MapType[] types = new MapType[typeCount];
        for(int i = 0; i < typeCount; i++) {
            types[i] = new MapType(reader);
        }

        Services.logger.warn("Tilesap parse_TILED_MAPS pixPerLon " + pixPerLon + " requestPixPerLon " + requestDpi);

        Object[] config = new Object[10];
        config[0] = new Integer(theme);
        config[1] = new Boolean(touchControl);
        config[2] = mapUrl;
        config[3] = new Integer(rotateImages);
        config[4] = mapWeatherUrl;
        config[5] = copyright;
        config[6] = key;
        config[7] = features;
        config[8] = mapTransparencyKey;
        config[9] = types;

        listener.onEvent(this, requestType, config);
        int imageCounter = 0;

        while(imageCounter < imageCount) {
            short compression = reader.readShort();
            int gridX = reader.readInt();
            int gridY = reader.readInt();
            int imageWidth = reader.readInt();
            int imageHeight = reader.readInt();

            boolean providesPreload = reader.readBoolean();
            long parentId = -1L;

            // Only compression 1 carries a parent id and inline image bytes; other tiles are
            // created without image data.
            if(compression == 1) {
                parentId = reader.readLong();
            }

            // An expiry already in the past becomes now plus 86400000 ms, so each tile is kept for
            // at least 24 hours.
            long expiry = reader.readLong();
            if(expiry < currentTime) {
                expiry = currentTime + 86400000L;
            }

            byte[] imageData = compression == 1 ? readBytes(reader, false) : null;
            MapTile tile = Services.imageFactory.createFrame(compression, imageWidth, imageHeight, gridX, gridY, pixPerLon, providesPreload, parentId, expiry, imageData);

            // A cancelled request still parses every tile to keep the stream aligned, but reports
            // each one as error -13 instead of delivering it.
            if(!cancelled) {
                ScaledTile st = new ScaledTile(tile, requestDpi);
                listener.onEvent(this, requestType, st);
            } else {
                listener.onByteEvent(this, requestType, (byte) -13, null);
            }

            ++imageCounter;
        }

        if(!cancelled) {
            listener.onEvent(this, requestType, null);
        }

    }

    /**
     * One event per entry; the last element flags the final entry. Example: a count of 3 gives the
     * flags false, false, true. A count of 0 delivers nothing at all.
     */
    private void readResultList() throws IOException {
        int resultCount = reader.read();
        for(int idx = 0; idx < resultCount; idx++) {
            int imgId = reader.readInt();

            String info1 = reader.readTinyString();
            String info2 = reader.readTinyString();

            Object[] resultArr = new Object[4];
            resultArr[0] = new Integer(imgId);
            resultArr[1] = info1;
            resultArr[2] = info2;
            resultArr[3] = new Boolean(idx == resultCount - 1);

            listener.onEvent(this, requestType, resultArr);
        }
    }

    /**
     * The payload situation is filled in place and delivered together with the route from extra,
     * as {route, situation}.
     */
    private void readTrafficInfo() throws IOException {

        TrafficSituation situation = (TrafficSituation) payload;
        DriveRoute route = (DriveRoute) extra;
        situation.read(reader, true);
        Object[] obj = new Object[2];
        obj[0] = route;
        obj[1] = situation;
        listener.onEvent(this, requestType, obj);
    }

    private void readVectorResult() throws IOException {
        Vector v = readLocations(reader);
        listener.onEvent(this, requestType, v);
    }

    private void readUserStrings() throws IOException {

        Object[] resultArr = new Object[7];
        byte currentDate = reader.readByte();
        resultArr[0] = new Integer(currentDate);
        String features = reader.readTinyString();
        resultArr[1] = features;
        // This local named extra hides the field of the same name inside this method.
        String extra = reader.readTinyString();
        resultArr[2] = extra;
        String natLang = reader.readTinyString();
        resultArr[3] = natLang;
        String posLang = reader.readString();
        resultArr[4] = posLang;
        String routeTravelMode = reader.readTinyString();
        resultArr[5] = routeTravelMode;
        int routePreference = reader.readShort();
        resultArr[6] = new Integer(routePreference);

        listener.onEvent(this, requestType, resultArr);
    }

    private void deliverOk() throws IOException {
        listener.onEvent(this, requestType, null);
    }

    private void deliverNoop() {
        listener.onEvent(this, requestType, null);
    }

    /**
     * If the server URL differs from the stored profile id, the backup flag is set; the id is then
     * updated and a settings save is scheduled.
     */
    private void updateAccount() throws IOException {
        if(!UserManager.getServerUrl().equals(AppCore.getInstance().locationSettings.profileId)) {
            AppCore.getInstance().locationSettings.useBackup = true;
        }

        AppCore.getInstance().locationSettings.profileId = UserManager.getServerUrl();
        AppCore.getInstance().locationSettings.scheduleSave();
        listener.onEvent(this, requestType, null);
    }

    /**
     * One array is reused for every item: slots 2 and 3 are overwritten before each event, so a
     * listener that keeps the array sees only the last item. A final null event marks the end.
     */
    private void readPacketStream() throws IOException {

        String content = reader.readString();
        int itemCount = reader.read();
        Object[] obj = new Object[4];
        obj[0] = content;
        obj[1] = payload;
        obj[2] = null;
        obj[3] = null;

        for(int i = 0; i < itemCount; i++) {
            String name = reader.readString();
            // High-load read, so download progress is reported while the bytes arrive.
            byte[] dta = readBytes(reader, true);
            SpeedSample packet = Services.imageFactory.decodeImage(dta);
            obj[2] = name;
            obj[3] = packet;
            listener.onEvent(this, requestType, obj);
        }

        listener.onEvent(this, requestType, null);
    }

    /**
     * The payload Itinerary parses the decompressed stream itself and is delivered as the result.
     */
    private void readSubscription() throws IOException {

        reader = Services.network.decompress(reader);
        Itinerary s = (Itinerary) payload;
        s.readPayload(reader);
        if(!cancelled) {
            listener.onEvent(this, requestType, s);
        }

    }

    /**
     * Polls the server for queued messages (type 13). The revision and device type come from
     * configuration; dl is added only when a download location is configured.
     */
    public static Request forMessages() {

        StringBuffer params = new StringBuffer(200);
        params.append("cmd=message2&bnr=");
        params.append(AppCore.getInstance().settings.getString("configRevision"));
        params.append("&u=");
        params.append(AppCore.getInstance().settings.getString("configDeviceType"));
        String downloadLocation = AppCore.getInstance().settings.getString("configDownloadLocation");
        if(downloadLocation != null) {
            params.append("&dl=");
            params.append(Util.encodeUrl(downloadLocation));
        }

        return new Request(13, "User", params, null, null, null, null);
    }

    /**
     * Sends only the address parts that are non-null, each URL-encoded. Coordinates go as
     * micro-degree integers, and forceOneHit asks for a single match.
     */
    public static Request lookupAddress(Address address, GeoPoint loc, boolean oneHit, Object payload, MessageListener listener) {
        StringBuffer req = new StringBuffer();
        req.append("cmd=adr4");
        if(address.getCountryCode() != null) {
            req.append("&country=");
            req.append(Util.encodeUrl(address.getCountryCode()));
        }

        if(address.getRegion() != null) {
            req.append("&region=");
            req.append(Util.encodeUrl(address.getRegion()));
        }

        if(address.getCity() != null) {
            req.append("&city=");
            req.append(Util.encodeUrl(address.getCity()));
        }

        if(address.getDistrict() != null) {
            req.append("&citypart=");
            req.append(Util.encodeUrl(address.getDistrict()));
        }

        if(address.getPostalCode() != null) {
            req.append("&postal=");
            req.append(Util.encodeUrl(address.getPostalCode()));
        }

        if(address.getStreet() != null) {
            req.append("&street=");
            req.append(Util.encodeUrl(address.getStreet()));
        }

        if(address.getHouseNumber() != null) {
            req.append("&number=");
            req.append(Util.encodeUrl(address.getHouseNumber()));
        }

        if(oneHit) {
            req.append("&forceOneHit=1");
        }

        if(loc != null) {
            req.append("&la=");
            req.append(loc.getLatitudeMicro());
            req.append("&lo=");
            req.append(loc.getLongitudeMicro());
        }

        return new Request(1, "Lookup", req, null, payload, null, listener);
    }

    public static Request adImage(String adId, int adType, int maxWidth, MessageListener listener) {
        // The ad type is stored as payload, so the result handler can tell which kind of image
        // came back.
        StringBuffer params = (new StringBuffer()).append("cmd=getImgAd").append("&id=" + adId).append("&type=" + adType).append("&bw=" + maxWidth);
        return new Request(50, "Ad", params, null, new Integer(adType), null, listener);
    }

    /**
     * Ad list request (type 49), which runRequest holds back during tile activity. am marks demo
     * mode, and cad is sent only when cross ads are requested, with the value 4.
     */
    public static Request adRequest(int adType, GeoPoint location, int adCount, String title, int maxWidth, int maxHeight, boolean isPreview, boolean useCrossAd, MessageListener listener) {
        StringBuffer req = new StringBuffer();
        req.append("cmd=getAd3");
        req.append("&la=" + location.getLatitudeMicro());
        req.append("&lo=" + location.getLongitudeMicro());
        req.append("&bs=" + maxWidth + "x" + maxHeight);
        req.append("&type=");
        req.append(adType);
        req.append("&max=" + adCount);
        if(title != null) {
            req.append("&prev=");
            req.append(Util.encodeUrl(title));
        }

        if(isPreview) {
            req.append("&hybrid=1");
        }

        if(AppCore.getInstance().locationSettings.isDemoMode()) {
            req.append("&am=1");
        }

        int types = 0;
        if(useCrossAd) {
            types = 4;
        }

        if(types != 0) {
            req.append("&cad=" + types);
        }

        return new Request(49, "Ad", req, null, null, null, listener);
    }


    /**
     * Route avoidance request (type 38). Destinations from startIndex onward are renumbered from
     * 0: 5 points with startIndex 2 give ndest=3 and la0..la2 taken from points 2 to 4. The avoid
     * type is kept as payload for readSearchResult.
     */
    public static Request avoidRequest(String avoidType, Waypoint currLoc, Vector points, int startIndex, int routeType, MessageListener listener) {
        int pointCount = points.size();

        StringBuffer params = new StringBuffer();
        params.append("cmd=avoidInfo");
        params.append("&compr=g");
        params.append("&fla=");
        params.append(currLoc.getLatitudeMicro());
        params.append("&flo=");
        params.append(currLoc.getLongitudeMicro());
        params.append("&dir=");
        params.append(currLoc.heading);
        params.append("&spd=");
        params.append(Services.mathUtil.roundToInt(currLoc.speed));
        params.append("&prcsn=");
        params.append(currLoc.age);
        params.append("&rm=");
        params.append(routeType);
        params.append("&ndest=" + (pointCount - startIndex));

        int index = 0;

        for(int i = startIndex; i < pointCount; ++i) {
            Page dst = (Page) points.elementAt(i);

            GeoPoint g = dst.location;
            params.append("&la" + index + "=");
            params.append(g.getLatitudeMicro());
            params.append("&lo" + index + "=");
            params.append(g.getLongitudeMicro());
            Address address = dst.content;

            if(address != null && address.getStreet() != null) {
                params.append("&sn" + index + "=");
                params.append(Util.encodeUrl(address.getStreet()));
            }

            ++index;
        }

        params.append("&avoid=" + avoidType);
        return new Request(38, "Route", params, null, avoidType, null, listener);
    }

    /**
     * Compatibility check (type 20) built without session data and with the connection type and
     * port chosen by the caller, so it can test a specific transport.
     */
    public static Request compatCheck(MessageListener listener, int connectionType, boolean useAltPort) {
        StringBuffer params = new StringBuffer();
        params.append("cmd=comcheck2");
        params.append("&lang=");
        params.append(AppCore.getInstance().locationSettings.getLanguageCode());
        params.append("&version=");
        params.append(AppCore.getInstance().settings.getString("configDeviceType"));
        params.append("_");
        params.append(Util.encodeUrl(AppCore.getInstance().getConfigVersion()));
        if(Services.network.getPartnerMark() != null) {
            params.append("&pm=");
            params.append(Util.encodeUrl(Services.network.getPartnerMark()));
        }

        params.append("&bt=");
        params.append(AppCore.getInstance().settings.getString("configBuildType"));
        if(AppCore.getInstance().settings.getString("configBuildSuffix") != null) {
            params.append("&bs=");
            params.append(Util.encodeUrl(AppCore.getInstance().settings.getString("configBuildSuffix")));
        }

        String imei = Services.network.getImei();
        if(imei != null) {
            params.append("&imei=");
            params.append(Util.encodeUrl(imei));
        }

        String dmsisdn = Services.network.getMsisdn();
        if(dmsisdn != null) {
            params.append("&dmsisdn=");
            params.append(Util.encodeUrl(dmsisdn));
        }

        return new Request(20, "User", params, null, null, null, listener, false, connectionType, useAltPort);
    }

    public static Request coordLookup(String x, String y, MessageListener listener) {
        StringBuffer params = (new StringBuffer()).append("cmd=coord").append("&x=").append(Util.encodeUrl(x)).append("&y=").append(Util.encodeUrl(y));
        return new Request(2, "Lookup", params, null, null, null, listener);
    }

    public static Request crossingLookup(String country, String city, String street1, String street2, MessageListener listener) {
        StringBuffer params = new StringBuffer();
        params.append("cmd=crossing4");
        if(country != null) {
            params.append("&country=");
            params.append(Util.encodeUrl(country));
        }

        params.append("&city=").append(Util.encodeUrl(city)).append("&street1=").append(Util.encodeUrl(street1)).append("&street2=").append(Util.encodeUrl(street2));
        return new Request(3, "Lookup", params, null, null, null, listener);
    }

    /**
     * The body holds the current time in seconds, a short count, then one entry per message: a
     * short length equal to the data length + 4, an int age in seconds and the data. Example: 10
     * bytes stamped 30 s ago are written as 14, 30 and the 10 bytes. The +4 covers the age int.
     */
    public static Request sendMessages(Vector messages, MessageListener listener) throws IOException {
        StringBuffer params = (new StringBuffer()).append("cmd=dmd");
        int count = messages.size();
        int tix = (int) (System.currentTimeMillis() / 1000L);
        DataWriter writer = new DataWriter();
        writer.writeInt(tix);
        writer.writeShort(count);

        for(int i = 0; i < count; ++i) {
            TimedBlob timedBlob = (TimedBlob) messages.elementAt(i);
            byte[] data = timedBlob.bytes;
            writer.writeShort(data.length + 4);
            writer.writeInt(tix - timedBlob.timestamp);
            writer.write(data);
        }

        byte[] requestBody = writer.toByteArray();
        writer.close();

        // Type 52 is the only type for which usesCompression returns true. The message count is
        // kept as payload for deliverStored.
        return new Request(52, "User", params, requestBody, new Integer(count), null, listener);
    }

    /**
     * Destination details request (type 23). Routing parameters are sent only when a start point
     * is given, heading only when that point is a Waypoint, and coordinates only for a valid
     * target. The optional body lists child records the server should refresh.
     */
    public static Request positionUpdate(Page destination, int imageWidth, GeoPoint from, int routeMode, boolean includeType, boolean includeProvider, boolean getAddress, boolean getWeather, int weatherWidth, int weatherHeight, int weatherColor, int borderColor, boolean includeTimestamp, MessageListener listener) {
        StringBuffer params = new StringBuffer();
        GeoPoint target = destination.location;
        params.append("cmd=destInfo4&iw=");
        params.append(imageWidth);
        if(from != null) {
            params.append("&rm=");
            params.append(routeMode);
            if(includeTimestamp) {
                params.append("&ts=1");
            }

            params.append(new StringBuilder().append("&nms=").append(Services.imageFactory.isReady() ? "0" : "1").toString());
            params.append("&fla=");
            params.append(from.getLatitudeMicro());
            params.append("&flo=");
            params.append(from.getLongitudeMicro());
            if(from instanceof Waypoint) {
                params.append("&dir=");
                params.append(((Waypoint) from).heading);
            }

            Address address = destination.content;
            if(address != null && address.getStreet() != null) {
                params.append("&sn=");
                params.append(Util.encodeUrl(address.getStreet()));
            }
        }

        if(target != null && target.isValid()) {
            params.append("&la=");
            params.append(target.getLatitudeMicro());
            params.append("&lo=");
            params.append(target.getLongitudeMicro());
        }

        if(includeProvider && destination instanceof TypedItem) {
            TypedItem providerPage = (TypedItem) destination;
            if(providerPage.flags != 0) {
                if(providerPage.content != null) {
                    params.append("&country=");
                    params.append(providerPage.content.getCountryCode());
                }

                params.append("&type=");
                params.append(providerPage.type);
                params.append("&ywpId=");
                params.append(Util.encodeUrl(providerPage.alias));
                params.append("&provider=");
                params.append(providerPage.getOwnerModifiers());
            }
        }

        if(includeType && destination.flags != 0) {
            params.append("&type=");
            params.append(destination.type);
            if(destination.alias != null) {
                params.append("&ywpId=");
                params.append(Util.encodeUrl(destination.alias));
            }
        }

        // iid is sent only when the page has a priority, no data yet, and demo mode is off.
        if(destination.priority != 0 && destination.data == null && !AppCore.getInstance().locationSettings.isDemoMode()) {
            params.append("&iid=");
            params.append(destination.priority);
        }

        params.append("&borderCol=");
        params.append(Integer.toHexString(borderColor));
        if(getAddress) {
            params.append("&ga=1");
        }

        if(getWeather) {
            params.append("&gw=1&ww=");
            params.append(weatherWidth);
            params.append("&wth=");
            params.append(weatherHeight);
            params.append("&wfg=");
            params.append(Integer.toHexString(weatherColor));
            if(AppCore.getInstance().locationSettings.isImperialUnits()) {
                params.append("&ukn=1");
            }

            if(AppCore.getInstance().settings.getString("configDefaultCountry").equals("usa")) {
                params.append("&uf=1");
            }
        }

        byte[] requestBody = null;
        if(destination.children != null) {
            DataWriter writer = new DataWriter();

            try {
                // first byte is replaced by the number of records written
                writer.write(0);
                // The byte written just before is a placeholder that is overwritten with this
                // count, which is a byte and so assumes fewer than 128 records. Kind 11 sends its
                // name, kinds 2, 3, 4 and 6 send their note, and other kinds are skipped. Example:
                // kinds 11, 5 and 3 give a count of 2.
                byte recordCount = 0;

                for(int i = 0; i < destination.children.length; ++i) {
                    ServiceRecord record = destination.children[i];
                    byte kind = record.kind;
                    if(kind == 11) {
                        writer.writeByte(record.kind);
                        writer.writeByteString(record.name);
                        ++recordCount;
                    } else if(kind == 2 || kind == 3 || kind == 4 || kind == 6) {
                        writer.writeByte(record.kind);
                        writer.writeByteString(record.note);
                        ++recordCount;
                    }
                }

                // With no matching records the body stays null and the request carries no body.
                if(recordCount > 0) {
                    requestBody = writer.toByteArray();
                    requestBody[0] = recordCount;
                }
            } catch(IOException e) {
                Services.logger.error("Error writing meta info data...", e);
            }
        }

        return new Request(23, "Lookup", params, requestBody, destination, new Boolean(includeProvider), listener);
    }

    public static Request deleteTrip(int tripId, MessageListener listener) {
        StringBuffer params = (new StringBuffer()).append("cmd=deleteTripReport").append("&tripId=").append(tripId);
        return new Request(64, "User", params, null, null, null, listener);
    }

    public static Request eulaRequest(MessageListener listener) {
        StringBuffer params = (new StringBuffer()).append("cmd=eula");
        return new Request(29, "User", params, null, null, null, listener);
    }

    public static Request getFaqs(MessageListener listener) {
        StringBuffer params = (new StringBuffer()).append("cmd=faq");
        return new Request(51, "User", params, null, null, null, listener);
    }

    public static Request mapIssueReport(Report[] reports, MessageListener listener) {

        StringBuffer params = (new StringBuffer()).append("cmd=reportMapIssue");
        DataWriter writer = new DataWriter();
        byte[] requestBody;

        try {
            int reportCount = reports.length;
            writer.writeShort(reportCount);

            for(int i = 0; i < reportCount; ++i) {
                reports[i].write(writer);
            }

            requestBody = writer.toByteArray();
        } catch(Exception e) {
            Services.logger.error("Failed to write reports to stream", e);
            requestBody = null;
        }

        return new Request(90, "Report", params, requestBody, reports, null, listener);
    }

    public static Request fetchUserInfo(MessageListener listener) {

        StringBuffer params = (new StringBuffer()).append("cmd=getUserDetails");
        return new Request(91, "Report", params, null, null, null, listener);
    }

    /**
     * Values go into the keys as written: the offset goes under type, the download URL under layer
     * and the map id under fnum.
     */
    public static Request hybridDownload(int offset, String downloadUrl, int mapId, MessageListener listener) {
        StringBuffer params = (new StringBuffer()).append("cmd=download&type=").append(offset).append("&layer=").append(downloadUrl).append("&fnum=").append(mapId);
        return new Request(48, "Hybrid", params, null, null, null, listener);
    }

    public static Request hybridList(MessageListener listener) {
        StringBuffer params = (new StringBuffer()).append("cmd=list");
        return new Request(47, "Hybrid", params, null, null, null, listener);
    }

    /**
     * Like the positionUpdate body, but only kind-11 children are written. The page is passed as
     * payload so readMetaUpdate can attach the reviews to it.
     */
    public static Request reviewsRequest(Page destination, MessageListener listener, int maxWidth, int layer) {
        StringBuffer params = (new StringBuffer()).append("cmd=getReviews2").append("&w=").append(maxWidth).append("&h=").append(layer);
        byte[] requestBody = null;
        if(destination.children != null) {
            DataWriter writer = new DataWriter();

            try {
                // first byte is replaced by the number of reviews written
                writer.write(0);
                // Placeholder count, overwritten in the first body byte once the loop has
                // finished.
                byte reviewCount = 0;

                for(int i = 0; i < destination.children.length; ++i) {
                    ServiceRecord sr = destination.children[i];
                    if(sr.kind == 11) {
                        writer.writeByte(sr.kind);
                        writer.writeByteString(sr.name);
                        System.out.println(sr.name);
                        ++reviewCount;
                    }
                }

                if(reviewCount > 0) {
                    requestBody = writer.toByteArray();
                    requestBody[0] = reviewCount;
                }
            } catch(IOException e) {
                Services.logger.error("Error writing meta review data...", e);
            }
        }

        return new Request(66, "Lookup", params, requestBody, destination, null, listener);
    }

    public static Request tripReportDetails(MessageListener listener, int id) {
        StringBuffer params = (new StringBuffer()).append("cmd=getTripReportDetails6").append("&id=").append(id);
        return new Request(62, "User", params, null, null, null, listener);
    }

    public static Request tripReports(int offset, int limit, MessageListener listener) {
        StringBuffer params = (new StringBuffer()).append("cmd=getTripReports6").append("&offset=").append(offset).append("&limit=").append(limit);
        return new Request(61, "User", params, null, null, null, listener);
    }

    public static Request inviteRecommend(MessageListener listener, String recipient, String message, String senderName) {
        StringBuffer params = new StringBuffer();
        params.append("cmd=inviteRecommend&to=");
        params.append(Util.encodeUrl(recipient));
        params.append("&msg=");
        params.append(Util.encodeUrl(message));
        if(senderName != null) {
            params.append("&snd=");
            params.append(Util.encodeUrl(senderName));
        }

        return new Request(56, "User", params, null, null, null, listener);
    }

    /**
     * The key, stripped of spaces and dashes, must have at least 10 characters or substring
     * throws. "ABCDE-FGHIJ-KLM" becomes base "ABCDEFGHIJ" and sub "KLM". Unless silent, both parts
     * are persisted to blocks 258 and 8 under the store lock, and favourites are renumbered when
     * the base key changes.
     */
    public static Request registerUser(String key, MessageListener listener, boolean silent) throws IOException {

        String cleansedKey = Util.removeSpacesAndDashes(key);
        String baseKey = cleansedKey.substring(0, 10);
        String subKey = cleansedKey.substring(10);
        if(!silent) {
            synchronized(PersistenceStore.lock) {
                DataWriter writer = new DataWriter();
                writer.writeUTF(baseKey);
                writer.writeUTF(subKey);
                byte[] data = writer.toByteArray();
                PersistenceStore.writeBlock(258, data, true);
                PersistenceStore.writeBlock(8, data, true);
                writer.close();
            }
        }

        UserManager f = AppCore.getInstance().networkHandler;
        if(f.baseKey != null && !silent && !f.baseKey.equals(baseKey)) {
            Favourites.getInstance().resetAndRenumber();
        }

        // The new base key is stored before the request is built, so later session URLs use it
        // even while registration is pending.
        f.keyType = 0;
        f.baseKey = baseKey;

        StringBuffer params = new StringBuffer();
        params.append("cmd=register4&eula=1&version=");
        params.append(AppCore.getInstance().settings.getString("configDeviceType"));
        params.append("_");
        params.append(Util.encodeUrl(AppCore.getInstance().getConfigVersion()));
        params.append("&lang=");
        params.append(AppCore.getInstance().locationSettings.getLanguageCode());
        params.append("&key=");
        params.append(subKey);
        params.append("&user=");
        params.append(baseKey);
        if(Services.network.getPartnerMark() != null) {
            params.append("&pm=");
            params.append(Util.encodeUrl(Services.network.getPartnerMark()));
        }

        params.append("&bt=");
        params.append(AppCore.getInstance().settings.getString("configBuildType"));
        if(AppCore.getInstance().settings.getString("configBuildSuffix") != null) {
            params.append("&bs=");
            params.append(Util.encodeUrl(AppCore.getInstance().settings.getString("configBuildSuffix")));
        }

        String imeiStr = Services.network.getImei();
        if(imeiStr != null) {
            params.append("&imei=");
            params.append(Util.encodeUrl(imeiStr));
        }

        params.append("&sf=");
        params.append(AppCore.getInstance().locationSettings.getMaxMapSize());
        String dMsisdn = Services.network.getMsisdn();
        if(dMsisdn != null) {
            params.append("&dmsisdn=");
            params.append(Util.encodeUrl(dMsisdn));
        }

        // Sent without session data, because the user key is still being registered.
        return new Request(12, "User", params, null, null, null, listener, false, AppCore.getInstance().locationSettings.brightness, AppCore.getInstance().locationSettings.reverseDirection);
    }

    /**
     * The search mode picks the parameters. Mode 2 sends a count and timestamp, mode 4 sends
     * country and city, and every other mode sends a position. Mode 3 also sends heading and
     * speed, so query.bounds must then be a Waypoint.
     */
    public static Request localSearch(SearchQuery query, int imageSize, MessageListener listener) {
        StringBuffer params = new StringBuffer();
        params.append("cmd=localSearch11&iif=png&isz=");
        params.append(imageSize);
        params.append("&compr=g");
        if(query.sortOrder == 2) {
            params.append("&sp=");
            params.append(query.count);
            params.append("&routeTimestamp=");
            params.append(query.lastModified);
        } else if(query.sortOrder == 4) {
            if(query.subtitle != null) {
                params.append("&country=");
                params.append(Util.encodeUrl(query.subtitle));
            }

            if(query.notes != null) {
                params.append("&city=");
                params.append(Util.encodeUrl(query.notes));
            }
        } else {
            GeoPoint position = query.bounds;
            if(query.sortOrder == 3) {
                Waypoint waypoint = (Waypoint) position;
                params.append("&dir=");
                params.append(waypoint.heading);
                params.append("&spd=");
                params.append(Services.mathUtil.roundToInt(waypoint.speed));
            }

            params.append("&la=");
            params.append(position.getLatitudeMicro());
            params.append("&lo=");
            params.append(position.getLongitudeMicro());
        }

        params.append("&cn=");
        params.append(query.flags);
        String brand = query.label;
        // An empty brand string is treated like null and omitted.
        if(brand != null && !"".equals(brand)) {
            params.append("&bn=");
            params.append(Util.encodeUrl(brand));
        }

        if(query.query != null) {
            params.append("&ed=");
            params.append(Util.encodeUrl(query.query));
            params.append("&edi=");
            params.append(query.iconId);
        }

        if(query.parentPlace != null && query.parentPlace.alias != null) {
            params.append("&ywpId=");
            params.append(Util.encodeUrl(query.parentPlace.alias));
        }

        if(AppCore.getInstance().locationSettings.isAbEnabled()) {
            params.append("&ab=1");
        }

        return new Request(15, "Lookup", params, null, query, null, listener);
    }

    /**
     * Requests the next batch of route maps (type 9): ids from firstMapId to firstMapId +
     * mapsPerRequest - 1, tied to the route by its start time.
     */
    public static Request mapComplete(DriveRoute route, int firstMapId, boolean isRouteReload, boolean includeTraffic, MessageListener listener) {
        StringBuffer params = (new StringBuffer()).append("cmd=mapcompl7").append("&fmid=").append(firstMapId).append("&lmid=").append(firstMapId + mapsPerRequest - 1).append("&routeTimestamp=").append(route.startTime).append("&compr=g");
        if(!includeTraffic) {
            params.append("&nms=1");
        }

        if(Settings.getInstance().isDemoMode()) {
            params.append("&am=1");
        }

        params.append("&mpv=3");
        return new Request(9, "Route", params, null, route, null, listener);
    }

    public static Request mediaRequest(Vector texts, Vector junctions, int maxWidth, int maxHeight, MessageListener listener) {

        StringBuffer req = new StringBuffer();
        req.append("cmd=media");

        // Size and night-mode parameters are sent only when junction images are requested, and
        // format and voice only when texts are.
        if(junctions.size() > 0) {
            req.append("&w=");
            req.append(maxWidth);
            req.append("&h=");
            req.append(maxHeight);
            req.append("&ngt=");
            req.append(ColorPalette.enabled ? "1" : "0");
        }

        if(texts.size() > 0) {
            req.append("&fmt=");
            req.append(AppCore.getInstance().settings.getString("configSoundFormatType"));
            req.append("&voice=");
            req.append(AppCore.getInstance().locationSettings.getLanguage().voiceId);
        }

        int idx;
        // Text and junction ids are numbered separately from 0; readTileBlocks reads the reply
        // blobs in this same order.
        for(idx = 0; idx < texts.size(); ++idx) {
            req.append("&text");
            req.append(idx);
            req.append("=");
            req.append(Util.encodeUrl(((JunctionBase) texts.elementAt(idx)).getId()));
        }

        for(idx = 0; idx < junctions.size(); ++idx) {
            req.append("&jvid");
            req.append(idx);
            req.append("=");
            req.append(Util.encodeUrl(((JunctionBase) junctions.elementAt(idx)).getId()));
        }

        req.append("&enc=utf8");
        return new Request(59, "Route", req, null, texts, junctions, listener);
    }

    /**
     * Name search near a location (type 36); the name is kept as payload.
     */
    public static Request onlineSearch(String name, GeoPoint location, int imageSize, MessageListener listener) {
        StringBuffer params = new StringBuffer();
        params.append("cmd=ols11&iif=png&isz=");
        params.append(imageSize);
        params.append("&compr=g");
        params.append("&la=");
        params.append(location.getLatitudeMicro());
        params.append("&lo=");
        params.append(location.getLongitudeMicro());
        params.append("&name=");
        params.append(Util.encodeUrl(name));
        if(AppCore.getInstance().locationSettings.isAbEnabled()) {
            params.append("&ab=1");
        }

        return new Request(36, "Lookup", params, null, name, null, listener);
    }

    public static Request popupMessage(MessageListener listener, int popupType) {
        Services.logger.info("Loader.sendPopupMessage");
        StringBuffer params = new StringBuffer();
        params.append("cmd=popupMessage");
        params.append("&version=");
        params.append(AppCore.getInstance().settings.getString("configDeviceType"));
        params.append("_");
        params.append(Util.encodeUrl(AppCore.getInstance().getConfigVersion()));
        // Type 1 asks for news and type 2 for the eula; any other value sends no type parameter.
        if(popupType == 1) {
            params.append("&type=news");
        } else if(popupType == 2) {
            params.append("&type=eula");
        }

        return new Request(73, "User", params, null, Integer.valueOf(popupType), null, listener);
    }

    /**
     * When a local route finder is available it answers directly and this returns null, so callers
     * must handle a null Request.
     */
    public static Request positionLookup(GeoPoint location, MessageListener listener) {
        if(Services.routeFinder.isAvailable()) {
            Services.routeFinder.applyRoute(location, listener);
            return null;
        }

        StringBuffer params = (new StringBuffer()).append("cmd=pos&la=").append(location.getLatitudeMicro()).append("&lo=").append(location.getLongitudeMicro());
        return new Request(22, "Lookup", params, null, location, null, listener);
    }

    public static Request profileUpdate(String phone, String email, MessageListener listener) {
        StringBuffer params = new StringBuffer();
        params.append("cmd=profileUpdate1");
        params.append("&email=" + Util.encodeUrl(email));
        // The phone is sent only when non-empty, and the email always.
        if(phone != null && phone.length() > 0) {
            params.append("&phone=" + Util.encodeUrl(phone));
        }

        return new Request(58, "User", params, null, null, null, listener);
    }

    public static Request publicTransitSearch(String fromName, String toName, GeoPoint from, GeoPoint to, Timestamp startDate, Timestamp endDate, MessageListener listener) {
        StringBuffer params = new StringBuffer();
        params.append("cmd=search");
        params.append("&sFromN=" + Util.encodeUrl(fromName));
        params.append("&sToN=" + Util.encodeUrl(toName));
        params.append("&fLat=" + from.getLatitudeMicro());
        params.append("&fLon=" + from.getLongitudeMicro());
        params.append("&tLat=" + to.getLatitudeMicro());
        params.append("&tLon=" + to.getLongitudeMicro());
        // Either date bound may be null, and a null bound is omitted.
        if(startDate != null) {
            params.append("&sDate=" + startDate.format());
        }

        if(endDate != null) {
            params.append("&eDate=" + endDate.format());
        }

        return new Request(45, "PublicTransport", params, null, null, null, listener);
    }

    public static Request initPurchase(String keyword, MessageListener listener) {
        StringBuffer params = (new StringBuffer()).append("cmd=initPurchase2").append("&keyword=").append(Util.encodeUrl(keyword));
        return new Request(60, "User", params, null, null, null, listener);
    }

    /**
     * starttime is the milliseconds elapsed since startTime, not an absolute time.
     */
    public static Request purchasePolling(MessageListener listener, String keyword, long startTime) {
        long elapsed = System.currentTimeMillis() - startTime;
        StringBuffer params = (new StringBuffer()).append("cmd=purchasePolling2").append("&keyword=").append(Util.encodeUrl(keyword)).append("&starttime=" + elapsed);
        return new Request(35, "User", params, null, null, null, listener);
    }

    /**
     * Both Vectors must have the same size. The body is an int count followed by (sku, token)
     * byte-string pairs. If writing fails, the body stays null and the request is still sent.
     */
    public static Request googleVerification(MessageListener listener, Vector skus, Vector purchaseTokens) {
        StringBuffer params = (new StringBuffer()).append("cmd=consumptionVerification");
        if(skus.size() != purchaseTokens.size()) {
            throw new IllegalArgumentException("Different sizes of argument vectors");
        }

        byte[] requestBody = null;
        try {
            DataWriter writer = new DataWriter();
            int count = skus.size();
            purchaseTokens.size();
            writer.writeInt(count);
            for(int i = 0; i < count; ++i) {
                writer.writeByteString((String) skus.elementAt(i));
                writer.writeByteString((String) purchaseTokens.elementAt(i));
            }

            requestBody = writer.toByteArray();
            writer.close();
        } catch(Exception e) {
            Services.logger.error("sendGooglePlayComsumptionVerificationRequests", e);
        }

        return new Request(75, "Google", params, requestBody, null, null, listener);
    }

    public static Request amazonVerification(MessageListener listener, String amazonUser, String requestId, String sku, String purchaseToken) {
        StringBuffer params = (new StringBuffer()).append("cmd=amazonPurchaseVerification").append("&amazonUser=").append(Util.encodeUrl(amazonUser)).append("&requestId=").append(Util.encodeUrl(requestId)).append("&sku=").append(Util.encodeUrl(sku)).append("&purchaseToken=").append(Util.encodeUrl(purchaseToken));
        return new Request(70, "User", params, null, null, null, listener);
    }

    /**
     * Reroute request (type 7) for destinations from startIndex on, renumbered from 0 as in
     * avoidRequest. The new DriveRoute reuses the cached maps and segments of the previous route
     * when one is given. With traffic, a fresh TrafficSituation becomes extra and is filled by
     * readMaps.
     */
    public static Request rerouteRequest(Page destination, Waypoint position, Vector destinations, int startIndex, int routeMode, int travelMode, boolean includeMaps, boolean withTraffic, String avoid, boolean includeTimestamp, int smallMapCount, int mediumMapCount, ExtendedListener listener, boolean keepAlternatives, DriveRoute previousRoute) {
        int size = destinations.size();
        StringBuffer params = new StringBuffer();
        Settings settings = AppCore.getInstance().locationSettings;
        params.append("cmd=reroute12");
        params.append("&compr=g");
        if(!includeMaps) {
            params.append("&nms=1");
        }

        if(settings.isDemoMode()) {
            params.append("&am=1");
        }

        params.append("&mm=" + travelMode + "&fla=");
        params.append(position.getLatitudeMicro());
        params.append("&flo=");
        params.append(position.getLongitudeMicro());
        params.append("&dir=");
        params.append(position.heading);
        params.append("&spd=");
        params.append(Services.mathUtil.roundToInt(position.speed));
        params.append("&prcsn=");
        params.append(position.age);
        params.append("&rm=");
        params.append(routeMode);
        params.append("&ndest=" + (size - startIndex));
        TrafficSituation traffic;
        if(withTraffic) {
            params.append("&tpv=10");
            params.append("&tf=");
            params.append(65535);
            traffic = new TrafficSituation(0L, 0, 65535, 0);
        } else {
            traffic = null;
        }

        int index = 0;
        for(int i = startIndex; i < size; ++i) {
            Page dst = (Page) destinations.elementAt(i);
            GeoPoint g = dst.location;
            params.append("&la" + index + "=");
            params.append(g.getLatitudeMicro());
            params.append("&lo" + index + "=");
            params.append(g.getLongitudeMicro());
            Address address = dst.content;
            if(address != null && address.getStreet() != null) {
                params.append("&sn" + index + "=");
                params.append(Util.encodeUrl(address.getStreet()));
            }

            ++index;
        }

        // mcs asks for the batch size, and nosm and nomm request small and medium map counts, nomm
        // only when it is non-zero.
        params.append("&mcs=");
        params.append(mapsPerRequest);
        params.append("&nosm=");
        params.append(smallMapCount);
        if(mediumMapCount != 0) {
            params.append("&nomm=");
            params.append(mediumMapCount);
        }

        if(avoid != null) {
            params.append("&avoid=" + avoid);
        }

        if(includeTimestamp) {
            params.append("&ts=1");
        }

        if(settings.isVoiceEnabled()) {
            params.append("&fmt=");
            params.append(AppCore.getInstance().settings.getString("configSoundFormatType"));
            params.append("&voice=");
            params.append(settings.getVoice());
        }

        params.append("&mpv=3");
        return new Request(7, "Route", params, null,
                new DriveRoute(destination, destinations, routeMode, travelMode, startIndex, avoid, includeTimestamp, previousRoute != null ? previousRoute.cachedMaps : null,
                        previousRoute != null ? previousRoute.cachedSegments : null, keepAlternatives, 0), traffic, listener);
    }

    /**
     * Initial or alternative route request (type 6). An altId other than -1 makes it an
     * alternative request, which sends the route timestamp and asks for no maps through mcs=0.
     * getAlternatives takes precedence over sending altId.
     */
    public static Request routeRequest(Page destination, Waypoint position, Vector destinations, int routeMode, int travelMode, boolean includeMaps, boolean withTraffic, boolean includeTimestamp, boolean getAlternatives, DriveRoute currentRoute, long altId, ExtendedListener listener, boolean keepAlternatives, int routeKind) {
        int size = destinations.size();
        boolean isAlternative = altId != -1L;
        Settings settings = AppCore.getInstance().locationSettings;
        StringBuffer params = new StringBuffer();
        if(isAlternative) {
            params.append("cmd=altroute");
        } else {
            params.append("cmd=route");
        }

        // Appends the command version right after the command name, giving cmd=route12 or
        // cmd=altroute12.
        params.append(12);
        params.append("&compr=g");
        if(!includeMaps) {
            params.append("&nms=1");
        }

        if(settings.isDemoMode()) {
            params.append("&am=1");
        }

        if(getAlternatives) {
            params.append("&getAlt=1");
        } else if(isAlternative) {
            params.append("&altId=" + altId);
            params.append("&routeTimestamp=" + currentRoute.startTime);
        }

        params.append("&mm=" + travelMode + "&fla=");
        params.append(position.getLatitudeMicro());
        params.append("&flo=");
        params.append(position.getLongitudeMicro());
        params.append("&dir=");
        params.append(position.heading);
        params.append("&spd=");
        params.append(Services.mathUtil.roundToInt(position.speed));
        params.append("&prcsn=");
        params.append(position.age);
        params.append("&rm=");
        params.append(routeMode);
        params.append("&ndest=" + size);
        if(includeTimestamp) {
            params.append("&ts=1");
        }

        TrafficSituation traffic;
        // Traffic is requested unless routeKind is 1, in which case only travel mode 16 still gets
        // it.
        if(withTraffic && (routeKind != 1 || travelMode == 16)) {
            params.append("&tpv=10");
            params.append("&tf=");
            params.append(65535);
            traffic = new TrafficSituation(0L, 0, 65535, 0);
        } else {
            traffic = null;
        }

        // Unlike rerouteRequest, every destination is sent, indexed from 0, with its alias when
        // present.
        for(int i = 0; i < size; ++i) {
            Page dst = (Page) destinations.elementAt(i);
            GeoPoint g = dst.location;
            params.append("&la" + i + "=");
            params.append(g.getLatitudeMicro());
            params.append("&lo" + i + "=");
            params.append(g.getLongitudeMicro());
            if(dst.alias != null) {
                params.append("&ywpId" + i + "=");
                params.append(Util.encodeUrl(dst.alias));
            }

            Address address = dst.content;
            if(address != null && address.getStreet() != null) {
                params.append("&sn" + i + "=");
                params.append(Util.encodeUrl(address.getStreet()));
            }
        }

        params.append("&mcs=");
        params.append(isAlternative ? 0 : mapsPerRequest);
        if(settings.isVoiceEnabled()) {
            params.append("&fmt=");
            params.append(AppCore.getInstance().settings.getString("configSoundFormatType"));
            params.append("&voice=");
            params.append(settings.getVoice());
        }

        params.append("&mpv=3");
        return new Request(6, "Route", params, null,
                new DriveRoute(destination, destinations, routeMode, travelMode, 0, null, includeTimestamp, null, null, keepAlternatives, routeKind), traffic, listener);
    }

    public static Request serviceRequest(Notice notice, Waypoint position, MessageListener listener) {
        StringBuffer params = new StringBuffer();
        params.append("cmd=service2");
        params.append("&id=" + Util.encodeUrl(notice.title));
        if(notice.code != null) {
            params.append("&data=" + Util.encodeUrl(notice.code));
        }

        // The heading h is sent as 450 - h above 90 and 90 - h otherwise: 0 gives 90, 90 gives 0,
        // 180 gives 270. Inputs 0 to 359 stay within 0 to 359.
        params.append("&la=" + position.getLatitudeMicro()).append("&lo=" + position.getLongitudeMicro())
                .append("&spd=" + Services.mathUtil.roundToInt(position.speed))
                .append(new StringBuilder().append("&dir=").append(position.heading > 90 ? 450 - position.heading : 90 - position.heading).toString())
                .append("&status=" + (int) position.status);
        return new Request(30, "User", params, null, null, null, listener);
    }

    public static Request socNetReset(MessageListener listener, int recipient) {
        StringBuffer params = (new StringBuffer()).append("cmd=socNetResetReq").append("&rec=" + recipient);
        return new Request(54, "User", params, null, null, null, listener);
    }

    public static Request upgradeRequest(String key, MessageListener listener, String payload) {
        StringBuffer params = (new StringBuffer()).append("cmd=upgrade4&key=").append(Util.encodeUrl(key));
        return new Request(19, "User", params, null, payload, null, listener);
    }

    /**
     * Product type -1 omits ppt. Each store flag adds its own parameter only when true.
     */
    public static Request subscriptionInfo(int productType, int imageSize, boolean hybrid, boolean androidMarket, boolean unusedFlag, boolean bbAppWorld, boolean amazon, MessageListener listener) {
        StringBuffer params = new StringBuffer();
        params.append("cmd=subscriptioninfo11");
        params.append("&compr=g");
        params.append("&is=");
        params.append(imageSize);
        if(productType != -1) {
            params.append("&ppt=");
            params.append(productType);
        }

        String imei = Services.network.getImei();
        if(imei != null) {
            params.append("&imei=");
            params.append(Util.encodeUrl(imei));
        }

        String dmsisdn = Services.network.getMsisdn();
        if(dmsisdn != null) {
            params.append("&dmsisdn=");
            params.append(Util.encodeUrl(dmsisdn));
        }

        if(hybrid) {
            params.append("&hybrid=1");
        }

        if(androidMarket) {
            params.append("&androidMarket=1");
        }

        if(bbAppWorld) {
            params.append("&bbAppWorld=1");
        }

        if(amazon) {
            params.append("&amazon=1");
        }

        return new Request(16, "User", params, null, null, null, listener);
    }

    /**
     * Startup sync (type 5). The body starts with the tree version and item-table count, then an
     * empty byte string, a null short string, auth, the location flag and a short count of compact
     * pages. hasAltServer becomes the payload that readStartupConfig reads.
     */
    public static Request syncRequest(boolean sendLocations, String auth, boolean hasAltServer, Vector lastPosUpdate, int navSoundVolume, int reverseDirection, int navScreenTimeout, String lastSyncId, MessageListener listener) {
        StringBuffer params = new StringBuffer();
        int count = lastPosUpdate.size();
        int tix = (int) (System.currentTimeMillis() / 1000L);
        params.append("cmd=destSync25");
        params.append("&compr=g");
        if(AppCore.getInstance().settings.getString("configBuildSuffix") != null && AppCore.getInstance().settings.getString("configBuildSuffix").length() > 0) {
            params.append("&bs=");
            params.append(Util.encodeUrl(AppCore.getInstance().settings.getString("configBuildSuffix")));
        }

        params.append("&catH=" + TreeItem.version);
        params.append("&couH=" + ItemTable.modifiedCount);
        params.append("&lh=");
        params.append(navSoundVolume);
        params.append("&is=");
        params.append(reverseDirection);
        params.append("&lsIsz=");
        params.append(navScreenTimeout);
        String mcc = Services.network.getHomeMcc();
        String mnc = Services.network.getHomeMnc();
        if(mcc != null) {
            params.append("&hmcc=" + Util.encodeUrl(mcc));
        }

        if(mnc != null) {
            params.append("&hmnc=" + Util.encodeUrl(mnc));
        }

        Waypoint fix = AppCore.getInstance().mapController.getLastPosition();
        if(fix != null) {
            params.append("&la=" + fix.getLatitudeMicro());
            params.append("&lo=" + fix.getLongitudeMicro());
        }

        if(lastSyncId != null) {
            params.append("&bb10Serial=" + lastSyncId);
            String imei = Services.network.getImei();
            if(imei != null) {
                params.append("&imei=");
                params.append(Util.encodeUrl(imei));
            }
        }

        byte[] requestBody = null;

        try {
            DataWriter writer = new DataWriter();
            writer.writeInt(TreeItem.version);
            writer.writeInt(ItemTable.modifiedCount);
            writer.writeByteString(null);
            writer.writeShortString((String) null);
            writer.writeShortString(auth);
            writer.writeBoolean(sendLocations);
            writer.writeShort(count);

            // Alias parameters are appended while the body is written; params can still change
            // here because the Request is built only afterwards.
            for(int i = 0; i < count; ++i) {
                Page p = (Page) lastPosUpdate.elementAt(i);
                if(p.alias != null) {
                    params.append("&ywpId" + i + "=");
                    params.append(Util.encodeUrl(p.alias));
                }

                p.writeCompact(writer, tix, false);
            }

            requestBody = writer.toByteArray();
            writer.close();
        } catch(Exception e) {
            Services.logger.error("sendSynchronizationRequest", e);
        }

        Services.logger.info("Sending SynchReq");
        return new Request(5, "User", params, requestBody, new Boolean(hasAltServer), null, listener);
    }

    /**
     * Creates a customer account or a test account (type 21) without session data, since no user
     * key exists yet.
     */
    public static Request accountRequest(boolean create, MessageListener listener) {
        StringBuffer params = new StringBuffer();
        if(create) {
            params.append("cmd=customeraccount");
        } else {
            params.append("cmd=testaccount");
        }

        params.append("&version=");
        params.append(AppCore.getInstance().settings.getString("configDeviceType"));
        params.append("_");
        params.append(Util.encodeUrl(AppCore.getInstance().getConfigVersion()));
        if(Services.network.getPartnerMark() != null) {
            params.append("&pm=");
            params.append(Util.encodeUrl(Services.network.getPartnerMark()));
        }

        params.append("&bt=");
        params.append(AppCore.getInstance().settings.getString("configBuildType"));
        if(AppCore.getInstance().settings.getString("configBuildSuffix") != null) {
            params.append("&bs=");
            params.append(Util.encodeUrl(AppCore.getInstance().settings.getString("configBuildSuffix")));
        }

        String s = Services.network.getImei();
        if(s != null) {
            params.append("&imei=");
            params.append(Util.encodeUrl(s));
        }

        String dmsisdn = Services.network.getMsisdn();
        if(dmsisdn != null) {
            params.append("&dmsisdn=");
            params.append(Util.encodeUrl(dmsisdn));
        }

        params.append("&lang=");
        params.append(AppCore.getInstance().locationSettings.getLanguageCode());
        if(AppCore.getInstance().locationSettings.isImperialUnits()) {
            params.append("&impu=true");
        }

        return new Request(21, "User", params, null, null, null, listener, false, AppCore.getInstance().locationSettings.brightness, AppCore.getInstance().locationSettings.reverseDirection);
    }

    /**
     * With a local locator, the route finder serves the tiles and its Refreshable is returned
     * instead of a Request. Otherwise a type-32 Request is built, and lastActivityTime is set
     * before and after so the delayed request types keep waiting. z is 100 × pixPerLon truncated:
     * 1.5 gives 150.
     */
    public static Refreshable tilesRequest(GeoPoint location, float pixPerLon, int width, int height, boolean fineMapDetail, Vector types, Vector trackPoints, boolean includeSpeed, float speed, String origin, MessageListener listener) {
        if(Util.canLocate()) {
            return Services.routeFinder.findRoute(location, pixPerLon, width, height, types, listener);
        } else {
            lastActivityTime = System.currentTimeMillis();
            StringBuffer par = new StringBuffer(200);
            par.append("cmd=tiles4&if=png");
            par.append("&la=");
            par.append(location.getLatitudeMicro());
            par.append("&lo=");
            par.append(location.getLongitudeMicro());
            par.append("&z=");
            par.append((int) (100.0F * pixPerLon));
            if(fineMapDetail) {
                par.append("&hires=1");
            }

            par.append("&w=");
            par.append(width);
            par.append("&h=");
            par.append(height);
            if(includeSpeed) {
                par.append("&cfm=1&spd=");
                par.append(Services.mathUtil.roundToInt(speed));
            }

            par.append("&type=" + AppCore.getInstance().locationSettings.mapZoom);
            int i;
            if(types != null) {
                par.append("&mt=");

                // Types are joined with "_": [3, 7] gives "&mt=3_7".
                for(i = 0; i < types.size(); ++i) {
                    if(i != 0) {
                        par.append("_");
                    }

                    par.append(types.elementAt(i));
                }
            }

            if(trackPoints != null) {
                par.append("&ct=");

                // Each Position becomes "x,y,time" with "_" between entries. A non-Position
                // element adds only its separator.
                for(i = 0; i < trackPoints.size(); ++i) {
                    if(i != 0) {
                        par.append("_");
                    }

                    Object p = trackPoints.elementAt(i);
                    if(p instanceof Position) {
                        Position pos = (Position) p;
                        par.append(pos.getX() + "," + pos.getY() + "," + pos.getTime());
                    }
                }
            }

            if(origin != null) {
                par.append("&ywpId=");
                par.append(Util.encodeUrl(origin));
            }

            lastActivityTime = System.currentTimeMillis();
            // pixPerLon goes in as a Float payload, which readTiledMaps uses as requestDpi.
            return new Request(32, "Map", par, null, new Float(pixPerLon), types, listener);
        }
    }

    public static Request trafficDetails(Vector messages, MessageListener listener) {
        StringBuffer params = (new StringBuffer()).append("type=details2").append("&ids=");
        StringBuffer ids = new StringBuffer();
        int count = 0;
        // Only messages without a description are listed. The count comes first and each id
        // carries a leading comma: ids 5 and 9 give "&ids=2,5,9".
        for(int i = 0; i < messages.size(); ++i) {
            Object o = messages.elementAt(i);
            if(o instanceof TrafficMessage) {
                TrafficMessage message = (TrafficMessage) o;
                if(message.description == null) {
                    ids.append(",");
                    ids.append(message.messageId);
                    ++count;
                }
            }
        }

        params.append(count).append(ids.toString());
        return new Request(11, "Traffic", params, null, null, null, listener);
    }

    /**
     * A bounding box requests area traffic at a zoom. Without one, the situation's kind and
     * timestamp identify route traffic. The situation is filled by readTrafficInfo and the route
     * is passed along as extra.
     */
    public static Request trafficRequest(TrafficSituation traffic, BoundingBox bounds, DriveRoute route, float zoom, String avoid, int trafficUnits, int imageSize, boolean hires, MessageListener listener) {
        StringBuffer params = new StringBuffer();
        params.append("type=traffic10");
        params.append("&compr=g");
        if(bounds != null) {
            params.append("&mila=");
            params.append(GeoPoint.formatCoordinate(bounds.minLat));
            params.append("&milo=");
            params.append(GeoPoint.formatCoordinate(bounds.minLon));
            params.append("&mala=");
            params.append(GeoPoint.formatCoordinate(bounds.maxLat));
            params.append("&malo=");
            params.append(GeoPoint.formatCoordinate(bounds.maxLon));
            params.append("&z=");
            params.append((int) (100.0F * zoom));
        } else {
            params.append("&sp=");
            params.append(traffic.kind);
            params.append("&routeTimestamp=");
            params.append(traffic.validFrom);
            if(trafficUnits != -1) {
                params.append("&ntru=");
                params.append(trafficUnits);
            }

            if(avoid != null) {
                params.append("&avoid=");
                params.append(avoid);
            }
        }

        params.append("&tf=");
        params.append(traffic.getFilterMask());
        params.append("&stf=");
        params.append(traffic.getTypeFilter());
        params.append("&is=");
        params.append(imageSize);
        if(hires) {
            params.append("&hires=1");
        }

        return new Request(10, "Traffic", params, null, traffic, route, listener);
    }

    public static Request transferDestSend(MessageListener listener, Page destination, Waypoint position, String eta, String recipient, String message, int distance, int nextStopIndex, boolean follow, String senderName) {
        StringBuffer params = new StringBuffer();
        params.append("cmd=transferDestSend4&to=");
        params.append(Util.encodeUrl(recipient));
        params.append("&msg=");
        params.append(Util.encodeUrl(message));
        if(destination.alias != null) {
            params.append("&ywpId=");
            params.append(Util.encodeUrl(destination.alias));
        }

        // Live-position fields are sent only when a position is given; transferDest passes none.
        if(position != null) {
            params.append("&vla=" + position.getLatitudeMicro());
            params.append("&vlo=" + position.getLongitudeMicro());
            params.append("&dir=" + position.heading);
            params.append("&spd=" + Services.mathUtil.roundToInt(position.speed));
            params.append("&eta=" + Util.encodeUrl(eta));
            params.append("&dist=" + distance);
            params.append("&nspi=" + nextStopIndex);
            if(follow) {
                params.append("&flw=1");
            }
        }

        if(senderName != null) {
            params.append("&snd=");
            params.append(Util.encodeUrl(senderName));
        }

        byte[] requestBody = null;
        try {
            DataWriter writer = new DataWriter();
            // The body holds a short count of 1 followed by one compact destination written with
            // time 0.
            writer.writeShort(1);
            destination.writeCompact(writer, 0, false);
            requestBody = writer.toByteArray();
            writer.close();
        } catch(Exception e) {
            Services.logger.error("sendTransferDestSend", e);
        }

        return new Request(24, "User", params, requestBody, null, null, listener);
    }

    public static Request transferDest(MessageListener listener, Page destination, String recipient, String message) {
        return transferDestSend(listener, destination, null, null, recipient, message, 0, 0, false, null);
    }

    /**
     * Trip report body, in order: timezone offset, a zero int, distance, duration and start in
     * seconds, sample count, category, label, a zero short, and maximum speed × 10 rounded (27.35
     * gives 274). Then average speed, end and start coordinates, end time, an optional destination
     * block, and finally the track's own data.
     */
    public static Request tripReportSend(RecordedTrack track, MessageListener listener) {

        StringBuffer params = new StringBuffer();
        byte[] requestBody = null;

        try {
            DataWriter writer = new DataWriter();
            writer.writeInt(Util.getTimezoneOffsetSeconds());
            writer.writeInt(0);
            writer.writeInt((int) track.getDistance());
            writer.writeInt((int) ((track.endTime - track.startTime) / 1000L));
            writer.writeInt((int) (track.startTime / 1000L));
            writer.writeInt(track.sampleCount);
            writer.writeByte((byte) track.category);
            writer.writeByteString(track.label);
            writer.writeShort(0);
            writer.writeShort(Services.mathUtil.roundToInt(track.maxSpeed * 10.0F));
            writer.writeInt(Services.mathUtil.roundToInt(track.averageSpeed()));
            writer.writeInt(track.endPosition.getLatitudeMicro());
            writer.writeInt(track.endPosition.getLongitudeMicro());
            writer.writeInt(track.startX);
            writer.writeInt(track.startY);
            writer.writeInt((int) (track.endTime / 1000L));
            Page dst = track.destination;
            boolean hasDst = dst != null;
            writer.writeBoolean(hasDst);
            if(hasDst) {
                Address a = dst.content;
                GeoPoint l = dst.location;
                writer.writeShortString(dst.getName());
                writer.writeBoolean(a != null);
                if(a != null) {
                    a.writeAllTo(writer);
                }

                // A destination without a location writes 0 for both coordinates.
                writer.writeInt(l == null ? 0 : l.getLatitudeMicro());
                writer.writeInt(l == null ? 0 : l.getLongitudeMicro());
            }

            track.writeTo(writer);
            requestBody = writer.toByteArray();
            writer.close();
        } catch(Exception e) {
            Services.logger.error("sendSynchronizationRequest", e);
        }

        params.append("cmd=tripReport6");
        return new Request(26, "User", params, requestBody, null, null, listener);
    }

    public static Request updateTripReport(int id, int rating, String comments, MessageListener listener) {
        StringBuffer params = (new StringBuffer()).append("cmd=updateTripReport6").append("&tripId=").append(id).append("&tripType=").append(rating).append("&comment=").append(Util.encodeUrl(comments));
        return new Request(63, "User", params, null, null, null, listener);
    }

    /**
     * Values go into the keys as written: width under pt, height under iw and the mobile value
     * under th; layerIds is sent as hex.
     */
    public static Request weatherRequest(GeoPoint location, int width, int height, int mobile, int layerIds, boolean latLonLocationMarker, boolean imperial, MessageListener listener) {
        StringBuffer req = new StringBuffer();
        req.append("type=weather&la=");
        req.append(location.getLatitudeMicro());
        req.append("&lo=");
        req.append(location.getLongitudeMicro());
        req.append("&pt=");
        req.append(width);
        req.append("&iw=");
        req.append(height);
        req.append("&th=");
        req.append(mobile);
        req.append("&if=png");
        req.append("&fg=");
        req.append(Integer.toHexString(layerIds));
        if(latLonLocationMarker) {
            req.append("&gln=1");
        }

        if(AppCore.getInstance().locationSettings.isImperialUnits()) {
            req.append("&ukn=1");
        }

        if(AppCore.getInstance().settings.getString("configDefaultCountry").equals("usa")) {
            req.append("&uf=1");
        }

        if(imperial) {
            req.append("&is=2");
        }

        return new Request(31, "Traffic", req, null, location, null, listener);
    }

    /**
     * Each non-null itinerary field adds its parameter, page is sent only for an offset above 0,
     * and the itinerary is the payload that readSubscription fills.
     */
    public static Request ywpRequest(Itinerary itinerary, int offset, int imageSize, MessageListener listener) {

        StringBuffer par = new StringBuffer();
        par.append("cmd=ywp11&iif=png&isz=");
        par.append(imageSize);
        par.append("&compr=g");
        par.append("&type=");
        par.append(itinerary.state);
        par.append("&provider=");
        par.append(itinerary.mode);
        if(itinerary.name2 != null) {
            par.append("&country=");
            par.append(Util.encodeUrl(itinerary.name2));
        }

        if(itinerary.subtitle != null) {
            par.append("&activity=");
            par.append(Util.encodeUrl(itinerary.subtitle));
        }

        if(itinerary.name != null) {
            par.append("&name=");
            par.append(Util.encodeUrl(itinerary.name));
        }

        if(itinerary.shortName != null) {
            par.append("&name2=");
            par.append(Util.encodeUrl(itinerary.shortName));
        }

        if(itinerary.category != null) {
            par.append("&city=");
            par.append(Util.encodeUrl(itinerary.category));
        }

        if(itinerary.caption != null) {
            par.append("&postalCode=");
            par.append(Util.encodeUrl(itinerary.caption));
        }

        if(itinerary.label != null) {
            par.append("&street=");
            par.append(Util.encodeUrl(itinerary.label));
        }

        if(itinerary.summary != null) {
            par.append("&number=");
            par.append(Util.encodeUrl(itinerary.summary));
        }

        if(itinerary.location != null) {
            par.append("&la=");
            par.append(itinerary.location.getLatitudeMicro());
            par.append("&lo=");
            par.append(itinerary.location.getLongitudeMicro());
        }

        if(itinerary.key != null) {
            par.append("&qualifier=");
            par.append(Util.encodeUrl(itinerary.key));
        }

        if(offset > 0) {
            par.append("&page=");
            par.append(offset);
        }

        if(itinerary.details != null) {
            par.append("&es=");
            par.append(Util.encodeUrl(itinerary.details));
        }

        return new Request(17, "Lookup", par, null, itinerary, null, listener);
    }

    /**
     * Reports a network-level failure code to the listener without touching the cancelled flag.
     */
    public void deliverError(byte errorCode) {
        listener.onByteEvent(this, requestType, errorCode, null);
    }

    @Override
    public void onEvent(Request request, int eventType, Object data) {
        if(eventType == 12) {
            AppCore.getInstance().networkHandler.setPendingRequest((Request) null);
            Services.logger.info("[Loader. deliverData()] New deliver data retrying request " + requestType);
            this.cancelled = false;
            runRequest();
        }

    }

    private Vector readLocations(DataReader reader) throws IOException {

        short fixCount = reader.readShort();
        Vector geoPoints = new Vector();

        for(int i = 0; i < fixCount; ++i) {

            String displayName = reader.readString();
            String own = reader.readTinyString();
            Page pos = new Page(reader, 0, 6);
            pos.phoneInfoAtTop = false;
            pos.type = 6;
            pos.group = "@@received";
            pos.shortcut = displayName;
            pos.note = own;
            geoPoints.addElement(pos);
        }

        return geoPoints;
    }

    /**
     * An int length, then data read in chunks of at most 1024 bytes: 2500 bytes arrive as 1024,
     * 1024 and 452. A length of 0 or less returns null. End of stream throws EOFException.
     * Cancellation stops the loop early and returns a partly filled array. High load reports
     * progress after each chunk and 100 of 100 at the end.
     */
    private byte[] readBytes(DataReader reader, boolean isHighLoad) throws IOException {

        int len = reader.readInt();

        if(len > 0) {
            byte[] bytes = new byte[len];

            int i = 0;
            while(i < len && !cancelled) {
                int count = reader.read(bytes, i, Math.min(1024, len - i));
                if(count < 0) {
                    throw new EOFException();
                }
                i += count;
                if(isHighLoad) {
                    Services.imageFactory.setProgress(this, i, len);
                }
            }

            if(isHighLoad) {
                Services.imageFactory.setProgress(this, 100, 100);
            }

            return bytes;
        } else {
            return null;
        }
    }

    /**
     * Same chunked loop as readBytes, but the length comes from the caller and no progress is
     * reported.
     */
    private byte[] readBytesOfLength(DataReader reader, int len) throws IOException {
        if(len > 0) {
            byte[] bytes = new byte[len];

            int idx;
            for(int i = 0; i < len && !cancelled;
                i += idx) {

                idx = reader.read(bytes, i, Math.min(1024, len - i));
                if(idx < 0) {
                    throw new EOFException();
                }
            }

            return bytes;
        } else {
            return null;
        }
    }

    /**
     * The header gives six shorts: start index, end index, total map count, reused count, missing
     * count and the index where compression starts. Maps already held are skipped. The first loop
     * reads new maps below total minus reused; the second reads the missing maps at the end.
     * Reading stops when memory runs short, on cancellation, or when the listener stops accepting
     * maps.
     */
    private void readMaps(DataReader reader, DriveRoute route, boolean isHighLoad,
                          TrafficSituation trafficInfo, ExtendedListener xlistener) throws IOException {
        FrameSink frameSink = Services.frameSink;

        short startIndex = reader.readShort();
        short endIndex = reader.readShort();
        short lastMapId = reader.readShort();
        short oldMapId = reader.readShort();
        short stackId = reader.readShort();
        short resIdx = reader.readShort();

        // Adds this request to activeRequests, so idleTime reports activity while maps load.
        registerRequest("loadMaps 1");
        if(!isHighLoad) {
            xlistener.onTick(route, lastMapId, oldMapId, stackId);
        }

        Services.logger.info("Start receiving maps: firstMapIndex=" + startIndex + " lastMapIndex=" + endIndex + " totalNumberOfMaps=" + lastMapId + " numberOfReusedMaps=" + oldMapId + " numberOfMissingMaps=" + stackId);
        // When every map is reused and none are missing, nothing further is read.
        if(lastMapId != oldMapId || stackId != 0) {
            // An end index of -1 with nothing missing means the reply carries only traffic data,
            // if traffic was requested.
            if(endIndex == -1 && stackId == 0) {
                if(trafficInfo != null) {
                    trafficInfo.read(reader, false);
                    xlistener.onEvent(this, 10, new Object[]{route, trafficInfo});
                }

            } else {
                int mapsRead = 0;
                boolean firstMap = !isHighLoad;

                int i;
                // Example: total 10, reused 4, missing 2, start 0, end 9. This loop reads i = 0 to
                // 5 and the second loop reads i = 8 and 9.
                for(i = startIndex; i < lastMapId - oldMapId && i <= endIndex; ++i) {
                    if(!Services.network.hasMemory(this)) {
                        Services.logger.info("NL ladMaps1: no mem");
                        return;
                    }

                    // the stream switches to compressed data after resIdx maps
                    if(mapsRead == resIdx) {
                        // mapsRead passes resIdx only once, so the stream is wrapped once; a
                        // resIdx of 0 switches before the first map.
                        reader = Services.network.decompress(reader);
                    }

                    RouteData mapTile = new RouteData(reader);
                    if(cancelled) {
                        return;
                    }

                    ++mapsRead;
                    boolean accept;
                    if(firstMap) {
                        accept = xlistener.onAccept(route, mapTile, i, oldMapId, stackId);
                        // Traffic data follows the first map in the stream, so it must be read
                        // right after that map and before the next one.
                        if(trafficInfo != null) {
                            trafficInfo.read(reader, false);
                            xlistener.onEvent(this, 10, new Object[]{route, trafficInfo});
                        }

                        // The thread priority drops to 2 after the first map, so the remaining
                        // maps load in the background.
                        setThreadPriority(2);
                        firstMap = false;
                    } else {
                        accept = xlistener.onAccept(route, mapTile, i, oldMapId, stackId);
                    }

                    if(!accept) {
                        Services.logger.debug("Route guider no longer interested in vector maps.");
                        return;
                    }

                    // Called after every accepted map, so the network layer can pace the download.
                    Services.network.throttle(this, frameSink);
                }

                registerRequest("loadMaps 2");
                // Missing maps sit at the top of the index range, from total minus missing up to
                // the end index.
                i = lastMapId - stackId;
                while(i <= endIndex) {
                    if(!Services.network.hasMemory(this)) {
                        Services.logger.info("NL ladMaps1: no mem");
                        return;
                    }

                    if(mapsRead == resIdx) {
                        reader = Services.network.decompress(reader);
                    }

                    RouteData mapTile = new RouteData(reader);
                    if(cancelled) {
                        return;
                    }

                    ++mapsRead;
                    boolean accept;
                    if(firstMap) {
                        accept = xlistener.onAccept(route, mapTile, i, oldMapId, stackId);

                        setThreadPriority(2);
                        firstMap = false;
                    } else {
                        accept = xlistener.onAccept(route, mapTile, i, oldMapId, stackId);
                    }

                    if(!accept) {
                        Services.logger.debug("Route guider no longer interested in vector maps.");
                        return;
                    }

                    Services.network.throttle(this, frameSink);
                    ++i;
                }

            }
        }
    }

    /**
     * Returns -1 while any request is active or before any request has finished; otherwise, the
     * milliseconds since the last registerRequest(null).
     */
    public static long idleTime() {
        synchronized(activeRequests) {
            return idleSince == 0L || activeRequests.size() != 0 ? -1L : System.currentTimeMillis() - idleSince;
        }
    }

    private static void markIdle() {
        idleSince = System.currentTimeMillis();
    }

    /**
     * A null key unregisters this request and records the time as idle; any other key registers or
     * relabels it. Both paths lock the table because many request threads share it.
     */
    public void registerRequest(String key) {
        if(key == null) {
            markIdle();
            synchronized(activeRequests) {
                activeRequests.remove(this);
            }
        } else {
            synchronized(activeRequests) {
                activeRequests.put(this, key);
            }
        }
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public void setCancelled(boolean b) {
        cancelled = b;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isActive() {
        return !cancelled;
    }

    public boolean isFallback() {
        return fallbackFlag;
    }

    /**
     * With session data, lang, mid (syncId) and user are appended. user is baseKey without its
     * first two characters followed by userKey, so baseKey must be non-null and at least 2
     * characters long. enc=utf8&uh=1 always follows: "/c/User?cmd=eula" without session becomes
     * "/c/User?cmd=eula&enc=utf8&uh=1".
     */
    public void buildFullUrl() {
        if(includeSession) {
            fullUrl = (new StringBuffer(url)).append("&lang=").append(AppCore.getInstance().locationSettings.getLanguageCode()).append("&mid=").append(syncId).append("&user=").append(AppCore.getInstance().networkHandler.baseKey.substring(2)).append(AppCore.getInstance().networkHandler.userKey).toString();
        } else {
            fullUrl = url;
        }

        fullUrl = (new StringBuilder()).append(fullUrl).append(fullUrl.indexOf('?') == -1 ? "?" : "&").toString();
        fullUrl = (new StringBuilder()).append(fullUrl).append("enc=utf8&uh=1").toString();
    }

    public void setIncludeSession(boolean includeSession) {
        this.includeSession = includeSession;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setReader(DataReader reader) {
        this.reader = reader;
    }

    public MessageListener getListener() {
        return listener;
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the request cancelled, asks the network layer to stop it and reports -13 to the
     * listener, or -10 when fallbackFlag is set. Parsers already running see the flag at their
     * next check.
     */
    @Override
    public void cancel() {
        Services.logger.info("Loader.cancelRequest");
        cancelled = true;
        Services.network.cancel(this);
        // A local copy is used so that one value is both checked for null and called, even if
        // setListener runs concurrently.
        MessageListener listener = this.listener;
        if(listener != null) {
            listener.onByteEvent(this, requestType, fallbackFlag ? (byte) -10 : (byte) -13, null);
        }

    }

    public boolean isHostSwitched() {
        return hostSwitched;
    }

    public boolean isIgnoringErrors() {
        return ignoreErrors;
    }

    /**
     * Only codes 0, -10 and -3 combined with an IOException cause a retry, and only when the
     * primary and fallback hosts differ. Each retry flips useAltHost for all requests and clears
     * hostChecked. Example: an IOException with code -10 on the primary host sets useAltHost, so
     * the next buildBaseUrl uses the fallback host.
     */
    public boolean shouldRetry(Throwable e, byte statusCode) {

        String primary = primaryHost();
        String backup = fallbackHost();
        boolean isNetwork = statusCode == 0 || statusCode == -10 || statusCode == -3;

        if(!isNetwork || !(e instanceof IOException) || primary.equals(backup)) {
            return false;
        }

        if(useAltHost) {
            Services.logger.info("Host URL changed to normal: " + primary);
            useAltHost = false;
        } else {
            Services.logger.info("Host URL changed to fallback: " + backup);
            useAltHost = true;
        }

        hostChecked = false;
        hostSwitched = true;
        return true;
    }

    public int getConnectionType() {
        return connectionType;
    }

    /**
     * hasAltServer switches both host lookups to the alternative pair of configuration keys.
     */
    private static String primaryHost() {
        boolean alt = AppCore.getInstance().locationSettings.hasAltServer;
        return AppCore.getInstance().settings.getString(alt ? "configAlternativeServerHost" : "configServerHost");
    }

    private static String fallbackHost() {
        boolean alt = AppCore.getInstance().locationSettings.hasAltServer;
        return AppCore.getInstance().settings.getString(alt ? "configAlternativeFallbackServerHost" : "configFallbackServerHost");
    }

    public static String currentHost() {
        return useAltHost ? fallbackHost() : primaryHost();
    }

    public String buildBaseUrl() {

        int port;
        String host = currentHost();
        lastUsedFallback = useAltHost;

        if(useAltPort) {
            port = AppCore.getInstance().settings.getInt("configAltServerPort");
        } else {
            port = AppCore.getInstance().settings.getInt("configServerPort");
        }

        if(connectionType == 1) {
            return "socket://" + host + ":" + port;
        }

        boolean useHttps = AppCore.getInstance().settings.getBoolean("configUseHttps");
        return useHttps ? "https://"
                + host
                + (port == 80 ? "" : ":" + port) : "http://"
                + host
                + (port == 80 ? "" : (":" + port));
    }

    public byte[] getBody() {
        return body;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int i) {
        retries = i;
    }

    /**
     * Removes the oldest count messages from the head of the queue, then persists the queue; a
     * save failure is only logged. Runs under the queue lock, like readMessages.
     */
    public static void deleteMessages(int count) {
        synchronized(pendingMessages) {
            for(int i = 0; i < count; ++i) {
                pendingMessages.removeElementAt(0);
            }

            try {
                saveMessages();
            } catch(Exception e) {
                Services.logger.error("deleteMessages", e);
            }

        }
    }

    /**
     * Writes block 7 as the int syncId, a short count and each message. Both callers hold the
     * pendingMessages lock, which keeps the count and the elements consistent.
     */
    private static void saveMessages() throws IOException {

        DataWriter writer = new DataWriter();
        int msgCount = pendingMessages.size();
        writer.writeInt(syncId);
        writer.writeShort(msgCount);

        for(int i = 0; i < msgCount; ++i) {
            ((Message2) pendingMessages.elementAt(i)).writeTo(writer);
        }

        PersistenceStore.writeBlock(7, writer.toByteArray(), true);
        writer.close();
    }

    /**
     * Any Throwable from setPriority is caught and logged, so a failed priority change never stops
     * map parsing.
     */
    private void setThreadPriority(int prio) {
        try {
            setPriority(prio);
        } catch(Throwable e) {
            Services.logger.error("RouteLoader.setThreadPrio:", e);
        }
    }

    public int getUrlLength() {
        return url.length();
    }

    public int getBodyLength() {
        return body == null ? -1 : body.length;
    }

    public boolean usesCompression() {
        return requestType == 52;
    }

    /**
     * Adds pdf=g with "?" or "&" depending on whether the URL already has a query part.
     */
    public void enableCompression() {
        url = (new StringBuilder()).append(url).append(url.indexOf('?') == -1 ? "?" : "&").toString();
        url = (new StringBuilder()).append(url).append("pdf=g").toString();
    }

    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public void onByteEvent(Request request, int eventType, byte errorCode, Object data) {
    }

    static {
        // lastActivityTime starts at class load, so delayed request types sent within three
        // seconds of startup wait until that time has passed.
        useAltHost = false;
        hostChecked = false;
        pendingMessages = new Vector();
        syncId = 0;
        mapsPerRequest = 100;
        activeRequests = new Hashtable();
        idleSince = 0L;
        lastActivityTime = System.currentTimeMillis();
    }
}

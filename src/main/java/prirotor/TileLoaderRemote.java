/*
 * Loads geodata for a remote database through server endpoints under serverUrl and keeps tile
 * bytes in a Handler2 cache. getSource sends DatabaseOpen and blocks in wait() until onLoaded
 * parses the reply, stores the session handle, queues the dataset names and sets state. Tile work
 * runs through loadJob: a state 2 request is served from the cache, or else batched with up to 25
 * sibling tiles into one DatasetRead query tagged with a shared QueryState snapshot. onLoaded
 * hands the reply stream to the matching request, and readTileStream decodes each framed tile,
 * caches it and queues child tiles. Once the handle is over a minute old it is refreshed with an
 * "rdbid" reopen, and dynamic or dataset-open jobs that got a retry status code wait in
 * pendingRequests until flushPending resends them with the new handle. The handle, the pending
 * lists and the state are shared between callers and loader callbacks and are guarded by this
 * object's monitor.
 */
package prirotor;

import com.mivalor.util.LineReader;
import com.mivalor.util.Streams;
import com.mivalor.util.StringUtils;
import com.mivalor.debug.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import prirotor.config.DataLoader;
import prirotor.config.LoadListener;
import prirotor.config.ObjectList;
import prirotor.io.IntArrayDecoder;
import prirotor.io.KeyedStreamReader;
import prirotor.io.RlibReader;
import prirotor.listener.Handler2;

final class TileLoaderRemote extends TileLoader implements LoadListener {
    private final String serverUrl;
    /**
     * Told about reconnect failures in onFailed, with the server message.
     */
    private final LoadListener listener2;
    private final Handler2 cache;
    private final int appId;
    /**
     * Each entry is an Object[] of {userTag, listener, dataset, query}, the same shape as the tags
     * of dynamic requests, kept until a fresh handle lets flushPending resend it.
     */
    private final ObjectList pendingRequests;
    private final boolean secure;
    private final String key;
    private final String cacheName;
    private final boolean online;
    /**
     * Null until the first open reply, and null again while a reconnect is in flight;
     * buildTileRequest and firstWithState hold tile work back while it is null.
     */
    private String handle;
    /**
     * Time of the last open or reopen reply, in milliseconds; nextJob compares it with a 60000 ms
     * limit.
     */
    private long handleTime;
    private boolean closed;
    /**
     * Optional line after "<EOM>" in the open reply; getSource returns it.
     */
    private String extraData;
    /**
     * Limits logging to the first cache write failure other than OutOfMemoryError.
     */
    private boolean cacheErrorReported;
    private static final Logger log3 = Logger.get("prirotor.TileLoaderRemote");

    TileLoaderRemote(String url, String access, int appId, LoadListener reconnectListener, Handler2 cache, boolean offline) throws DataException {
        super(url, datasetPath(url));
        this.pendingRequests = new ObjectList();
        this.handle = null;
        this.handleTime = 0L;
        this.closed = false;
        this.extraData = "";
        this.cacheErrorReported = false;
        String cacheName = null;
        // datasetPath has already thrown unless "/geodata/" is present, so indexOf cannot return
        // -1 here.
        this.serverUrl = url.substring(0, url.indexOf("geodata/")) + "PriroTorServer2_0";
        this.listener2 = reconnectListener;
        // An empty or null access string becomes " " so that charAt(0) below has a character; the
        // result is secure false and an empty key.
        if (access == null || access.length() == 0) {
            access = " ";
        }

        // A leading 'M' marks a pipe-separated form, where the first part is the real access
        // string and an optional second part starting with 'C' names the cache. For example,
        // "MSabc|Ctiles" gives access "Sabc" and cacheName "tiles".
        if (access.charAt(0) == 'M') {
            String[] parts = StringUtils.split(access.substring(1), '|');
            access = parts[0];
            if (parts.length > 1 && parts[1].charAt(0) == 'C') {
                cacheName = parts[1].substring(1);
            }
        }

        // The first character only selects secure mode, and the rest is the key, so "Sabc" gives
        // secure true and key "abc".
        this.secure = access.charAt(0) == 'S';
        this.key = access.substring(1);
        this.cacheName = cacheName;
        this.appId = appId;
        this.cache = cache;
        this.online = !offline;
    }

    // Checked before the super constructor runs, so a bad url fails first.
    private static String datasetPath(String url) {
        int start = url.indexOf("/geodata/") + "/geodata/".length();
        if (start < "/geodata/".length()) {
            throw new IllegalArgumentException("Illegal url " + url + " (must contain /geodata/)");
        }
        return url.substring(start);
    }

    @Override
    public final String getSource() throws DataException {
        synchronized(this) {
            // loadQueue is emptied here so the open reply handled in onLoaded can refill it with
            // the dataset names.
            this.loadQueue.setSize(0);
            this.extraData = "";
            if (this.online) {
                // State 1 means the open is in progress. onLoaded moves it to 0 on "OK", 3 on
                // "AccessDenied" and 2 otherwise, and onFailed moves it to 2.
                this.state = 1;
                String query = "db=" + this.baseName + "&appid=" + this.appId + "&key=" + this.key;
                String url = this.serverUrl;
                boolean upgrade = this.secure & url.startsWith("http:");
                if (upgrade) {
                    url = "https" + url.substring(4);
                }

                // The "odbid" tag sends the reply to the open-reply branch of onLoaded or
                // onFailed.
                DataLoader.getInstance().loadDataWithCache(url + "/DatabaseOpen", query, false, this, "odbid", null, null, false);

                try {
                    // wait() releases the monitor so the callbacks can enter their synchronized
                    // blocks and change state; the loop guards against early wakeups.
                    while(this.getState() == 1) {
                        this.wait();
                    }
                } catch (InterruptedException e) {
                }

                // An interrupt also ends the wait, and a state still at 1 then fails here with
                // whatever message is in buffer.
                if (this.getState() != 0) {
                    throw new DataException("Failed to open " + this.getName() + ": " + this.buffer);
                }
            } else {
                // In offline mode the database counts as open at once, no server is contacted and
                // loadQueue stays empty.
                this.state = 0;
            }

            return this.extraData;
        }
    }

    @Override
    protected final void reset() {
        // Set first so that a reconnect failure reported after this point is not retried in
        // onFailed.
        this.closed = true;
        // The close request goes out only if the open succeeded; it has no listener, and state
        // returns to 1, the not-open value.
        if (this.state == 0) {
            if (this.online) {
                String query = "handle=" + this.handle;
                String url = this.serverUrl + "/DatabaseClose";
                DataLoader.getInstance().reloadData(url, query, false, null, null);
            }

            this.state = 1;
        }
    }

    /**
     * ISO-8859-1 maps each byte to one char; the platform default charset is used if that encoding
     * is refused.
     */
    private static LineReader openLineReader(InputStream stream) {
        try {
            return new LineReader(new InputStreamReader(stream, "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            return new LineReader(new InputStreamReader(stream));
        }
    }

    /**
     * The reply holds a status line, a handle line and a pipe-separated dataset line, then message
     * lines up to "<EOM>", then an optional extra line. Any IOException empties status, so
     * onLoaded sees no "OK" and sets state 2.
     */
    private static void readOpenReply(InputStream stream, StringBuffer status, StringBuffer newHandle, StringBuffer datasets, StringBuffer message, StringBuffer extra) {
        try {
            LineReader reader = openLineReader(stream);
            status.append(reader.readLine());
            newHandle.append(reader.readLine());
            datasets.append(reader.readLine());

            String line;
            // Message lines are joined with no separator. Reaching the end of input before "<EOM>"
            // counts as an invalid reply.
            while(!(line = reader.readLine()).equals("<EOM>")) {
                message.append(line);
                if (reader.isEof()) {
                    throw new IOException("Invalid reply from database open");
                }
            }

            if (!reader.isEof()) {
                extra.append(reader.readLine());
            }
        } catch (IOException e) {
            status.setLength(0);
            log3.error("Failed to open database", e);
        }

    }

    @Override
    public final void getRoot(GeoDataset dataset) {
        String name = dataset.getName();
        String query = "handle=" + this.handle + "&ds=" + name;
        // Key (name, 1, 0) is the dataset root; offline use works only when the cache already has
        // it.
        String rootKey = keyFor(name, 1, 0);
        boolean cached = this.cache.isSupported(rootKey);
        if (!this.online && !cached) {
            throw new RuntimeException("offline and no data in getRoot");
        } else {
            // The dataset is the tag, so the reply comes back as bytes in the GeoDataset branch of
            // onLoaded, or as a failLoad through onFailed.
            DataLoader.getInstance().loadImageWithCache(this.serverUrl + "/DatasetOpen", query, false, rootKey, (byte)1, this, dataset, this.cache, false);
        }
    }

    // Reopens the database with the old handle once the handle is older than a minute.
    private synchronized void nextJob() {
        if (this.online) {
            // The handle is cleared before the reopen is sent, so a second caller inside that
            // window finds it null and sends no duplicate reopen.
            if (this.handle != null) {
                if (System.currentTimeMillis() - this.handleTime > 60000L) {
                    String query = "db=" + this.baseName + "&appid=" + this.appId + "&key=" + this.key + "&oldhandle=" + this.handle;
                    this.handle = null;
                    // The "rdbid" tag makes onLoaded store only the new handle and then run
                    // flushPending.
                    DataLoader.getInstance().loadData(this.serverUrl + "/DatabaseOpen", query, false, this, "rdbid");
                }
            }
        }
    }

    /**
     * Runs with the monitor held, and getRoot and the dynamic resend are issued from inside it.
     */
    private void flushPending() {
        synchronized(this) {
            try {
                for(int index = 0; index < this.pendingRequests.size(); ++index) {
                    Object[] job = (Object[])this.pendingRequests.get(index);
                    GeoDataset dataset = (GeoDataset)job[2];
                    String query = (String)job[3];
                    // A job with a dataset and no query came from a dataset open and is resent
                    // through getRoot; any other job is a dynamic request whose query needs the new
                    // handle.
                    if (dataset != null && query == null) {
                        this.getRoot(dataset);
                    } else {
                        String currentHandle = this.handle;
                        // Swaps in the current handle. "handle=old&ds=x" gives handleStart 7 and
                        // handleEnd 10, so the result is "handle=NEW&ds=x"; requestData always
                        // writes "&ds=" after the handle, so an '&' is present.
                        int handleStart = query.indexOf("handle=") + 7;
                        int handleEnd = query.indexOf("&", handleStart);
                        String newQuery = query.substring(0, handleStart) + currentHandle + query.substring(handleEnd);
                        this.sendDynamicRequest(newQuery, job);
                    }
                }
            } finally {
                // The list is cleared even if a resend throws, so no job is replayed twice on the
                // next flush.
                this.pendingRequests.clear();
            }

        }
    }

    private synchronized void queueRequest(Object userTag, LoadListener listener, GeoDataset dataset, String query) {
        // If a reconnect reply has already stored a handle, the job is sent at once; otherwise it
        // waits for the "rdbid" reply to flush it.
        this.pendingRequests.add(new Object[]{userTag, listener, dataset, query});
        if (this.handle != null) {
            this.flushPending();
        }

    }

    // Sizes in 999990..999999 are status codes from the server instead of data.
    private boolean handleErrorCode(int code, Object userTag, LoadListener listener, GeoDataset dataset, String query) {
        boolean noQuery = query == null;
        if (code >= 999990 && code <= 999999) {
            // Code 999996 is always retried, and 999998 is retried only for dynamic requests,
            // which carry a query. Every other code in the range fails: listener first, else the
            // dataset, where 999997 reads "Not found" and, for example, 999998 with no query reads
            // "code=999998".
            if (code != 999996 && (code != 999998 || noQuery)) {
                if (listener != null) {
                    listener.onFailed(geodataEvent, userTag, null, "Failed to load data");
                } else {
                    dataset.failLoad(code == 999997 ? "Not found" : "code=" + code);
                }
            } else {
                this.nextJob();
                this.queueRequest(userTag, listener, dataset, query);
            }

            // A null userTag, which includes every dataset-open reply, leads to a cache onCreate
            // call on the dataset's root key.
            if (userTag == null) {
                this.cache.onCreate(keyFor(dataset.getName(), 1, 0));
            }

            // True tells onLoaded that the bytes were a status and hold no data to decode.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void requestData(GeoDataset dataset, String[] names, String[] values, Object userTag, LoadListener listener) throws DataException {
        if (!this.online) {
            throw new RuntimeException("dynamic data not available in offline mode");
        } else {
            // Builds "handle=H&ds=D&name=value..." with each value URL-encoded. The whole string
            // is also kept in the job, so a retry can replace the handle inside it.
            StringBuffer query = new StringBuffer();
            query.append("handle=");
            query.append(this.handle);
            query.append("&ds=");
            query.append(dataset.getName());

            for(int index = 0; index < names.length; ++index) {
                query.append('&');
                query.append(names[index]);
                query.append('=');
                query.append(LineReader.urlEncode(values[index]));
            }

            String queryString = query.toString();
            this.sendDynamicRequest(queryString, new Object[]{userTag, listener, dataset, queryString});
        }
    }

    private void sendDynamicRequest(String query, Object[] job) {
        String url = this.serverUrl + "/DatasetDynamic";
        // This object is the listener and the job array is the tag, so the reply arrives in the
        // Object[] branch of onLoaded.
        DataLoader.getInstance().reloadData(url, query, false, this, job);
    }

    @Override
    protected final void onTileLoaded(IndexNode node) {
        String name = node.getOwner().getName();

        // Walks from the loaded node up to the root. The node itself gets distance 1 and each
        // ancestor one more, so a node at depth 3 reports its own key with 1, its parent's with 2
        // and the root's with 3.
        for(int distance = 1; node != null; node = (IndexNode)node.getParent()) {
            this.cache.onSeek(keyFor(name, node.getDepth(), node.getParentIndex()), distance);
            ++distance;
        }

    }

    /**
     * Returns null when there is no handle, and loadJob then sends nothing. Otherwise it returns
     * "handle=H&ds=D[&v=zoom]&bounds=x1+y1+x2+y2&level=L&tileinfo=...", with seven '+'-joined
     * numbers per tile.
     */
    private String buildTileRequest(LoadRequest request) {
        synchronized(this) {
            if (this.handle == null) {
                return null;
            } else {
                QueryState owner = request.owner;
                StringBuffer query = new StringBuffer(200);
                query.append("handle=");
                query.append(this.handle);
                query.append('&');
                query.append("ds=");
                query.append(request.source.getOwner().getName());
                query.append('&');
                int zoom = request.source.getOwner().getZoom();
                if (zoom != 0) {
                    query.append("v=");
                    query.append(zoom);
                    query.append('&');
                }

                query.append("bounds=");
                query.append(owner.lowCoords[0]);
                query.append('+');
                query.append(owner.lowCoords[1]);
                query.append('+');
                query.append(owner.highCoords[0]);
                query.append('+');
                query.append(owner.highCoords[1]);
                query.append('&');
                query.append("level=");
                query.append(owner.firstLevel);
                query.append('&');
                query.append("tileinfo=");
                int tileCount = 0;
                // The snapshot copies the owner's level and bounds at send time. The same object
                // becomes the loader tag and the pending field of every tile in this batch, and
                // onLoaded, onFailed and handleTileStatus match by its identity.
                QueryState snapshot = new QueryState();
                snapshot.firstLevel = owner.getFirstLevel();
                snapshot.lowCoords = owner.getLowCoords();
                snapshot.highCoords = owner.getHighCoords();
                request.pending = snapshot;

                // At most 25 tiles are asked for in one request.
                for(int index = 0; index < this.pending.size(); ++index) {
                    LoadRequest other = (LoadRequest)this.pending.get(index);
                    if (other.owner == owner) {
                        // Other requests of the same owner are included only while in state 0. The
                        // calling request is included whatever its state, since loadJob calls this
                        // while it is in state 2.
                        if (other.state != 0) {
                            if (other != request) {
                                continue;
                            }
                        }

                        IndexNode node = other.source;
                        int dimension = node.getDimension();
                        short child = node.findChild(other.tileX, other.tileY);
                        // A tile whose child node is already loaded is not asked for again.
                        if (node.getChildAt(child) == null) {
                            int[] low = new int[dimension];
                            node.getParentBounds(child, low);
                            int[] high = new int[dimension];
                            node.getBounds(child, high);
                            if (tileCount > 0) {
                                query.append("+");
                            }

                            query.append(low[0]);
                            query.append('+');
                            query.append(low[1]);
                            query.append('+');
                            query.append(high[0]);
                            query.append('+');
                            query.append(high[1]);
                            query.append('+');
                            query.append(node.getLevel() - 1);
                            query.append('+');
                            query.append(other.tileX);
                            query.append('+');
                            query.append(other.tileY);
                            // State 2 marks the tile as sent, so later batches leave it out.
                            other.state = 2;
                            other.pending = snapshot;
                            ++tileCount;
                        } else {
                            continue;
                        }
                    }

                    // Checked after each scanned entry, so the loop stops as soon as the 25th tile
                    // has been added.
                    if (tileCount >= 25) {
                        break;
                    }
                }

                return query.toString();
            }
        }
    }

    @Override
    protected final LoadRequest firstWithState(int state) {
        // While online with no handle, no state 0 job is handed out, so tile queries are never
        // built before the open or reconnect finishes. Other states pass through.
        return this.online && state == 0 && this.handle == null ? null : super.firstWithState(state);
    }

    /**
     * Queues requests for the missing children of a freshly decoded node, once per node. The
     * priority step at the end runs even when cluster is null.
     */
    private void loadChildTiles(Cluster cluster, LoadRequest request) {
        synchronized(this) {
            IndexNode node = (IndexNode)cluster;
            QueryState owner = request.owner;
            QueryState pendingQuery = request.pending;
            if (cluster != null) {
                if (owner.firstLevel < node.getLevel() || pendingQuery.firstLevel < node.getLevel()) {
                    int dimension = node.getDimension();

                    for(int child = 0; child < node.getChildCount(); child = (short)(child + 1)) {
                        if (node.getChildAt((short)child) == null) {
                            int[] low = new int[dimension];
                            int[] high = new int[dimension];
                            node.getParentBounds(child, low);
                            node.getBounds(child, high);
                            int newState;
                            // A child that overlaps the snapshot of the request just served gets
                            // state 2 and shares that snapshot, so decodeTile can match it if the
                            // same reply carries it. A child that overlaps only the owner's
                            // current bounds gets state 0 and is asked for later.
                            if (pendingQuery.firstLevel < node.getLevel() && EdgeMath.overlaps(pendingQuery.lowCoords, pendingQuery.highCoords, low, high)) {
                                newState = 2;
                            } else {
                                if (owner.firstLevel >= node.getLevel() || !EdgeMath.overlaps(owner.lowCoords, owner.highCoords, low, high)) {
                                    continue;
                                }

                                newState = 0;
                            }

                            LoadRequest childRequest = new LoadRequest(node, node.getStart(child), node.getEnd(child), (short)child);
                            childRequest.owner = owner;
                            childRequest.pending = newState == 2 ? pendingQuery : null;
                            childRequest.state = newState;

                            int index;
                            for(index = 0; index < this.pending.size(); ++index) {
                                // A request that matches replaces the old entry in place, which
                                // keeps one entry per child.
                                if (((LoadRequest)this.pending.get(index)).matches(childRequest)) {
                                    break;
                                }
                            }

                            if (index == this.pending.size()) {
                                this.pending.add(childRequest);
                            } else {
                                this.pending.set(index, childRequest);
                            }
                        }
                    }
                }
            }

            // When priorityOf gives a value below the owner's lastLevel, that value is stored and
            // owner.reset() is called.
            int priority = priorityOf(owner);
            if (priority < owner.lastLevel) {
                owner.lastLevel = (short)priority;
                owner.reset();
            }

        }
    }

    private final String decodeTile(byte[] data, int length, int tileX, int tileY, GeoDataset dataset) throws DataException {
        IntArrayDecoder decoder = new IntArrayDecoder(data, length);
        LoadRequest request;
        synchronized(this) {
            int index = 0;

            while(true) {
                // The incoming tile is matched by tileX, tileY and dataset, and only against
                // requests already sent (pending set). With no match it returns null, and
                // readTileStream then skips caching.
                if (index >= this.pending.size()) {
                    request = null;
                    break;
                }

                LoadRequest candidate = (LoadRequest)this.pending.get(index);
                boolean sameY = candidate.tileY == tileY;
                boolean sameX = candidate.tileX == tileX;
                boolean sameDataset = candidate.source.getOwner() == dataset;
                boolean requested = candidate.pending != null;
                if (sameY && sameX && sameDataset && requested) {
                    request = candidate;
                    break;
                }

                ++index;
            }

            if (request == null) {
                return null;
            }
        }

        // Decoding runs outside the monitor. State 4 marks the request as loaded, which
        // failPendingTiles leaves alone.
        Cluster cluster = request.source.getChild(request.zoom, decoder);
        request.tileData = (IndexNode)cluster;
        request.state = 4;
        this.loadChildTiles(cluster, request);
        this.trimCache();
        // The same key loadJob uses to look the tile up in the cache.
        return keyFor(request.source.getOwner().getName(), request.tileX, request.tileY);
    }

    private void readTileStream(LoadRequest request) throws IOException, DataException {
        InputStream input = request.input;
        byte[] header = new byte[10];

        // Each frame is a 10-byte header holding size, x and y, followed by size bytes. The loop
        // ends when a header read returns fewer than 10 bytes.
        while(RlibReader.readHeader(input, header) == 10) {
            int size = RlibReader.readSize(header);
            // A status code in place of a size ends the whole stream.
            if (this.handleTileStatus(request, size)) {
                input.close();
                return;
            }

            int tileX = RlibReader.readOffset(header);
            int tileY = RlibReader.readLength(header);
            // Sizes outside 0..200000 are rejected before any allocation.
            if (size < 0 || size > 200000) {
                throw new DataException("Read failed. Illegal data.");
            }

            byte[] data = new byte[size];
            if (Streams.readFully(input, data, size) != size) {
                throw new DataException("Read failed");
            }

            String tileKey = this.decodeTile(data, size, tileX, tileY, request.source.getOwner());
            if (tileKey != null) {
                try {
                    if (this.cacheName != null) {
                        // The same call is applied to cached bytes after they are read back in
                        // loadJob, so bytes in the cache are always stored in the form this call
                        // produces when cacheName is set.
                        KeyedStreamReader.encode(data, request.source.getOwner().getName(), tileX, tileY, this.key);
                    }

                    this.cache.onWrite(tileKey, request.source.getOwner().getEncoding(), data);
                    this.onTileLoaded(request.source);
                } catch (OutOfMemoryError e) {
                    log3.error("TileLoader failed to cache", e);
                } catch (Throwable e) {
                    if (!this.cacheErrorReported) {
                        log3.error("TileLoader failed to cache", e);
                    }

                    this.cacheErrorReported = true;
                }
            }
        }

        input.close();
        // Still in state 3 means this request's own tile never appeared in the stream, so it is
        // failed with state 5.
        if (request.state == 3) {
            log3.warning("TileLoader invalid status");
            request.state = 5;
        }

        request.input = null;
    }

    @Override
    protected final void loadJob(LoadRequest request) throws IOException, DataException {
        try {
            // State 2 means ready to fetch, from the cache or the server. State 3 means onLoaded
            // has attached a reply stream to read. Other states need nothing here.
            switch(request.state) {
                case 2:
                    String tileKey = keyFor(request.source.getOwner().getName(), request.tileX, request.tileY);
                    byte[] data = this.cache.loadBytes(tileKey);
                    if (this.cacheName != null && data != null) {
                        KeyedStreamReader.encode(data, request.source.getOwner().getName(), request.tileX, request.tileY, this.key);
                    }

                    this.onTileLoaded(request.source);
                    if (data != null) {
                        this.loadTile(request, new IntArrayDecoder(data, data.length));
                    } else if (this.online) {
                        String url = this.serverUrl + "/DatasetRead";
                        String query = this.buildTileRequest(request);
                        QueryState tag = request.pending;
                        if (query != null) {
                            // The third argument is true for queries over 200 characters. The
                            // snapshot tag lets onLoaded find the request again.
                            DataLoader.getInstance().loadData(url, query, query.length() > 200, this, tag);
                        }
                    } else {
                        // Offline with nothing in the cache, loadTile gets a null decoder.
                        this.loadTile(request, null);
                    }
                    break;
                case 3:
                    this.readTileStream(request);
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            // Any error fails just this request and releases its stream.
            request.state = 5;
            if (request.input != null) {
                request.input.close();
                request.input = null;
            }

            log3.error("TileLoader", e);
        }

    }

    /**
     * Fails every request not yet loaded and closes any open reply stream, ignoring close errors.
     */
    private void failPendingTiles() {
        synchronized(this) {
            for(int index = 0; index < this.pending.size(); ++index) {
                LoadRequest request = (LoadRequest)this.pending.get(index);
                if (request.state != 4) {
                    request.state = 5;
                }

                if (request.input != null) {
                    try {
                        request.input.close();
                    } catch (IOException e) {
                    }

                    request.input = null;
                }
            }

        }
    }

    private boolean handleTileStatus(LoadRequest request, int code) {
        if (code >= 999990 && code <= 999999) {
            // 999996 starts a reconnect and moves every request of this batch (same snapshot) back
            // to state 0. firstWithState holds them until the new handle arrives, and then they
            // are rebuilt with it.
            if (code == 999996) {
                // Reconnect and queue the tiles of this request again.
                this.nextJob();
                synchronized(this) {
                    for(short index = 0; index < this.pending.size(); ++index) {
                        LoadRequest other = (LoadRequest)this.pending.get(index);
                        if (other.pending == request.pending) {
                            other.state = 0;
                        }
                    }
                }
            } else {
                // Any other status fails all pending tiles, not only this batch.
                this.failPendingTiles();
                log3.error("createTile: " + code);
            }

            // True for every code in the range, so readTileStream closes the stream and stops.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void onLoaded(Object event, Object tag, Object detail, Object data) {
        // Data events carry InputStreams: the string tags "odbid" and "rdbid" mark open replies,
        // and any other tag is a tile batch snapshot. Other events carry byte arrays tagged by a
        // dataset or a dynamic job. Comparing with == works because the tags are the same interned
        // literals used when sending.
        if (event == DataLoader.dataEvent) {
            if (tag != "odbid" && tag != "rdbid") {
                synchronized(this) {
                    boolean found = false;

                    for(int index = 0; index < this.pending.size(); ++index) {
                        LoadRequest request = (LoadRequest)this.pending.get(index);
                        // Only the first request with this snapshot gets the stream. State 3 lets
                        // loadJob read it, and the other tiles of the batch are matched per frame
                        // in decodeTile.
                        if (request.pending == tag) {
                            if (request.state != 2) {
                                log3.warning("TileLoader wrong status 2");
                            }

                            request.input = (InputStream)data;
                            request.state = 3;
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        log3.warning("TileLoader, missing matching job");
                    }

                    this.notifyAll();
                }
            } else {
                InputStream stream = (InputStream)data;

                try {
                    boolean reconnect = tag == "rdbid";
                    StringBuffer status = new StringBuffer();
                    StringBuffer newHandle = new StringBuffer();
                    StringBuffer datasets = new StringBuffer();
                    StringBuffer extra = new StringBuffer();
                    // Message lines go into buffer, which getSource puts in its failure message.
                    readOpenReply(stream, status, newHandle, datasets, this.buffer, extra);
                    this.extraData = extra.toString();
                    synchronized(this) {
                        // The first open sets handle, queue and state and wakes getSource. A
                        // reconnect only replaces the handle and its time and ignores the status
                        // line.
                        if (!reconnect) {
                            this.handle = newHandle.toString();
                            this.handleTime = System.currentTimeMillis();
                            String statusText = status.toString();
                            if (statusText.equals("OK")) {
                                String[] names = StringUtils.split(datasets.toString(), '|');

                                for(int index = 0; index < names.length; ++index) {
                                    String name = names[index];
                                    // Empty names from the split are skipped.
                                    if (name.length() > 0) {
                                        this.loadQueue.addElement(name);
                                    }
                                }

                                this.state = 0;
                            } else if (statusText.equals("AccessDenied")) {
                                this.state = 3;
                            } else {
                                this.state = 2;
                            }

                            this.notifyAll();
                        } else {
                            this.handle = newHandle.toString();
                            this.handleTime = System.currentTimeMillis();
                        }
                    }

                    if (tag == "rdbid") {
                        // Runs outside this block; flushPending takes the monitor itself and
                        // resends the jobs with the new handle.
                        this.flushPending();
                    }
                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        log3.error("Failed to close InputStream in TileLoader", e);
                    }

                }
            }
        } else {
            if (tag instanceof GeoDataset) {
                byte[] bytes = (byte[])data;
                GeoDataset dataset = (GeoDataset)tag;
                // The size comes from the 10-byte header at the start of the reply, and status
                // codes are handled before it is checked. With a 110-byte reply, a size of at most
                // 100 fits after the header.
                int size = RlibReader.readSize(bytes);
                if (!this.handleErrorCode(size, null, null, dataset, null)) {
                    if (size < 0 || size > 200000 || size > bytes.length - 10) {
                        dataset.failLoad("Illegal tile size");
                        return;
                    }

                    byte[] tileData = new byte[size];
                    System.arraycopy(bytes, 10, tileData, 0, size);
                    dataset.loadDataset(new IntArrayDecoder(tileData, size));
                }
            } else if (tag instanceof Object[]) {
                byte[] bytes = (byte[])data;
                Object[] job = (Object[])tag;
                Object userTag = job[0];
                LoadListener listener = (LoadListener)job[1];
                GeoDataset dataset = (GeoDataset)job[2];
                String query = (String)job[3];
                int size = RlibReader.readSize(bytes);
                if (!this.handleErrorCode(size, userTag, listener, dataset, query)) {
                    // The dynamic reply is decoded from the whole array. A reset failure is only
                    // logged, and the listener is not called.
                    IntArrayDecoder decoder = new IntArrayDecoder(bytes, bytes.length);

                    try {
                        decoder.reset();
                    } catch (DataException e) {
                        log3.error("TileLoaderRemote, connector.offset throw", e);
                        return;
                    }

                    IndexNode root = (IndexNode)dataset.getRootCluster();

                    try {
                        // Child 0 of the root is decoded from the reply and set as the dataset's
                        // pending root. The listener, if any, is then told of success or failure.
                        dataset.setPendingRoot(root.getChild((short)0, decoder));
                    } catch (DataException e) {
                        if (listener != null) {
                            listener.onFailed(geodataEvent, userTag, null, "Failed to load data");
                        }
                        log3.error("Failed to load dynamic tile", e);
                        return;
                    }

                    if (listener != null) {
                        listener.onLoaded(geodataEvent, userTag, (Object)null, (Object)null);
                    }
                }
            }
        }

    }

    @Override
    public final void onFailed(Object event, Object tag, Object detail, String message) {
        // A failed reopen is reported to listener2 unless the loader is closed. If the callback
        // closes it through reset, nothing more is done; otherwise nextJob is called.
        if (tag == "rdbid") {
            log3.error("Failed to reconnect!");
            if (this.listener2 != null && !this.closed) {
                this.listener2.onFailed("reconnect error", null, null, message);
                if (this.closed) {
                    return;
                }

                this.nextJob();
            }
        } else if (tag instanceof GeoDataset) {
            ((GeoDataset)tag).failLoad(message);
        } else if (tag == "odbid") {
            synchronized(this) {
                // The message replaces buffer, and state 2 wakes getSource, which then throws with
                // it.
                this.buffer.setLength(0);
                this.buffer.append(message);
                this.state = 2;
                this.notifyAll();
            }
        } else if (tag instanceof QueryState) {
            synchronized(this) {
                for(int index = 0; index < this.pending.size(); ++index) {
                    LoadRequest request = (LoadRequest)this.pending.get(index);
                    // Only tiles of this batch that are still in state 2 are failed; loaded ones
                    // keep state 4.
                    if (request.pending == tag && request.state == 2) {
                        request.state = 5;
                    }
                }

                this.notifyAll();
            }
        } else if (tag instanceof Object[]) {
            // A dynamic job reports to its listener if it has one, or else fails its dataset.
            Object[] job = (Object[])tag;
            LoadListener listener = (LoadListener)job[1];
            if (listener != null) {
                listener.onFailed(geodataEvent, job[0], null, "Failed to load data");
            } else {
                ((GeoDataset)job[2]).failLoad(message);
            }
        }

    }

    @Override
    public final void release(GeoDataset dataset) {
        // Removes the dataset's cache entries under its prefixed name.
        String name = this.prefixedName(dataset.getName());
        this.cache.onDelete(name);
    }

    @Override
    public final boolean isAvailable() {
        // Reports true whether or not the loader is online.
        return true;
    }
}

/*
 * Loads tiles in the background on one worker thread. request queues LoadRequests for uncached
 * tiles into pending at state 0 and wakes the thread. run takes jobs through nextJob, which marks
 * them 2, and passes them to the subclass's loadJob. loadTile stores a fetched tile, marks it 4
 * and queues overlapping child tiles. beginQuery, called from the query side, attaches state 4
 * tiles to their parents and removes them. pending and the request states are shared by both sides
 * and guarded by this object's monitor.
 */
package prirotor;

import com.mivalor.debug.Logger;
import prirotor.config.LoadListener;
import prirotor.config.ObjectList;
import prirotor.io.StreamSource;

import java.io.IOException;
import java.util.Vector;

public abstract class TileLoader implements Runnable {

    private static final Logger log =  Logger.get("prirotor.TileLoader");

    /**
     * Each is created with new String, so it is a distinct object that is never the same reference
     * as an equal literal.
     */
    public static final Object busyEvent = new String("TileLoader.BUSY_EVENT");
    public static final Object geodataEvent = new String("TileLoader.GEODATA_EVENT");

    /**
     * Holds every request in progress in insertion order, guarded by this object's monitor.
     */
    protected final ObjectList pending = new ObjectList();
    protected final Vector loadQueue = new Vector();

    protected final StringBuffer buffer = new StringBuffer();

    private LoadListener listener = null;

    private boolean running = false;

    protected int state = 1;

    private final String name;
    protected final String baseName;

    private final Thread thread;

    /**
     * The worker thread is created here but not started; request starts it when the first new job
     * is queued.
     */
    TileLoader(String name, String baseName)
            throws DataException {
        try {
            this.name = name;
            this.baseName = baseName;
            this.thread = new Thread(this, "TileLoader");
        } catch (IllegalArgumentException e) {
            throw new DataException(e.getMessage());
        }
    }

    /**
     * Return the instance name.
     *
     * @return TileLoader instance name
     */
    public final String getName() {
        return name;
    }

    public final int getState() {
    	return state;
    }

    /**
     * Stop the loader thread and wait for it to finish.
     */
    public final void stop() {

        // reset, the subclass hook, runs first. running is then cleared and notifyAll sent under
        // the monitor, so a nextJob blocked in wait returns null and run exits. join waits for
        // that exit and returns at once if the thread was never started.
        this.reset();
        
        synchronized (this) {
            running = false;
            notifyAll();
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
        }
        state = 1;
    }

    /**
     * Requests loaded (state 4) for this dataset are attached to their parent at their zoom index;
     * simple tiles also get their mesh built, onTileLoaded fires and the request is removed. State
     * 5 requests are removed for any dataset. i steps back after each removal so the next entry is
     * not skipped.
     */
    public final void beginQuery(GeoDataset map) {
        synchronized (this) {
            for (int i = 0; i < pending.size(); i++) {
                LoadRequest req = (LoadRequest) pending.get(i);
                if (req.state == 4) {
                    if (req.source.getOwner() == map) {
                        req.source.attachChild(req.tileData, req.zoom,
                        		req.source.getOwner().getUsage());
                        if (req.tileData instanceof SimpleTile) {
                            ((SimpleTile)req.tileData).buildMesh();
                        }
                        onTileLoaded(req.tileData);
                        pending.removeAt(i);
                        i--;
                    }
                } else if (req.state == 5) {
                    pending.removeAt(i);
                    i--;
                }
            }
        }
    }
    
    /**
     * Returns the deepest level still pending for q: the maximum of q.firstLevel and the source
     * level of every unloaded request owned by q or whose query box overlaps q's. For example
     * firstLevel 3 with such requests at levels 5 and 7 gives 7.
     */
    protected final int priorityOf(QueryState q) {
        int level = q.firstLevel;
        
        for (int k = 0; k < pending.size(); k++) {
            LoadRequest pending = (LoadRequest)this.pending.get(k);
            
            if (pending.state != 4
                    && (pending.owner == q
                    || EdgeMath.overlaps(q.getLowCoords(), q.getHighCoords(),
                    pending.owner.getLowCoords(), pending.owner.getHighCoords()))) {
                level = Math.max(level, pending.source.getLevel());
            }
        }
        return level;
    }

    /**
     * Request tile data. Tiles of the list that are neither pending nor
     * cached are queued and the loader thread is started if needed.
     *
     * @param list requested tiles
     * @param level
     * @param lo
     * @param hi
     * @param q query state to update, or null to create one
     * @return the query state
     */
    public final QueryState request(ObjectList list,
                                    int level,
                                    int[] lo, int[] hi,
                                    QueryState q) {
    	
        synchronized(this) {
            // An empty list only resets q's level range; q is returned and stays null if none was
            // given.
            if (list.size() == 0) {
            	if (q != null)
            		q.firstLevel = q.lastLevel = (short)level;
            	return q;
            }
            
            if (q == null) {
                q = new QueryState();
            }

            q.firstLevel = (short)level;
            q.lastLevel = 20;

            q.lowCoords = lo;
            q.highCoords = hi;
            
            // This query's requests still waiting at state 0 are dropped so the new list replaces
            // them; requests already taken by the thread stay.
            for (int i = 0; i < pending.size(); i++) {
                LoadRequest req = (LoadRequest) pending.get(i);
                if (req.state == 0) {
                    if (req.owner == q) {
                        pending.removeAt(i);
                        i--;
                    }
                }
            }

            boolean dirty = false;
            // A tile is queued only when no pending request equals it and its parent has no cached
            // child at that position; it is queued with q as owner and state 0.
            for (int i = 0; i < list.size(); i++) {
                int j = 0;
                while (j < pending.size()
                        && !pending.get(j).equals(list.get(i))) {
                    j++;
                }
                if (j ==  pending.size()) {
                    // no pending request for this tile
                    LoadRequest req = ((LoadRequest)list.get(i));
                    IndexNode parent = req.source;
                    if (parent.getChildAt(parent.findChild(
                    		req.tileX, req.tileY)) == null) {
                    	req.owner = q;
                        req.state = 0;
                        pending.add(req);
                        dirty = true;
                    }
                }
            }
            
            q.lastLevel = (short)priorityOf(q);

            // When nothing new was queued, the thread is not woken.
            if (!dirty) {
                return q;
            }
        }

        // The thread is started once, under the lock; start on an ended thread would throw.
        synchronized (this) {
            if (!running && thread.getState() == Thread.State.NEW) {
                running = true;
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
            notifyAll();
        }
        return q;
    }

    /**
     * Return the first pending request with the given state.
     *
     * @return   null if there is none
     */
    protected LoadRequest firstWithState(int state) {
        LoadRequest req;

        // Returns the first match in insertion order. It reads pending without taking the lock
        // itself; nextJob calls it while holding the monitor.
        int size = pending.size();
        for (int i = 0; i < size; i++) {
            req = (LoadRequest)pending.get(i);
            if (req.state == state) {
                return req;
            }
        }
        return null;
    }

    /**
     * Get a job from the request queue and notify the listener while
     * waiting for new jobs.
     *
     * @return   null if termination was signalled
     */
    private synchronized LoadRequest nextJob() {
        // A state 0 request comes first and is marked 2 so it is handed out only once; a state 3
        // request is returned unchanged. With neither, the listener gets busy FALSE, wait releases
        // the monitor until request or stop notifies, then the listener gets busy TRUE. Returns
        // null once running is false.
        try {
            while (running) {
                LoadRequest req;
                req = firstWithState(0);

                if (req != null) {
                    req.state = 2;
                    
                    return req;
                }
                
                req = firstWithState(3);

                if (req != null) {
                    return req;
                }
                
                if (listener != null) {
                    listener.onLoaded(busyEvent, this, null, Boolean.FALSE);
                }
                
                this.wait();

                if (listener != null) {
                    listener.onLoaded(busyEvent, this, null, Boolean.TRUE);
                }
            }
        } catch (InterruptedException e) {
            if (running) {
                log.error("TileLoader intterrupted while waiting for jobs", e);
            }
        }
        return null;
    }
    
    private void enqueueChildren(Cluster c, LoadRequest req) {
        synchronized (this) {
            IndexNode cursor = (IndexNode) c;
			QueryState q = req.owner;

            // Only when the query's first level is below this tile's level: each child slot with
            // no cached tile whose bounds overlap the query box gets a new state 0 request, with
            // this tile as source and findChild's index as zoom.
            if (c != null && q.firstLevel < cursor.getLevel()) {
                int dim = cursor.getDimension();

                for (short i = 0; i < cursor.getChildCount(); i++) {
                    if (cursor.getChildAt(i) == null) {
                        /* no cached child tile for parent */
                        int[] hi = new int[dim];
                        int[] lo = new int[dim];
                        cursor.getParentBounds(i, hi);
                        cursor.getBounds(i, lo);

                        if (EdgeMath.overlaps(q.lowCoords, q.highCoords, hi, lo)) {
                            int tx = 0;
                            int ty = 0;

                            tx = cursor.getStart(i);
                            ty = cursor.getEnd(i);

                            short index;
                            index = cursor.findChild(tx, ty);

                            LoadRequest req2 = new LoadRequest(cursor, tx, ty, index);
                            req2.owner = q;
                            req2.state = 0;
                            pending.add(req2);
                        }
                    }
                }

            }
            // If the pending level dropped, the query's last level is lowered and the query reset.
            int priority = priorityOf(q);
            if (priority < q.lastLevel) {
                q.lastLevel = (short)priority;
                q.reset();
            }
        }
    }
    
    /**
     * Runs only when free memory is at most 350000 bytes and at least 8 requests are loaded. It
     * removes the last loaded request that shares an owner with the first loaded one, after
     * recomputing that owner's level and resetting the query.
     */
    protected final void trimCache() {
        final long memLimit = 350000;

        if (Runtime.getRuntime().freeMemory() > memLimit) {
            return;
        }

        LoadRequest first;
        LoadRequest last;
        int lastIndex;
        int top;

        synchronized (this) {
            top = pending.size();
            first = last = null;
            int count = 0;
            lastIndex =0;
            
            for (int i = 0; i < top; i++) {
                LoadRequest request = (LoadRequest)pending.get(i);

                if (request.state == 4) {

                    ++count;

                    if (first == null) {
                        first = request;
                    }
                    
                    if (request.owner == first.owner) {
                        last = request;
                        lastIndex = i;
                    }
                }
            }
            
            if (count < 8) {
                return;
            }
        }

        // This runs outside the monitor, so request and beginQuery can proceed during the 800 ms
        // sleep.
        int priority = priorityOf(first.owner);
        first.owner.lastLevel = (short)priority;
        first.owner.reset();
        
        try {
            Thread.sleep(800);
        }
        catch (InterruptedException e) { }

        synchronized (this) {
            // Removal is skipped when the list still reaches lastIndex, that slot now holds
            // another request, and the list has shrunk.
            if (pending.size() > lastIndex
                && pending.get(lastIndex) != last
                && pending.size() < top) {
                // the queue changed while waiting
                return;
            }
            pending.size();
            pending.remove(last);
            pending.size();
        }
    }

    /**
     * Fetches the child at req.zoom from the source node, stores it and marks the request 4 so
     * beginQuery will attach it. It then queues the child's overlapping children and may trim the
     * cache.
     */
    protected final void loadTile(LoadRequest req,
                            StreamSource q)
            throws DataException {
        Cluster tile;
        tile = req.source
                .getChild(req.zoom, q);        
        
        req.tileData = (IndexNode) tile;
        
        req.state = 4;

        enqueueChildren(tile, req);
        
        trimCache();
    }
    

	protected void onTileLoaded(IndexNode tile) {
    }

    /**
     * Underscores inside baseName and rec become '-', so '_' only separates parts: baseName
     * road_net, rec a_b and tile 3,7 give road-net_a-b_3_7.
     */
    public final String keyFor(String rec, int tx, int ty) {
    	return prefixedName(rec)+"_"+tx+"_"+ty;
    }

    public final String prefixedName(String rec) {
        return (baseName.replace('_', '-') + "_"
                + rec.replace('_', '-'));
    }

    /**
     * Main loop: takes pending requests and loads them.
     */
    @Override
    public void run() {
        LoadRequest job;
        
        // A null job just re-checks running. Any Throwable from a job is logged and the loop
        // continues, so one failed load does not stop the thread.
        while (running) {
            try {
                if ((job = nextJob()) == null) {
                    continue;
                }

                loadJob(job);
            } 
            catch (Throwable t) {
                log.error("TileLoader", t);
            }
        }
    }

    public abstract void requestData(GeoDataset map,
                                     String[] recordNames,
                                     String[] resTests,
                                     Object projection,
                                     LoadListener l)
            throws DataException;
    
    public abstract void release(GeoDataset map);

    protected void reset() {
    }
    
    public abstract void getRoot(GeoDataset map);
    public abstract boolean isAvailable();
    
    /**
     * run calls this on the worker thread for each job handed out by nextJob.
     */
    protected abstract void loadJob(LoadRequest job) throws IOException, DataException;

    public abstract String getSource()
            throws DataException;
}

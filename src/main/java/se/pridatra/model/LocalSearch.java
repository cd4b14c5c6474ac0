/*
 * Sends a search request, parses the response stream into hits and markers, and passes the results
 * on to a receiver. loadDestination or loadSearch starts a request with this object as listener.
 * onEvent builds a fresh hit list and result route on each response and notifies the receiver as
 * packets arrive. getResults then sorts the hits and merges them into the route unless the search
 * is suspended. read and visit store and restore the state fields in one shared order.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.support.Services;
import se.pridatra.util.SampleNode;
import se.pridatra.util.Util;

public class LocalSearch implements MessageListener, RouteProvider {

    private String searchText = null;
    private String description = null;
    private Page destination = null;

    private MessageListener dataReceiver = null;
    private Request loader = null;

    private Route2 results = null;

    private Vector allHits = null;
    private int nextIndex = 0;
    private int resultCount = 0;
    /**
     * Passed to removeMarkersFrom on every rebuild, and raised by one for each marker packet.
     */
    private int totalCount = 0; // Used to remove old results between suspend and resume.

    /**
     * Set whenever hits or limits change; buildResults only rebuilds while it is true and clears
     * it afterwards.
     */
    private boolean dirty = false;
    /**
     * When true, buildResults merges every hit instead of stopping at the first hit at or above
     * the lastUpdate bound.
     */
    private boolean limited = false;
    private boolean responseReceived = false;
    private boolean suspended = false;
    private boolean overflow = false;

    private boolean autoSend = false;  // Used to forward the result when it has been received

    public LocalSearch() {
    }

    public LocalSearch(MessageListener dataReceiver, String searchText, boolean autoSend) {
        this.dataReceiver = dataReceiver;
        this.searchText = searchText;
        this.autoSend = autoSend;
    }

    /**
     * Reads the fields in the same order visit writes them. The leading type byte is consumed and
     * otherwise ignored. Each optional part is preceded by a presence flag.
     */
    @Override
    public RouteProvider read(DataReader in) throws IOException {
        int type = in.readByte();
        nextIndex = in.readInt();
        resultCount = in.readInt();
        limited = in.readBoolean();
        autoSend = in.readBoolean();
        overflow = in.readBoolean();
        if (in.readBoolean()) {
            results = (Route2) new Route2().read(in);
        }
        dirty = in.readBoolean();

        totalCount = in.readInt();
        if (in.readBoolean()) {
            this.searchText = in.readTinyString();
        }

        if (in.readBoolean()) {
            destination = (Page) new Page().read(in);
        }

        responseReceived = in.readBoolean();
        if (in.readBoolean()) {
            description = in.readTinyString();
        }        
        suspended = in.readBoolean();


        return this;
    }

    /**
     * Throws IOException if allHits or a receiver is set. After the results part has been written,
     * it also throws if a request is still held.
     */
    @Override
    public void visit(DataWriter out) throws IOException {

        if (allHits != null) {
            throw new IOException("Cannot clone if a allHits vector has been instanciated");
        }

        if (dataReceiver != null) {
            throw new IOException("Cannot clone if a DataReceiver has been instanciated");
        }

        out.writeByte(0); // If not, change this type and modify read() accordingly
        out.writeInt(nextIndex);
        out.writeInt(resultCount);
        out.writeBoolean(limited);
        out.writeBoolean(autoSend);
        out.writeBoolean(overflow);

        out.writeBoolean(results != null);
        if (results != null) {
            results.visit(out);
        }
        out.writeBoolean(dirty);

        if (loader != null) {
            throw new IOException("Cannot clone if a Loader has been instanciated");
        }

        // TODO only write if dirty
        out.writeInt(totalCount);
        // Null and empty text both write only a false flag, so read then leaves searchText
        // unchanged.
        if (searchText != null && searchText.length() > 0) {
            out.writeBoolean(true);
            out.writeByteString(searchText);
        } else {
            out.writeBoolean(false);
        }
        out.writeBoolean(destination != null);
        if (destination != null) {
            destination.visit(out);
        }

        out.writeBoolean(responseReceived);
        if (description != null && description.length() > 0) {
            out.writeBoolean(true);
            out.writeByteString(description);
        } else {
            out.writeBoolean(false);
        }        
        out.writeBoolean(suspended);

    }

    public String getSearchText() {
        return searchText;
    }

    public boolean getResponseReceived() {
        return responseReceived;
    }

    public boolean getSuspended() {
        return suspended;
    }

    public boolean getDirty() {
        return dirty;
    }

    /**
     * Overflow is reported only while not limited, because a limited rebuild never stops early.
     */
    public boolean hasOverflow() {
        return overflow && !limited;
    }

    /**
     * Marking dirty makes the next getResults rebuild the route under the new limit.
     */
    public void setLimited(boolean b) {
        limited = b;
        dirty = true;
    }

    /**
     * The parent place is later passed to every Route2 and Notice2 that onEvent builds.
     */
    public void loadDestination(SearchQuery destination, int destSrvMaxhits) {

        this.destination = destination.parentPlace;

        loader = Request.localSearch(destination, destSrvMaxhits, this);
    }

    public void loadSearch(String s, Waypoint nearby, int max) {
        loader = Request.onlineSearch(s, nearby, max, this);
    }

    /**
     * Parses one full response: a fuzzy flag and a context byte, then packets until a zero code,
     * then a trailer with heading, an optional center and range, expiry, name and title. Each call
     * replaces both results and allHits.
     */
    @Override
    public void onEvent(Request request, int id, Object data) {
        try {

            RecentHistory hist = RecentHistory.INSTANCE;

            String query = null;
            // Id 36 requests carry the query as a String payload and id 15 requests carry a
            // SearchQuery. Any other id leaves query null, so nothing is added to history.
            if (id == 36) {
                query = (String) request.payload;
            } else if (id == 15) {
                query = ((SearchQuery) request.payload).query;
            }
            boolean string_added = false;

            Vector coords = new Vector();

            results = new Route2(destination, false);
            allHits = new Vector();
            results.zoom = 0;
            DataReader in = (DataReader) data;
            boolean fuzzy = in.readBoolean();
            byte context = in.readByte();

            int placeno = 0;
            boolean have_exact_hit = false;

            byte packet_code;
            while ((packet_code = in.readByte()) != 0) {

                // Process retrieved hit
                if (packet_code == 2) {

                    // The query is added to history bucket 6 only once, at the first hit, and only
                    // for id 36.
                    if (!string_added && query != null && query.length() > 0 && id == 36) {
                        hist.addValue(6, query);
                        string_added = true;
                    }

                    // placeno numbers the hits 0, 1, 2 and so on in arrival order.
                    Notice2 hit = new Notice2(destination, in, fuzzy, context, coords, placeno++);

                    allHits.addElement(hit);
                    dirty = true;
                    // Hits below this lastUpdate bound notify the receiver at once and set
                    // have_exact_hit. The same bound ends the merge in buildResults.
                    if (hit.getLastUpdate() < 12884901888L) {
                        notifyListener(id);
                        have_exact_hit = true;
                    }

                // Reload
                } else if (packet_code == 3) {
                    // Packet 3 removes the earlier hit that has this revision number.
                    int revno = in.readInt();
                    removeHit(revno);
                    dirty = true;

                    // Repaint even if the currently displayed local search has been removed
                    if (results.size() > 0) {
                        notifyListener(id);
                    }

                // Marker
                } else if (packet_code == 1) {

                    Advertisement place = new Advertisement(in, 0, 9, false, true);
                    place.revision = -1; // makes sure that the Marker is not mistaken for a Hit

                    // Markers go straight into the route at nextIndex, and both counters advance
                    // so the next marker follows this one.
                    results.insertMarker(place, nextIndex);
                    nextIndex++;
                    totalCount++;
                    dirty = true;

                    notifyListener(id);

                // Region
                } else if (packet_code == 4) {
                    // Region packets extend the coordinate list that every later Notice2 receives.
                    coords.addElement(new SampleNode(in, coords));

                // Error
                } else if (packet_code == -1) {
                    // Errors go to the receiver along with the server code and message. The loop
                    // then continues with the next packet.
                    byte srverrno = in.readByte();
                    String srvmsg = in.readString();
                    dataReceiver.onByteEvent(request, id, srverrno, srvmsg);
                }
            }

            // One byte after the terminating zero is skipped before the trailer is read.
            in.readByte();
            results.heading = in.readInt();
            byte newflag = in.readByte();
            // A positive flag brings a center and range; a flag above 1 also marks the route
            // active.
            if (newflag > 0) {
                results.active = newflag > 1;
                int lat = in.readInt();
                int lon = in.readInt();
                results.center = new GeoPoint(
                        lat,
                        lon);
                results.range = in.readInt();
            }
            results.setExpiry(in.readShort());
            results.name = in.readTinyString();

            results.title = in.readString();

            // With no hit below the bound, limited is forced on so that buildResults merges every
            // hit.
            if (!have_exact_hit) {
                limited = true;
            }
            responseReceived = true;
            dirty = true;
            notifyListener(id);

        } catch (IOException e) {
            Services.logger.log("Failed to parse local search response", e);
        }
    }

    /**
     * In autoSend mode nothing is sent until the trailer has been parsed; then limited is forced
     * on and the merged route itself is sent. Otherwise this object is sent on each update unless
     * suspended, and the receiver pulls the route through getResults.
     */
    private void notifyListener(int id) {
        if (dataReceiver != null) {
            if (autoSend) {
                if (responseReceived) {
                    limited = true;
                    buildResults();
                    dataReceiver.onEvent(null, id, results);
                }
            } else if (!suspended) {
                dataReceiver.onEvent(null, id, this);
            }
        }
    }

    @Override
    public void onByteEvent(Request request, int id, byte info, Object data) {
        if (dataReceiver != null) {
            dataReceiver.onByteEvent(request, id, info, data);
        } else {
            Services.logger.log("ASM.reqFailed " + info);
        }
    }

    public void setReceiver(MessageListener rcv) {
        this.dataReceiver = rcv;
    }

    /**
     * While suspended the route is returned without rebuilding. resultCount records its size for
     * the next suspend.
     */
    public Route2 getResults() {
        if (!suspended) {
            buildResults();
        }
        resultCount = results.size();

        return results;
    }

    /**
     * Sorts the hits with mode 5, drops markers from totalCount onward, then appends the hits in
     * sorted order. When not limited it stops at the first Notice2 at or above the bound and sets
     * overflow. For example, if the third sorted hit is the first at or above the bound, only the
     * first two are added.
     */
    private void buildResults() {
        if (dirty) {
            overflow = false;
            Util.sortVectorInsertion(allHits, 5);
            results.setZoom(5);
            results.removeMarkersFrom(totalCount);
            for (int i = 0; i < allHits.size(); i++) {
                Page thing = (Page) allHits.elementAt(i);
                if (thing instanceof Notice2) {
                    Notice2 hit = (Notice2) thing;
                    if (!limited && hit.lastUpdate >= 12884901888L) {
                        overflow = true;
                        break;
                    }
                    results.addMarker(hit);
                } else {
                    results.addMarker(thing);
                }
            }

            dirty = false;
        }
    }

    /**
     * Removes only the first hit with that revision; an unknown revision changes nothing.
     */
    private void removeHit(int revno) {
        for (int i = 0; i < allHits.size(); i++) {
            if (((Page) allHits.elementAt(i)).revision == revno) {
                allHits.removeElementAt(i);
                break;
            }
        }
    }

    public void suspend() {
        // While suspended, non-autoSend updates to the receiver stop and getResults skips
        // rebuilding.
        suspended = true;

        // Remember this number so we later can remove any thing added after we suspended
        // TODO optimize using dirty
        totalCount = resultCount;
    }

    public void resume() {
        suspended = false;
    }

    public void cancelLoad() {
        // Only a load still in progress is cancelled. Assumes a load was started, or loader is
        // null.
        if (!responseReceived) {
            loader.cancel();
        }
    }

    public void setDescription(String d) {
        description = d;
    }

    public Page getDestination() {
        return destination;
    }
}

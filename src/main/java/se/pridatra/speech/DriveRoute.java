/*
 * Holds one decoded route for guidance: read fills a single points array in which each
 * instruction, a RouteInstruction or for other codes a TurnInstruction, is followed by its
 * intermediate points. Three index tables map instruction numbers, turn-instruction numbers and
 * link slots to positions in that array. After decoding, read adds cumulative distances and
 * per-instruction travel times, and copies road names, media and junction views back onto nearby
 * plain instructions. The shared routeList and the offset counter form a sliding view over the
 * route's pages: dropRoute advances offset, and getRoute, getRouteCount and the link lookups are
 * shifted by it. An optional traffic profile, used only while alerts are shown in Settings, feeds
 * the section-weight and section-search methods, and buildPolylines thins and chunks the points
 * for drawing.
 */
package se.pridatra.speech;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import se.pridatra.core.AppCore;
import se.pridatra.core.Settings;
import se.pridatra.model.BoundingBox;
import se.pridatra.model.Page;
import se.pridatra.model.Route2;
import se.pridatra.route.RouteLeg;
import se.pridatra.route.TrafficSituation;
import se.pridatra.request.DataReader;
import se.pridatra.support.Services;
import se.pridatra.util.Util;

public class DriveRoute {

    public long startTime;
    public String title = null;
    public String subtitle = null;
    public String note = null;
    public Point[] points = null;
    /**
     * Point index of each instruction, in instruction order; null until read runs and again after
     * clear.
     */
    private int[] mainIndexes = null;
    /**
     * Point index of each instruction decoded as a TurnInstruction, in order; sized by the
     * header's part count.
     */
    private int[] specialIndexes = null;
    /**
     * Point index of each instruction that refers to a page in routeList; read starts filling at
     * slot offset, so slots below it stay zero.
     */
    private int[] linkIndexes = null;
    /**
     * State code; getStateName and getStateMessage turn it into text, and isStateSeven tests for
     * 7.
     */
    public int state = 0;
    public int stopCount = 0;
    public int version = 0;
    public int totalTime = 0;
    public int totalDistance = 0;
    public int endDistance = 0;
    public boolean looped = false;
    /**
     * Set from the constructor's flags argument or setMode; tested by isModeZero, isModeOne and
     * isModeThree.
     */
    public int mode = 0;
    public Page origin = null;
    private Vector routeList = null;
    /**
     * Number of leading routeList entries the accessors skip; dropRoute increases it and link-slot
     * lookups are shifted by it as well.
     */
    private int offset = 0;
    public Route2 listener = null;
    private TrafficSituation profile = null;
    public String tag = null;
    public boolean enabled = false;
    public boolean complete = false;
    public int selectedIndex = -1;
    /**
     * The sentinels make the first extendRange call set both bounds to that section's own start
     * and end.
     */
    private int minStart = Integer.MAX_VALUE;
    private int maxEnd = -1;
    public int currentIndex = -1;
    public Hashtable cachedMaps;
    public Hashtable cachedSegments;
    /** Via points (Page) that have traffic messages or incidents on the way to them; nothing fills them yet. */
    public Hashtable trafficMessages = new Hashtable();
    public Hashtable trafficIncidents = new Hashtable();

    /**
     * True only when a profile is set, it has at least one message, and alerts are switched on in
     * Settings.
     */
    public boolean hasActiveProfile() {
        return this.profile != null && this.profile.getMessageCount() > 0
                && Settings.getInstance().isShowAlerts();
    }

    /**
     * Unlike hasActiveProfile this ignores the message count, so a profile with no messages is
     * still returned while alerts are on.
     */
    public TrafficSituation getActiveProfile() {
        return Settings.getInstance().isShowAlerts() ? this.profile : null;
    }

    public void setProfile(TrafficSituation p) {
        this.profile = p;
    }

    /**
     * Sums durationSec of the profile parts whose category is at least endLat: parts starting at
     * or after point startLat count in full, the part containing that point counts pro rata to the
     * distance still ahead, and parts ending before it add nothing. startLon is taken as the
     * distance still left before point startLat. Returns 0 when there is no profile or alerts are
     * off.
     */
    public int sumSectionWeights(int startLat, int startLon, int endLat) {
        if (this.profile != null && Settings.getInstance().isShowAlerts()) {
            int total = 0;
            RouteLeg[] parts = this.profile.parts;
            int partsLength = parts.length;

            for (int i = 0; i < partsLength; ++i) {
                RouteLeg part = parts[i];
                if (startLat <= part.startIndex) {
                    if (part.category >= endLat) {
                        total += part.durationSec;
                    }
                } else if (startLat <= part.endIndex) {
                    // only the part of the section still ahead is counted
                    float segStart = this.points[part.startIndex].distance;
                    float segEnd = this.points[part.endIndex].distance;
                    float travelled = this.points[startLat].distance - (float) startLon;
                    if (part.category >= endLat) {
                        // Example: a part spanning distance 1000 to 2000 with durationSec 300,
                        // point startLat at 1500 and startLon 100 give travelled 1400, so 300 ×
                        // 600 / 1000 = 180 is added.
                        total += (int) ((float) part.durationSec * (segEnd - travelled) / (segEnd - segStart));
                    }
                }
            }

            return total;
        } else {
            return 0;
        }
    }

    /**
     * Widens the range that findSection treats as already covered so that it includes this part.
     */
    public void extendRange(RouteLeg part) {
        this.minStart = Math.min(part.startIndex, this.minStart);
        this.maxEnd = Math.max(part.endIndex, this.maxEnd);
    }

    /**
     * Returns the first run of touching traffic sections at or after point heading with category 2
     * or more that passes isLongStretch, skipping sections that overlap the range built by
     * extendRange. While that range is still at its initial values no section is skipped, because
     * endIndex > Integer.MAX_VALUE is never true.
     */
    public RouteLeg findSection(int heading, int profileLevel) {
        if (this.profile == null) {
            return null;
        } else {
            RouteLeg[] parts = this.profile.parts;
            RouteLeg candidate = null;

            for (RouteLeg nextPart : parts) {
                if (nextPart.startIndex >= heading && nextPart.category >= 2) {
                    // sections inside the already extended range are skipped
                    boolean isAfterMin = nextPart.endIndex > this.minStart;
                    boolean isBeforeMax = nextPart.startIndex < this.maxEnd;

                    // A part that touches or overlaps the current candidate is merged into it, so
                    // adjacent sections are judged as one run; an overlapping part lying inside
                    // the range drops the whole run instead.
                    boolean isOverlapping = candidate != null && candidate.endIndex >= nextPart.startIndex;
                    if (isOverlapping) {
                        if (!isAfterMin || !isBeforeMax) {
                            candidate.merge(nextPart);
                        } else {
                            candidate = null;
                        }
                    } else {
                        // A gap ends the run: a long enough run is returned at once, otherwise a
                        // new run starts from this part.
                        if (candidate != null && candidate.isLongStretch()) {
                            return candidate;
                        }

                        if (!isAfterMin || !isBeforeMax) {
                            // Later merges act on this clone rather than on the profile's own part
                            // object.
                            candidate = (RouteLeg) nextPart.clone();
                        } else {
                            candidate = null;
                        }
                    }
                }
            }

            // A trailing run is returned only if it is long; null is also returned when no part
            // qualified.
            if (candidate == null || candidate.isLongStretch()) {
                return candidate;
            }
            return null;
        }
    }

    /**
     * Stores the arguments as given; routeList is kept by reference and offset sets how many of
     * its leading entries the accessors skip.
     */
    public DriveRoute(Page route, Vector routeList, int state, int size, int offset, String identifier,
                      boolean isNavigable, Hashtable compression, Hashtable timestamp, boolean duration, int flags) {

        this.origin = route;
        this.state = state;
        this.stopCount = size;
        this.routeList = routeList;
        this.offset = offset;
        this.tag = identifier;
        this.enabled = isNavigable;
        // Null tables are replaced by empty ones, so cachedMaps and cachedSegments are never null after
        // construction.
        if (compression == null) {
            compression = new Hashtable();
        }

        this.cachedMaps = compression;
        if (timestamp == null) {
            timestamp = new Hashtable();
        }

        this.cachedSegments = timestamp;
        this.looped = duration;
        this.mode = flags;
    }

    /**
     * Ignores offset and reads the very last entry; Vector.elementAt throws when the list is
     * empty.
     */
    public Page getLastRoute() {
        return (Page) this.routeList.elementAt(this.routeList.size() - 1);
    }

    /**
     * Counts only the entries at or after offset.
     */
    public int getRouteCount() {
        return this.routeList.size() - this.offset;
    }

    /**
     * Index 0 is the first entry not yet skipped.
     */
    public Page getRoute(int index) {
        return (Page) this.routeList.elementAt(index + this.offset);
    }

    /**
     * Builds a new Vector holding the same Page objects from offset onward.
     */
    public Vector getRoutes() {
        Vector routes = new Vector();
        int size = this.routeList.size();

        for (int i = this.offset; i < size; ++i) {
            routes.addElement(this.routeList.elementAt(i));
        }

        return routes;
    }

    /**
     * Returns the shared vector itself, including the entries before offset.
     */
    public Vector getRouteList() {
        return this.routeList;
    }

    /**
     * Advances the view only when the given page is the first visible one, compared by identity;
     * any other page leaves offset unchanged.
     */
    public void dropRoute(Page route) {
        if (this.getRoute(0) == route) {
            ++this.offset;
        }

    }

    public boolean isStateSeven() {
        return this.state == 7;
    }

    /**
     * Returns 0 before read and after clear.
     */
    public int getPointCount() {
        return this.points == null ? 0 : this.points.length;
    }

    public Point getPoint(int index) {
        return this.points[index];
    }

    /**
     * Requires read to have run, since mainIndexes is null before that and after clear.
     */
    public int getMainCount() {
        return this.mainIndexes.length;
    }

    public RouteInstruction getMain(int index) {
        return (RouteInstruction) this.points[this.mainIndexes[index]];
    }

    public int getSpecialCount() {
        return this.specialIndexes != null ? this.specialIndexes.length : 0;
    }

    public TurnInstruction getSpecial(int index) {
        return (TurnInstruction) this.points[this.specialIndexes[index]];
    }

    /**
     * Throws when the route has no turn instructions.
     */
    public TurnInstruction getLastSpecial() {
        return (TurnInstruction) this.points[this.specialIndexes[this.specialIndexes.length - 1]];
    }

    public int getSpecialIndex(int index) {
        return this.specialIndexes[index];
    }

    /**
     * Maps a turn-instruction number to its instruction number by linear search, returning -1 when
     * none matches. Example: specialIndexes[pos] = 7 and mainIndexes {0, 4, 7} give 2.
     */
    public int findMainIndex(int pos) {
        for (int i = 0; i < this.mainIndexes.length; ++i) {
            if (this.mainIndexes[i] == this.specialIndexes[pos]) {
                return i;
            }
        }

        return -1;
    }

    public int getPointGroup(int index) {
        return this.points[index].instructionIndex;
    }

    /**
     * Looks up the instruction numbered by the point's instructionIndex and returns that
     * instruction's priority.
     */
    public int getPointGroupValue(int index) {
        return this.getMain(this.points[index].instructionIndex).priority;
    }

    public int getState() {
        return this.state;
    }

    /**
     * Like getLinkIndex, the slot is shifted by offset before it is resolved to a point.
     */
    public RouteInstruction getLinkedMain(int index) {
        return (RouteInstruction) this.points[this.linkIndexes[this.offset + index]];
    }

    /**
     * Unshifted; slots below offset are the zero entries read leaves behind.
     */
    public int getRawLinkIndex(int index) {
        return this.linkIndexes[index];
    }

    public int getLinkIndex(int index) {
        return this.linkIndexes[this.offset + index];
    }

    /**
     * Returns a bearing that reaches past very close points: if the point two ahead is under 20
     * away, it uses the bearing to the point three ahead; else, if the next point is under 20
     * away, the bearing to the point two ahead; otherwise the bearing to the next point. Returns 0
     * for a null point and for the last point.
     */
    public int getLookahead(int index) {
        int pointCount = this.points.length;
        Point thisPoint = this.points[index];
        if (thisPoint == null) {
            return 0;
        } else if (index + 3 < pointCount
                && (double) thisPoint.distanceTo(this.points[index + 2]) < (double) 20.0f
        ) {return thisPoint.positiveBearingTo(this.points[index + 3]);}
        else if (index + 2 < pointCount
                && (double) thisPoint.distanceTo(this.points[index + 1]) < (double) 20.0f
        ) {return thisPoint.positiveBearingTo(this.points[index + 2]);}
        else {return index + 1 < pointCount ? thisPoint.positiveBearingTo(this.points[index + 1]) : 0;}
    }

    /**
     * Decodes the whole route from the stream in fixed order: header, one record per instruction
     * with its delta-encoded points, four skipped ints, then derived distances and times. It uses
     * offset and routeList from the constructor and throws IOException on inconsistent counts or
     * references.
     */
    public void read(DataReader in) throws IOException {
        this.version = in.readByte();
        this.title = in.readTinyString();
        this.subtitle = in.readString();
        this.note = in.readTinyString();
        this.startTime = in.readLong();
        // The first byte sets the number of link slots, the shorts the turn-instruction and
        // instruction counts, and the int the total number of points.
        int byteFlags = in.readByte();
        int partCount = in.readShort();
        int indexCount = in.readShort();
        int pathCount = in.readInt();
        // Each instruction occupies one point, so pathCount must be at least indexCount, and a
        // route needs at least one instruction.
        if (byteFlags < 0 || partCount < 0 || indexCount <= 0 || pathCount < indexCount) {
            throw new IOException("Invalid route header");
        }
        // Link slots start at offset so that getLinkIndex(i), which reads slot offset + i, lines
        // up with the visible pages.
        int linkIndex = this.offset;
        this.linkIndexes = new int[byteFlags + this.offset];
        this.specialIndexes = new int[partCount];
        this.mainIndexes = new int[indexCount];
        this.points = new Point[pathCount];
        // Write cursor into points; each instruction's point index is the cursor's value when the
        // instruction is stored.
        int direction = 0;
        int specialIndex = 0;
        // One SpeechItem per distinct speech key, shared by every turn instruction that uses that
        // key.
        Hashtable segmentIndex = new Hashtable();

        for (short currentMain = 0; currentMain < indexCount; ++currentMain) {
            int partSegment = in.readInt();
            int partIndex = in.readInt();
            String partTitle = in.readTinyString();
            byte partCode = in.readByte();
            int partFlags = in.readByte() * 2;
            int partType = in.readByte() * 2;
            int lookAhead = in.read();
            String segment = in.readTinyString();
            String nextSegment = in.readTinyString();
            byte segmentIndexRef = in.readByte();
            // Length of the media bytes; only a positive length is followed by a short priority
            // and produces a MediaChunk.
            byte signature = in.readByte();
            if (signature < 0) {
                throw new IOException("Invalid media length");
            }
            byte[] media = new byte[signature];
            in.readFullyInto(media);
            MediaChunk chunk = signature > 0 ? new MediaChunk(media, in.readShort()) : null;
            String junctionKey = in.readTinyString();
            JunctionView junction = null;
            // A junction key is followed by its priority short, and the view is pinned to this
            // instruction's point index.
            if (junctionKey != null) {
                junction = new JunctionView(junctionKey, in.readShort());
                junction.setPosition(direction);
            }

            // The values were doubled above; a raw -1 (now -2) becomes -1 and a raw 2 (now 4)
            // becomes 5, while other values stay doubled.
            if (partType == -2) {
                partType = -1;
            } else if (partType == 4) {
                partType = 5;
            }

            String[] boundarySegments = null;
            // The pair is built when either name is present, so one element may still be null.
            if (segment != null || nextSegment != null) {
                boundarySegments = new String[]{segment, nextSegment};
            }

            Page nextRoute = null;
            int nextLinkIndex = linkIndex;
            // A negative reference means no next page; otherwise the page must exist past offset
            // and a link slot must be free, and the slot records this instruction's point index.
            if (segmentIndexRef >= 0) {
                if (segmentIndexRef + this.offset >= this.routeList.size() || linkIndex >= this.linkIndexes.length) {
                    throw new IOException("Invalid route reference");
                }
                nextRoute = (Page) this.routeList.elementAt(segmentIndexRef + this.offset);
                this.linkIndexes[linkIndex] = direction;
                nextLinkIndex = linkIndex + 1;
            }

            RouteInstruction curr;
            // Code 52 yields a plain instruction with no further fields; any other code reads a
            // speech key and then lets TurnInstruction consume its own fields from the stream, so
            // this order must be kept.
            if (lookAhead == 52) {
                curr = new RouteInstruction(partSegment, partIndex, partTitle, partCode, partFlags, partType,
                        boundarySegments, currentMain, specialIndex, linkIndex, nextRoute
                );
            } else {
                String speechKey = in.readString();
                TurnInstruction next = new TurnInstruction(partSegment, partIndex, partTitle, partCode, partFlags, partType,
                        boundarySegments, currentMain, specialIndex, linkIndex, nextRoute, lookAhead, in);
                curr = next;

                if (speechKey != null) {
                    SpeechItem key = (SpeechItem) segmentIndex.get(speechKey);
                    if (key == null) {
                        key = new SpeechItem(speechKey);
                        segmentIndex.put(speechKey, key);
                    }

                    // Each use of a speech key adds this instruction's point index to the shared
                    // item.
                    key.addDistance(direction);
                    next.setSpeech(key);
                }

                if (specialIndex >= this.specialIndexes.length) {
                    throw new IOException("Invalid instruction count");
                }
                this.specialIndexes[specialIndex] = direction;
                specialIndex++;
            }

            if (direction >= pathCount) {
                throw new IOException("Invalid point count");
            }
            curr.marker = chunk;
            curr.details = junction;
            // For a linked instruction this is its own slot; otherwise it is the previous slot,
            // for example offset - 1 when no link has been read yet.
            curr.index = nextLinkIndex - 1;
            this.points[direction] = curr;
            this.mainIndexes[currentMain] = direction++;
            int pointCount = in.readShort();

            // intermediate points are delta-encoded from the instruction's position
            for (int i = 0; i < pointCount; ++i) {
                if (direction >= pathCount) {
                    throw new IOException("Invalid point count");
                }
                // Running sums from the instruction's position; example: (1000, 2000) with deltas
                // (+5, −3) then (+2, +1) gives (1005, 1997) and (1007, 1998).
                partSegment += in.readPackedInt();
                partIndex += in.readPackedInt();
                this.points[direction] = new Point(partSegment, partIndex, currentMain + 1);
                ++direction;
            }

            linkIndex = nextLinkIndex;
        }

        // Every point slot must have been filled exactly.
        if (direction != pathCount) {
            throw new IOException("Invalid point count");
        }

        // four header values that are not used
        in.readInt();
        in.readInt();
        in.readInt();
        in.readInt();
        // The loop starts at 1, so points[0] is not given a distance here.
        Point prevPoint = this.points[0];
        float lastAccumulatedDistance = 0.0f;
        float cumulativeDistance = 0.0f;

        for (int pointIndex = 1; pointIndex < pathCount; ++pointIndex) {
            Point nextPoint = this.points[pointIndex];
            cumulativeDistance += prevPoint.distanceTo(nextPoint);
            nextPoint.distance = cumulativeDistance;
            prevPoint = nextPoint;
        }

        this.totalDistance = Services.mathUtil.roundToInt(cumulativeDistance);
        this.endDistance = (int) this.totalDistance;
        int endIndex = 1;
        RouteInstruction prevMain = (RouteInstruction) this.points[this.mainIndexes[0]];

        // road names, media and junction views are also attached to the plain instructions shortly before them
        while (endIndex < indexCount) {
            RouteInstruction currMain = (RouteInstruction) this.points[this.mainIndexes[endIndex]];
            // Converts metres at prevMain.turnCode (its speed in km/h) into seconds; 3.6 turns km/h into m/s. Example:
            // 500 m at 36 gives 50 s.
            lastAccumulatedDistance += 3.6f * (currMain.distance - prevMain.distance) / (float) prevMain.turnCode;
            // Cumulative seconds from the first instruction; legs of 50 s and 30 s give offsets 50
            // and 80.
            currMain.offset = Services.mathUtil.roundToInt(lastAccumulatedDistance);
            // Copies the names back over earlier plain instructions within 2000 of this one,
            // stopping at a turn instruction or one with its own names; a gap of 1500 leaves 500
            // as the remaining span.
            if (currMain.roadNames != null) {
                for (int lookbackIndex = endIndex - 1; lookbackIndex >= 0; --lookbackIndex) {
                    RouteInstruction lookback = this.getMain(lookbackIndex);
                    if (lookback instanceof TurnInstruction || lookback.roadNames != null) {
                        break;
                    }

                    int spaceLeft = Services.mathUtil.roundToInt(2000f - (currMain.distance - lookback.distance));
                    if (spaceLeft <= 0) {
                        break;
                    }

                    lookback.setRoadNames(currMain.roadNames, spaceLeft);
                }
            }

            // Same backfill, but the window is the marker's priority; a priority of 800 and a gap
            // of 300 give the earlier instruction a new chunk with the same bytes and priority
            // 500.
            if (currMain.marker != null) {
                for (int lookbackIndex = endIndex - 1; lookbackIndex >= 0; --lookbackIndex) {
                    RouteInstruction lookback = this.getMain(lookbackIndex);
                    if (lookback instanceof TurnInstruction || lookback.marker != null) {
                        break;
                    }

                    int spaceLeft = Services.mathUtil.roundToInt(currMain.marker.getPriority() - (currMain.distance - lookback.distance));
                    if (spaceLeft <= 0) {
                        break;
                    }

                    lookback.marker = new MediaChunk(currMain.marker.getData(), (short) spaceLeft);
                }
            }

            // Same backfill for junction views, keeping the id and the original view's position
            // and passing the remaining window as the new priority.
            if (currMain.details != null) {
                for (int lookbackIndex = endIndex - 1; lookbackIndex >= 0; --lookbackIndex) {
                    RouteInstruction lookback = this.getMain(lookbackIndex);
                    if (lookback instanceof TurnInstruction || lookback.details != null) {
                        break;
                    }

                    int spaceLeft = Services.mathUtil.roundToInt(currMain.details.getPriority() - (currMain.distance - lookback.distance));
                    if (spaceLeft <= 0) {
                        break;
                    }

                    lookback.details = new JunctionView(currMain.details.getId(), (short) spaceLeft);
                    lookback.details.setPosition(currMain.details.getPosition());
                }
            }

            prevMain = currMain;
            ++endIndex;
        }

        // Total travel time in seconds, as the sum over all legs.
        this.totalTime = Services.mathUtil.roundToInt(lastAccumulatedDistance);

    }

    /**
     * Maps a state code to its string-table entry; 6 and any unlisted code give the literal
     * Unknown.
     */
    public static String getStateName(int i) {
        switch (i) {
            case -1:
                return Services.stringTable.getString(359);
            case 0:
                return Services.stringTable.getString(352);
            case 1:
                return Services.stringTable.getString(353);
            case 2:
                return Services.stringTable.getString(354);
            case 3:
                return Services.stringTable.getString(355);
            case 4:
                return Services.stringTable.getString(356);
            case 5:
                return Services.stringTable.getString(357);
            case 6:
            default:
                return "Unknown";
            case 7:
                return Services.stringTable.getString(358);
            case 8:
                return Services.stringTable.getString(360);
            case 9:
                return Services.stringTable.getString(361);
        }
    }

    /**
     * Formats the name into the state's resource text; 6, 8 and any unlisted code give the literal
     * Unknown.
     */
    public static String getStateMessage(int i, String name, boolean b) {
        switch (i) {
            case 0:
                return Util.formatResource(342, name);
            case 1:
                return Util.formatResource(343, name);
            case 2:
                return Util.formatResource(344, name);
            case 3:
                return Util.formatResource(345, name);
            case 4:
                return Util.formatResource(346, name);
            case 5:
                return Util.formatResource(347, name);
            case 6:
            case 8:
            default:
                return "Unknown";
            case 7:
                return Util.formatResource(348, name);
            case 9:
                return Util.formatResource(349, name);
        }
    }

    @Override
    public int hashCode() {
        // Combines the identity hash with the active profile's hash and offset, so the value
        // changes when offset or profile activity changes.
        return super.hashCode() + (this.hasActiveProfile() ? this.profile.hashCode() : 0) + this.offset;
    }

    public int getOffset() {
        return this.offset;
    }

    /**
     * Disposes every point and drops the arrays and shared references; getPointCount then returns
     * 0.
     */
    public void clear() {
        int i;
        if (this.points != null) {
            for (i = 0; i < this.points.length; ++i) {
                if (this.points[i] != null) {
                    this.points[i].dispose();
                    this.points[i] = null;
                }
            }
        }

        this.points = null;
        this.mainIndexes = null;
        this.specialIndexes = null;
        this.routeList = null;
        this.listener = null;
        this.profile = null;
    }

    /**
     * Box around the points from start to the end; when origin is null, the map's last known
     * position is added as well.
     */
    public BoundingBox collectPointsFrom(int start) {
        BoundingBox box = new BoundingBox();
        int pointCount = this.points.length;

        for (int i = start; i < pointCount; ++i) {
            Point p = this.points[i];
            box.includePosition(p);
        }

        if (this.origin == null) {
            box.includePosition(AppCore.getInstance().mapController.getLastPosition());
        }

        return box;
    }

    /**
     * Splits the points into chunks whose bounding box stays within maxWidth by maxHeight, keeping
     * a point only once it lies minSpacing past the last kept one along the route. Example: zoom
     * 1000 gives minSpacing 111.24 and maxHeight 9.0, and with a cosine of 0.5 maxWidth is 18.0.
     */
    public float[][] buildPolylines(float zoom) {
        int pointCount = this.points.length;
        float minSpacing = 111240.0f / zoom;
        BoundingBox box = new BoundingBox();
        Vector chunks = new Vector(5);
        float maxHeight = 9000.0f / zoom;
        // Width is widened by the first point's latitude cosine, so one bound serves both axes at
        // that latitude.
        float maxWidth = maxHeight / Services.mathUtil.cosLatitude(this.points[0].latitude);
        int chunkStart = 0;

        // consecutive chunks share their boundary point
        while (chunkStart < pointCount - 1) {
            int lastIndex = pointCount - 1;
            box.setToPosition(this.points[chunkStart]);
            float nextKept = 0.0f;
            float nextCounted = 0.0f;
            int used = 0;

            int chunkEnd;
            // The first pass counts kept points and stops just past the point that overflows the
            // box; it applies the same spacing rule as the second pass, so used equals the number
            // of pairs written.
            for (chunkEnd = chunkStart; chunkEnd < pointCount; ++chunkEnd) {
                Point p = this.points[chunkEnd];
                if (p.distance >= nextCounted || chunkEnd == lastIndex) {
                    box.includePosition(p);
                    ++used;
                    if (box.width() > maxWidth || box.height() > maxHeight) {
                        ++chunkEnd;
                        break;
                    }

                    nextCounted = p.distance + minSpacing;
                }
            }

            float[] coords = new float[used * 2];
            int coordIndex = 0;

            for (; chunkStart < chunkEnd; ++chunkStart) {
                Point p = this.points[chunkStart];
                // The chunk's final point is always kept so that it can start the next chunk.
                if (p.distance >= nextKept || chunkStart == chunkEnd - 1) {
                    coords[coordIndex++] = p.latitude;
                    coords[coordIndex++] = p.longitude;
                    nextKept = p.distance + minSpacing;
                }
            }

            chunks.addElement(coords);
            chunkStart = chunkEnd - 1;
        }

        int chunkCount = chunks.size();
        float[][] result = new float[chunkCount][];

        for (int i = 0; i < chunkCount; ++i) {
            result[i] = (float[]) chunks.elementAt(i);
        }

        return result;
    }

    public void setMode(int value) {
        this.mode = value;
    }

    public boolean isModeOne() {
        return this.mode == 1;
    }

    public boolean isModeZero() {
        return this.mode == 0;
    }

    public boolean isModeThree() {
        return this.mode == 3;
    }
}

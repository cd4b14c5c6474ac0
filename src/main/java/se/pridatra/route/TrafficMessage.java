/*
 * Holds one traffic message decoded from a binary reply. The constructor reads the fields in a
 * fixed order, then location data chosen by a type code: an area box, one point, a list of heading
 * points, or segment paths with delta-encoded coordinates plus optional points. Other methods
 * serve filtering (isRelevantFor), map lookups (getBoundingBox, findClosestPoint, and
 * getOffsetSegments, whose result is cached per scale) and route display text (getDistanceText).
 * TrafficSituation builds each message while reading and lowers hiddenState and displayState
 * through the package-private downgrade methods. Equality and hashing use messageId alone.
 */
package se.pridatra.route;

import java.io.IOException;

import se.pridatra.core.AppCore;
import se.pridatra.core.NavigationService;
import se.pridatra.model.BoundingBox;
import se.pridatra.model.GeoPoint;
import se.pridatra.request.DataReader;
import se.pridatra.support.Services;
import se.pridatra.util.Evaluator;
import se.pridatra.util.Util;

public class TrafficMessage implements Evaluator {

    /**
     * Each code is read as one byte after the message data and selects which of boundingBox,
     * points or segments the constructor fills.
     */
    public static final char LOCATION_POINT = 'P';
    public static final char LOCATION_LINESTRING = 'L';
    public static final char LOCATION_COMPLEX_LINESTRING = 'V';
    public static final char LOCATION_AREA = 'A';

    public TrafficSituation situation = null;
    public int messageId = 0;
    public String description = null;
    public String startTime = null;
    public String endTime = null;
    public String locationName = null;
    // address text of the details2 reply, null until the details are fetched
    public String address = null;
    public byte eventType = 0;
    public char locationType = LOCATION_POINT;
    /**
     * -1 means no level; TrafficSituation.read sets hasPriorityMessage for any other value, and
     * isRelevantFor admits secondary-mask messages only at 2 or above.
     */
    public byte level = -1;
    public RouteText reference = null;

    // absolute expiry time, 0 for none
    public long expirationTime = 0;

    // for events
    public boolean urgent = false;
    public boolean mirrored = false;
    public boolean highlighted = false;

    // for warnings
    public float minDistance = -1; // route distance where the message starts
    public float maxDistance = -1; // does not disappear until this threshold is passed
    public int triggerRange = 0; // show the message when the distance to it falls below this range
    public int alertRange = 0; // alert about this message when approaching this range

    /**
     * displayState and hiddenState are only lowered from 2 to 1 by the downgrade methods, or taken
     * over as they are by copyStateFrom.
     */
    private byte displayState = 0;

    // position data
    public RoutePath[] segments = null;
    public HeadingPoint[] points = null;
    public BoundingBox boundingBox = null; // set for area locations

    // UI
    public long lastShownTime = 0;

    private byte hiddenState = 0;
    /**
     * Filled lazily by getOffsetSegments; because cachedScale starts at 0, a call with scale 0
     * returns cachedSegments as it stands without computing anything.
     */
    private RoutePath[] cachedSegments = null;
    private float cachedScale = 0;
    /**
     * Set by getBoundingBox after its first computation or by setCachedBounds; an explicit
     * boundingBox still takes precedence.
     */
    private BoundingBox cachedBounds = null;

    /**
     * Assigns the same defaults the field initializers already give; situation and address stay
     * null.
     */
    public TrafficMessage() {
        messageId = 0;
        description = null;
        startTime = null;
        this.endTime = null;
        locationName = null;
        eventType = 0;
        locationType = LOCATION_POINT;
        level = -1;
        reference = null;
        expirationTime = 0;
        urgent = false;
        mirrored = false;
        highlighted = false;
        minDistance = -1;
        maxDistance = -1;
        triggerRange = 0;
        displayState = 0;
        hiddenState = 0;
        alertRange = 0;

        segments = null;
        points = null;
        boundingBox = null;

        cachedSegments = null;
        cachedScale = 0;
        lastShownTime = 0;
        cachedBounds = null;
    }

    /**
     * Fields are read in a fixed order that must match the reply exactly. TrafficSituation reads
     * messages back to back from one reader, so one misread field shifts every later message.
     * withTime and hasRouteData say whether the time strings and the route range block are
     * present.
     */
    public TrafficMessage(TrafficSituation situation, DataReader reader, long now, boolean withTime, boolean hasRouteData) throws IOException {
        this.situation = situation;
        messageId = reader.readInt();
        if (withTime) {
            startTime = reader.readString();
            this.endTime = reader.readString();
        }
        eventType = (byte) reader.read();
        // One byte is consumed only to keep the reader aligned.
        reader.read(); // skipped
        // first string is message (short description)
        description = reader.readTinyString();

        // next integer is the validity in seconds from now, 0 for none
        expirationTime = (long) reader.readInt();
        // Relative seconds become an absolute time in milliseconds, e.g. 300 gives now + 300000; 0
        // stays 0 and never expires.
        if (expirationTime != 0) {
            expirationTime = now + expirationTime * 1000L;
        }

        level = reader.readByte();
        // next string is place on route
        locationName = reader.readTinyString();
        urgent = reader.readBoolean();
        // next optional reference text
        String refpos = reader.readTinyString();
        if (refpos != null) {
            // RouteText keeps reading from the same reader, so its data directly follows the
            // reference string.
            reference = new RouteText(refpos, reader);
        }

        mirrored = reader.readBoolean();
        // skipped
        reader.read();
        // attribute list, skipped
        int attibuteCount = reader.read();
        // Each attribute is one byte followed by one int, both discarded.
        for (int attIter = 0; attIter < attibuteCount; ++attIter) {
            reader.read();
            reader.readInt();
        }

        // location range info
        if (hasRouteData) {
            // The three shorts are scaled by 100 and maxDistance is relative to minDistance, e.g.
            // minDistance 5000 and a short of 12 give maxDistance 6200.
            minDistance = reader.readInt();
            maxDistance = minDistance + (reader.readShort() * 100);
            triggerRange = (reader.readShort() * 100);
            alertRange = (reader.readShort() * 100);
        }

        // now read the location info
        locationType = (char) reader.readByte();
        // An unknown code is only logged; the message then has no boundingBox, points or segments
        // and nothing more is read for it.
        switch (locationType) {
            case LOCATION_AREA:
                // two bounding points for the rectangle
                int topLat = reader.readInt();
                int leftLon = reader.readInt();
                int bottomLat = reader.readInt();
                int rightLon = reader.readInt();
                boundingBox = new BoundingBox(topLat, leftLon, bottomLat, rightLon);
                break;
            case LOCATION_POINT:
                points = new HeadingPoint[1];
                points[0] = new HeadingPoint(reader.readInt(), reader.readInt(), reader.readByte());
                break;
            case LOCATION_COMPLEX_LINESTRING:
                // A negative count throws, which ends the whole read; zero segments are allowed.
                int segmentCount = checkCount(reader.readShort(), 0);
                segments = new RoutePath[segmentCount];
                for (int i = 0; i < segmentCount; ++i) {
                    RoutePath path = new RoutePath();
                    int iter;
                    segments[i] = path;
                    // color
                    path.color = reader.readInt();
                    // strokeWidth
                    path.strokeWidth = reader.read();
                    // offset and dir
                    path.offset = reader.readInt();
                    path.direction = reader.read();
                    // positions
                    int positionCount = checkCount(reader.readShort(), 1);
                    path.positions = new GeoPoint[positionCount];
                    // read first
                    int totalLatitude = reader.readInt();
                    int totalLongitudinal = reader.readInt();
                    path.positions[0] = new GeoPoint(totalLatitude, totalLongitudinal);
                    // Later points arrive as packed deltas added to the running totals, e.g. a
                    // start of (5900000, 1800000) with deltas (+10, -5) gives (5900010, 1799995).
                    for (iter = 1; iter < positionCount; ++iter) {
                        // use previous as starting point
                        totalLatitude += reader.readPackedInt();
                        totalLongitudinal += reader.readPackedInt();
                        path.positions[iter] = new GeoPoint(totalLatitude, totalLongitudinal);
                    }
                }

                // This trailing point count is not range-checked; zero or a negative value leaves
                // points null.
                segmentCount = reader.readShort();
                if (segmentCount > 0) {
                    points = new HeadingPoint[segmentCount];
                    for (int i = 0; i < segmentCount; ++i) {
                        points[i] = new HeadingPoint(reader.readInt(), reader.readInt(), reader.readByte());
                    }
                }
                break;
            case LOCATION_LINESTRING:
                // The count comes from read(), unlike the short counts used for segments and
                // positions.
                int lineCount = checkCount(reader.read(), 0);
                points = new HeadingPoint[lineCount];
                for (int i = 0; i < lineCount; ++i) {
                    points[i] = new HeadingPoint(reader.readInt(), reader.readInt(), reader.readByte());
                }
                break;
            default:
                Services.logger.error("Wrong location type in TrafficMessage contructor:" + locationType, null);
        }
    }

    private static int checkCount(int count, int minimum) throws IOException {
        if (count < minimum) {
            throw new IOException("Invalid count in TrafficMessage: " + count);
        }
        return count;
    }

    /**
     * True when the owning situation kept any message whose level is not -1, not necessarily this
     * one.
     */
    public boolean isSituationActive() {
        return situation.hasPriorityMessage;
    }

    /**
     * Event types without a case, such as 0 or 8, fall back to the default string table entry.
     */
    public String getEventDescription() {
        int id;
        switch (eventType) {
        case 1:
            id = 832;
            break;

        case 2:
            id = 833;
            break;

        case 3:
            id = 834;
            break;

        case 4:
            id = 835;
            break;

        case 5:
            id = 836;
            break;

        case 6:
            id = 837;
            break;

        case 7:
            id = 838;
            break;

        case 9:
            id = 839;
            break;

        case 10:
            id = 840;
            break;

        case 11:
            id = 841;
            break;

        default:
            id = 842;
            break;
        }
        return Services.stringTable.getString(id);
    }

    /**
     * Trends other than 1 to 3 give an empty string.
     */
    public static String getTrendName(int trend) {
        switch (trend) {
        case 1:
            return Services.stringTable.getString(857);

        case 2:
            return Services.stringTable.getString(856);

        case 3:
            return Services.stringTable.getString(855);
        }
        return "";
    }

    public boolean usesSegments() {
        return locationType == LOCATION_COMPLEX_LINESTRING;
    }

    /**
     * Each event type is one bit, e.g. eventType 3 tests bit value 8; a set bit in the primary
     * mask passes at any level, in the secondary mask only at level 2 or above.
     */
    public boolean isRelevantFor(int primaryMask, int secondaryMask) {
        int filterLevel = (1 << eventType);
        if ((primaryMask & filterLevel) > 0) {
            // in primary group
            return true;
        }
        //  secondary group
        return (((secondaryMask & filterLevel) > 0) && (level >= 2));
    }

    public void setCachedBounds(BoundingBox bounds) {
        cachedBounds = bounds;
    }

    /**
     * An explicit area box comes first, then the cached box, else the union of all segment
     * positions or points; that union is cached and not recomputed if those arrays change later.
     */
    public BoundingBox getBoundingBox() {
        if (boundingBox != null) {
            return boundingBox;
        }
        if (cachedBounds != null) {
            return cachedBounds;
        }

        BoundingBox source = new BoundingBox();
        if (usesSegments()) {
            for (int i = 0; i < segments.length; ++i) {
                GeoPoint[] posList = segments[i].positions;
                for (int ii = 0; ii < posList.length; ++ii) {
                    source.includePosition(posList[ii]);
                }
            }
        } else {
            for (int i = 0; i < points.length; ++i) {
                source.includePosition(points[i]);
            }
        }
        cachedBounds = source;
        return cachedBounds;
    }

    /**
     * Returns "-" unless navigating with the end of the range still ahead. The start distance is
     * clamped to 0 once passed, e.g. traveled 1000, min 800, max 1500 formats 0 and 500. The
     * second part is added only when min and max differ and both texts differ.
     */
    public String getDistanceText() {
        String distanceText = "-";
        NavigationService navigation = AppCore.getInstance().navigation;
        if (navigation.isNavigating()) {
            float traveledDistance = navigation.getTraveledDistance();
            float distanceToPassed = minDistance - traveledDistance;
            float distanceToFinished = maxDistance - traveledDistance;
            if (distanceToFinished > 0) {
                if (distanceToPassed < 0) {
                    distanceToPassed = 0;
                }
                distanceText = Util.formatDistance(distanceToPassed, false, true);
                if (minDistance != maxDistance) {
                    String otherDistance = Util.formatDistance(distanceToFinished, false, true);
                    if (!otherDistance.equals(distanceText)) {
                        distanceText += " - " + otherDistance;
                    }
                }
            }
        }
        return distanceText;
    }

    /**
     * Identity is messageId alone, matching hashCode, so two decoded copies of the same message
     * compare equal.
     */
    public boolean equals(Object o) {
        if (o instanceof TrafficMessage) {
            return ((TrafficMessage) o).messageId == messageId;
        }
        return false;
    }

    public int hashCode() {
        return messageId;
    }

    public String getDisplayText() {
        if (description != null) {
            return description;
        }

        return getEventDescription();
    }

    public String toString() {
        return getDisplayText();
    }

    /**
     * Returns null when the message has no positions, as for area messages.
     */
    public GeoPoint getFirstPosition() {
        // The segment branch relies on the constructor requiring at least one position per
        // segment, so positions[0] exists.
        if (usesSegments() && segments.length > 0) {
            return segments[0].positions[0];
        }

        if (points != null && points.length > 0) {
            return points[0];
        }

        return null;
    }

    public String getLocationName() {
        return locationName;
    }

    /**
     * bestDistance and cutoffDistance are squared flat distances. A candidate below cutoffDistance
     * is returned at once; otherwise the nearest candidate below the incoming bestDistance is
     * returned, or null. Segment messages are skipped when their box misses bounds, and the
     * nearest point on each offset segment is tested. For point messages only points inside bounds
     * are tested, and just the first when isPointSearch.
     */
    public GeoPoint findClosestPoint(GeoPoint start, BoundingBox bounds, float scale, boolean isPointSearch,
            float bestDistance, float cutoffDistance) {
        GeoPoint bestPosition = null;
        int top;
        float calcDistance;
        if (usesSegments()) {
            if (!getBoundingBox().intersects(bounds)) {
                return bestPosition;
            }
            // Distances are measured against the offset copies for this scale, not the raw segment
            // positions.
            RoutePath[] pathList = getOffsetSegments(scale);
            for (int i = 0; i < pathList.length; ++i) {
                GeoPoint[] pointList = pathList[i].positions;
                for (int ii = 1; ii < pointList.length; ++ii) {
                    GeoPoint bestOnSegment = start.nearestPointOnSegment(pointList[ii], pointList[ii - 1]);
                    calcDistance = start.squaredFlatDistanceToCoords(bestOnSegment.latitude, bestOnSegment.longitude);
                    if (calcDistance < bestDistance) {
                        if (calcDistance < cutoffDistance) {
                            return bestOnSegment;
                        }
                        bestPosition = bestOnSegment;
                        bestDistance = calcDistance;
                    }
                }
            }
        } else if (points != null) {
            // Math.min keeps a point search from indexing an empty array.
            top = isPointSearch ? Math.min(1, points.length) : points.length;
            for (int i = 0; i < top; ++i) {
                HeadingPoint heading = points[i];
                if (bounds.containsPosition(heading)) {
                    calcDistance = heading.squaredFlatDistanceToCoords(start.latitude, start.longitude);
                    if (calcDistance < bestDistance) {
                        if (calcDistance < cutoffDistance) {
                            return heading;
                        }
                        bestPosition = heading;
                        bestDistance = calcDistance;
                    }
                }
            }
        }
        return bestPosition;
    }

    void downgradeHiddenState() {
        if (hiddenState == 2) {
            hiddenState = 1;
        }
    }

    void downgradeDisplayState() {
        if (displayState == 2) {
            displayState = 1;
        }
    }

    /**
     * alertRange is only ever cleared here: once the other copy has fired its alert, selectMessage
     * has set it to 0, and this copy will not alert again. Display, hidden and last-shown state
     * are copied as they are.
     */
    public void copyStateFrom(TrafficMessage other) {
        if (other.alertRange == 0) {
            alertRange = 0;
        }
        displayState = other.displayState;
        hiddenState = other.hiddenState;
        lastShownTime = other.lastShownTime;
    }

    /**
     * The scale is checked once without the lock for a cheap hit and again inside it, so
     * concurrent callers compute the offsets once per scale. Without segments only cachedScale
     * changes and the result stays null.
     */
    public RoutePath[] getOffsetSegments(float scale) {
        RoutePath[] pathList = null;
        if (cachedScale != scale) {
            synchronized (this) {
                if (cachedScale != scale) {
                	if(segments != null){
	                    pathList = new RoutePath[segments.length];
	                    for (int i = 0, nLength = pathList.length; i < nLength; ++i) {
	                        pathList[i] = segments[i].withOffset(scale, mirrored);
	                    }
	                    cachedSegments = pathList;
                	}
                    cachedScale = scale;
                }
            }
        }
        return cachedSegments;
    }

    /**
     * Returns the widest stroke width, or 0 without segments; TrafficSituation.read uses it to
     * raise the situation's maxLevel.
     */
    public int getMaxLevel() {
        int width = 0;
        if (segments != null) {
            for (int i = 0, nLength = segments.length; i < nLength; ++i) {
                if (segments[i].strokeWidth > width) {
                    width = segments[i].strokeWidth;
                }
            }
        }
        return width;
    }

    public static String getPriorityName(int priority) {
        switch (priority) {
        case 1:
            return "low";

        case 2:
            return "medium";

        case 3:
            return "high";
        }
        return "";
    }

	@Override
	public int evaluate(Object object, int flag) {
		return 0;
	}
}

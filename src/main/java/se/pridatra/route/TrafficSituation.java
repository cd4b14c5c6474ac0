/*
 * Holds one set of traffic data, for a route (kind not -1), for a bounding area, or neither,
 * decoded by read. read decodes an optional route header, then the messages that pass the filters,
 * then areas made of delta-encoded polylines. During navigation selectMessage takes the traversed
 * distance. It drops passed messages, picks the ones to show and returns at most one to alert.
 * expireOldMessages removes timed-out messages, tracking the earliest expiry to skip needless
 * scans. applyFilter narrows the loaded data in place without refetching.
 */
package se.pridatra.route;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.AppCore;
import se.pridatra.model.BoundingBox;
import se.pridatra.request.DataReader;
import se.pridatra.support.Services;
import se.pridatra.util.Util;

public class TrafficSituation {

    // timeouts for messages/areas
    public static long longTimeoutMillis = 3600000L; // 1 hr
    public static long mediumTimeoutMillis = 120000L; // 2 min
    public static long shortTimeoutMillis = 60000L; // 1 min

    private static int instanceCounter = 0;
    /**
     * Each instance takes the next counter value, which seeds hashCode so situations holding the
     * same messages still differ.
     */
    private int instanceId = instanceCounter++;

    // main data
    private Vector messages = null;
    /**
     * Holds RouteSegment areas; clear empties their polylines but keeps this Vector.
     */
    private Vector areas = null;

    // rendering
    private Vector visibleMessages = null;

    private int filterMask = 0;
    private int typeFilter = 0;
    private long fetchTime = 0;

    // earliest pending expiry time
    private long nextExpiryTime = 0;

    /**
     * Until this time selectMessage keeps showing the first message when none is within trigger
     * range; it is reset to 0 once that time has passed.
     */
    public long pendingUntil = 0;
    public boolean hasPriorityMessage = false;

    // route information
    public long validFrom = -1;
    public int kind = -1;
    public RouteLeg[] parts = null;
    public int version = -1;
    public long validUntil = 0;

    // area information
    private BoundingBox area = null;
    public float scale = 0;
    public int maxLevel = 0;

    public RouteInfo details = null;

    public TrafficSituation(int filterMask, int trafficLevel) {
        this.filterMask = filterMask;
        this.typeFilter = trafficLevel;
    }

    /**
     * The arguments land in differently named fields: filterMask goes to kind, which marks a route
     * situation in read, typeMask to filterMask and priorityLevel to typeFilter.
     */
    public TrafficSituation(long time, int filterMask, int typeMask, int priorityLevel) {
        this.validFrom = time;
        this.kind = filterMask;
        this.filterMask = typeMask;
        this.typeFilter = priorityLevel;
    }

    public TrafficSituation(BoundingBox bounds, float scale, int filterMask, int typeMask) {
        this.area = bounds;
        this.scale = scale;
        this.filterMask = filterMask;
        this.typeFilter = typeMask;
    }

    /**
     * Reads, in order, the withTime flag, the route header when kind is not -1, the messages and
     * the areas. With cached set, everything from the first message on is compressed and read
     * through Services.network.decompress. Ends by expiring messages that have already timed out.
     */
    public void read(DataReader reader, boolean cached) throws IOException {
        boolean withTime = reader.readBoolean();
        DataReader data = reader;
        boolean isRoute = kind != -1;

        fetchTime = System.currentTimeMillis();

        if (isRoute) {
            version = reader.readInt();
            int validityLength = (int) reader.readShort();
            // e.g. 30 seconds is raised to 60, giving validUntil = fetchTime + 60000; even the
            // largest short, 32767, times 1000 still fits in an int.
            if (validityLength < 60) {
                // enforce a minimum validity of 60 seconds
                Services.logger.log("Wrong validity " + validityLength);
                validityLength = 60;
            }

            validUntil = fetchTime + (validityLength * 1000);

            int partCount = checkCount(reader.readShort(), 0);
            parts = new RouteLeg[partCount];
            for (int i = 0; i < partCount; ++i) {
                parts[i] = new RouteLeg(reader);
            }

            // details
            if (reader.readBoolean()) {
                details = new RouteInfo(reader);
            }
        } else {
            // Non-route data is valid for a fixed 24 hours from fetchTime.
            validUntil = fetchTime + (24 * 60 * 60 * 1000); // 24 hours
        }

        // messages
        int messageCount = checkCount(reader.readShort(), 0);
        messages = new Vector(messageCount);
        if (messageCount > 0) {
            // Decompression starts only after a non-zero message count; clearing cached then makes
            // the area block reuse the same decompressed stream instead of decompressing again.
            if (cached) {
                data = Services.network.decompress(reader);
                cached = false;
            }

            for (int i = 0; i < messageCount; ++i) {
                TrafficMessage message = new TrafficMessage(this, data, fetchTime, withTime, isRoute);
                // Filtered-out messages are still fully parsed so the reader stays aligned, but
                // they neither raise maxLevel nor set hasPriorityMessage.
                if (message.isRelevantFor(filterMask, typeFilter)) {
                    if (message.level != -1) {
                        hasPriorityMessage = true;
                    }

                    messages.addElement(message);
                    int level = message.getMaxLevel();
                    if (level > maxLevel) {
                        maxLevel = level;
                    }
                }
            }
        }

        // areas
        int segmentCount = checkCount(data.readPackedInt(), 0);
        areas = new Vector(segmentCount);
        // With no messages the stream is still compressed at this point, so decompression happens
        // here instead.
        if ((segmentCount > 0) && cached) {
            data = Services.network.decompress(data);
        }

        for (int iter = 0; iter < segmentCount; ++iter) {
            byte transMask = data.readByte();
            int period = data.readInt();
            byte level = data.readByte();
            int lastKnown = data.readInt();
            RouteSegment area = new RouteSegment(period, lastKnown, level, 0, transMask);
            // Area levels may be negative, so their absolute value is compared.
            maxLevel = Math.max(maxLevel, Math.abs(level));

            int polylineCount = checkCount(data.readPackedInt(), 0);
            area.polylines = new Polyline[polylineCount];
            short minLev;
            short maxLev;
            for (int j = 0; j < polylineCount; ++j) {
                minLev = (short) data.readPackedInt();
                maxLev = (short) data.readPackedInt();

                int coordLength = checkCount(data.readPackedInt(), 1);
                // Guards coordLength * 2 against int overflow before allocating.
                if (coordLength > Integer.MAX_VALUE / 2) {
                    throw new IOException("Invalid count in TrafficSituation: " + coordLength);
                }
                float[] coords = new float[coordLength * 2];
                int index = 0;

                // two first ones are scaled values
                int previousX = data.readInt();
                // The first pair is absolute and later pairs add packed deltas to the running
                // ints; each value is divided by 100000, e.g. 1800000 gives 18.0 and a following
                // delta of 250 gives 18.0025.
                int previousY = data.readInt();

                coords[index++] = previousX / 100000.0F;
                coords[index++] = previousY / 100000.0F;

                // inner values are offset
                for (int coordIter = 1; coordIter < coordLength; ++coordIter) {
                    previousX += data.readPackedInt();
                    previousY += data.readPackedInt();

                    coords[index++] = previousX / 100000.0F;
                    coords[index++] = previousY / 100000.0F;
                }

                // Polyline takes maxLev before minLev, the reverse of the read order.
                area.polylines[j] = new Polyline(coords, maxLev, minLev);
            }
            areas.addElement(area);
        }

        // Resetting nextExpiryTime to 0 forces expireOldMessages to scan every new message.
        nextExpiryTime = 0;
        expireOldMessages();
    }

    private static int checkCount(int count, int minimum) throws IOException {
        if (count < minimum) {
            throw new IOException("Invalid count in TrafficSituation: " + count);
        }
        return count;
    }

    public int getMessageCount() {
        if (messages == null) {
            return 0;
        }

        return messages.size();
    }

    public Vector getAreas() {
        return areas;
    }

    public int getAreaCount() {
        if (areas == null) {
            return 0;
        }

        return areas.size();
    }

    public RouteSegment getArea(int i) {
        return (RouteSegment) areas.elementAt(i);
    }

    public TrafficMessage getMessage(int index) {
        return (TrafficMessage) messages.elementAt(index);
    }

    public boolean hasSameFirstMessage(TrafficSituation other) {
        if ((other != null) && (getMessageCount() > 0) && (other.getMessageCount() > 0)) {
            return getMessage(0).messageId == other.getMessage(0).messageId;
        }

        return false;
    }

    public void addMessage(TrafficMessage msg) {
        if (messages == null) {
            messages = new Vector();
        }

        messages.addElement(msg);
    }

    /**
     * Requires messages to exist, from read or addMessage.
     */
    public TrafficMessage findMessageById(int id) {
        for (int i = 0, n = messages.size(); i < n; ++i) {
            TrafficMessage message = getMessage(i);
            if (message.messageId == id) {
                return message;
            }
        }

        return null;
    }

    /**
     * Removes only the first match, and removes it from visibleMessages too so the shown list does
     * not keep it.
     */
    public void removeMessageById(int messageId) {
        for (int i = 0, n = messages.size(); i < n; ++i) {
            TrafficMessage message = getMessage(i);
            if (message.messageId == messageId) {
                if (visibleMessages != null) {
                    visibleMessages.removeElement(message);
                }
                messages.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Area situations return their area; otherwise the union of all message boxes plus the map's
     * last position.
     */
    public BoundingBox getBounds() {
        if (area != null) {
            return area;
        }

        BoundingBox bounds = new BoundingBox();
        for (int iter = 0, limit = getMessageCount(); iter < limit; ++iter) {
            bounds.includeBox(getMessage(iter).getBoundingBox());
        }
        bounds.includePosition(AppCore.getInstance().mapController.getLastPosition());

        return bounds;
    }

    public int getFilterMask() {
        return filterMask;
    }

    public int getTypeFilter() {
        return typeFilter;
    }

    public long getFetchTime() {
        return fetchTime;
    }

    /**
     * A filterMask sharing any bit with 0xfdfd gets the medium timeout, otherwise the long one.
     */
    public boolean isFresh() {
        long timeout = ((filterMask & 0xfdfd) > 0) ? mediumTimeoutMillis : longTimeoutMillis;
        return System.currentTimeMillis() - fetchTime < timeout;
    }

    /**
     * nextExpiryTime holds the earliest pending expiry, so the scan is skipped until that time
     * passes. A scan restarts it at Long.MAX_VALUE and removes expired messages, stepping iter and
     * length back to revisit the shifted element. Messages with expiry 0 never expire.
     */
    private void expireOldMessages() {
        long currentTime = System.currentTimeMillis();
        if (currentTime > nextExpiryTime) {
            int length = getMessageCount();
            nextExpiryTime = Long.MAX_VALUE;

            for (int iter = 0; iter < length; ++iter) {
                long expiry = getMessage(iter).expirationTime;
                if (expiry != 0) {
                    if (expiry <= currentTime) {
                        // remove
                        messages.removeElementAt(iter);
                        --iter;
                        --length;
                    } else {
                        // not yet, see if we are the soonest one to expire
                        if (nextExpiryTime > expiry) {
                            nextExpiryTime = expiry;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the first three messages are examined. A removal steps i and n back together, so the
     * window still covers the original first three: removing index 0 leaves n at 2 and examines
     * the former indices 1 and 2.
     */
    public TrafficMessage selectMessage(float traversedDistance) {
        int n = getMessageCount();
        if (n > 3) {
            n = 3;
        }

        Vector v = null;
        TrafficMessage alerter = null;
        for (int i = 0; i < n; ++i) {
            TrafficMessage m = getMessage(i);
			// Messages whose range end lies behind the traversed distance are dropped from the
			// situation itself.
			if (m.maxDistance < traversedDistance) {
				// delete
				messages.removeElementAt(i);
				--i;
				--n;
				continue;
			}

			float distToStart = m.minDistance - traversedDistance;
			// A negative distToStart, once the start is passed, also counts as in range.
			if (distToStart < m.triggerRange) {
				// add to show list
				if (v == null) {
					v = new Vector(3);
				}
				m.downgradeHiddenState();
				v.addElement(m);
			}

			if ((m.alertRange != 0) && (distToStart < m.alertRange)) {
				// only the first one is reported
				if (alerter == null) {
					alerter = m;
				}
				// Zeroing alertRange makes each message alert at most once; every message in range
				// is zeroed, but only the first becomes the return value.
				m.alertRange = 0;
			}
		}

		expireOldMessages();

		if (v == null) {
			if ((getMessageCount() > 0) && (pendingUntil > System.currentTimeMillis())) {
				// keep showing the first message until pendingUntil
				v = new Vector(1);
				// The pending fallback always shows the first message and stamps lastShownTime
				// only the first time.
				TrafficMessage m = getMessage(0);
				v.addElement(m);
				m.downgradeDisplayState();
				if (m.lastShownTime == 0) {
					// start timeout
					m.lastShownTime = System.currentTimeMillis();
				}
			} else {
				pendingUntil = 0;
			}
		}

		// Stays null when nothing is to be shown.
		visibleMessages = v;

		return alerter;
	}

	/**
	 * e.g. instanceId 0 with one highlighted message 7 gives 100007, so toggling a highlight
	 * changes the code.
	 */
	public int hashCode() {
		int code = instanceId;
		for (int i = 0, count = getMessageCount(); i < count; ++i) {
			TrafficMessage m = getMessage(i);
			code = 31 * code + m.messageId + (m.highlighted ? 100000 : 0);
		}

		return code;
	}

	public String toString() {
		return Util.formatResource(845, Integer.toString(getMessageCount()));
	}

	/**
	 * Messages are dropped but areas stay listed with their polylines emptied, so getAreaCount
	 * keeps its value.
	 */
	public void clear() {
		messages = null;
		visibleMessages = null;
		for (int i = 0, length = getAreaCount(); i < length; ++i) {
			RouteSegment area = getArea(i);
			Polyline[] lines = area.polylines;
			for (int li = 0, llength = lines.length; li < llength; ++li) {
				lines[li].clearCoords();
			}

			area.clearPolylines();
		}
	}

	/**
	 * e.g. highlighted ids 12 and 40 with extraId "99" give "12,40,99"; with nothing highlighted
	 * and no extraId the result is an empty string.
	 */
	public String joinIds(String extraId) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0, n = getMessageCount(); i < n; ++i) {
			TrafficMessage message = getMessage(i);
			if (message.highlighted) {
				if (buffer.length() != 0) {
					buffer.append(',');
				}
				buffer.append(message.messageId);
			}
		}

		if (extraId != null) {
			if (buffer.length() != 0) {
				buffer.append(',');
			}
			buffer.append(extraId);
		}

		return buffer.toString();
	}

	/**
	 * Returns true when the filter is unchanged, or narrower and now applied in place. A filter
	 * adding any bit missing from the current masks returns false and leaves the data untouched,
	 * because messages filtered out during read are no longer held.
	 */
	public boolean applyFilter(int filterMask, int trafficLevel) {
		if ((this.filterMask == filterMask) && (this.typeFilter == trafficLevel)) {
			return true;
		}

		// only a narrower filter can be applied to the loaded data
		if (((~this.filterMask & filterMask) <= 0) && ((~this.typeFilter & trafficLevel) <= 0)) {
			// e.g. a current mask 0b1110 and a new 0b0110 pass, since no new bit appears;
			// iterating backwards keeps indices valid while removing.
			for (int i = getMessageCount() - 1; i >= 0; --i) {
				if (! getMessage(i).isRelevantFor(filterMask, trafficLevel)) {
					messages.removeElementAt(i);
				}
			}

			if (areas != null) {
				for (int i = areas.size() - 1; i >= 0; --i) {
					if (! ((RouteSegment) areas.elementAt(i)).allowsTransit(filterMask, trafficLevel)) {
						areas.removeElementAt(i);
					}
				}
			}


			this.filterMask = filterMask;
			this.typeFilter = trafficLevel;

			return true;
		}

		return false;
	}
}

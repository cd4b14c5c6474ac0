/*
 * Queues binary report records for the web service, keeps them across sessions and sends them in
 * batches. Each report method starts a message with a type byte, writes its fields and adds the
 * bytes as a TimedBlob. flush sends the whole queue once the connection has been idle long enough
 * and the retry policy allows it. onEvent is called with the number of records delivered; it drops
 * that many from the front and saves the rest to block 10, which the constructor reads back.
 * recordMovement uses time and distance to decide when to produce position reports.
 */
package se.pridatra.core;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.model.GeoPoint;
import se.pridatra.model.TimedBlob;
import se.pridatra.model.TrackRecorder;
import se.pridatra.model.Waypoint;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.request.RetryPolicy;
import se.pridatra.support.Services;
import se.pridatra.util.PersistenceStore;

/**
 * Handles flow of data sent to the WebService.
 */
public class DataMiner implements MessageListener, Reporter {
    /**
     * Cap on records of type 3 counted in sentCount between delivery acknowledgements.
     */
    private static final int MAX_MESSAGES = 200;

    /**
     * Queued records in send order, guarded by this object's lock and replaced as a whole in
     * onEvent.
     */
    private Vector records;
    private int sentCount;

	// Handles failures in connection
	private RetryPolicy sender;
    private boolean dirty;
    private TrackRecorder counters = new TrackRecorder();
	
	/**
	 * Default constructor, reads the records stored by a previous session if any exist.
	 */
	public DataMiner() {
        records = new Vector();
        sentCount = 0;
		sender = new RetryPolicy();
		dirty = false;
		byte[] b;
		// Block 10 holds a short count followed by each record, as written by saveRecords; a read
		// failure is logged and the records decoded so far are kept.
		if ((b = PersistenceStore.readBlock(10)) != null) {
            try {
                DataReader rd = new DataReader(b, false);
                short size = rd.readShort();
                synchronized(this) {
                    for (int i = 0; i < size; i++) {
                        TimedBlob record = new TimedBlob(rd);
                        records.addElement(record);
                        // Restored records are all kept, even past the cap, but they still count
                        // toward sentCount.
                        canAddRecord(record);
                    }
                }
            }
            catch (Throwable e) {
                Services.logger.error("DataMiningManager", e);
            }
		}
	}

    private boolean canAddRecord(TimedBlob record) {
        boolean result = true;
        // Position reports are limited in number
        if (record.getType() == 3) {
            if (sentCount < MAX_MESSAGES) {
                ++sentCount;
            }
            else {
                result = false;
            }
        }

        return result;
    }

	public void sendEvent(short campaignId, String token, String provider, GeoPoint location) {
		try {
            // Type 1: campaign, token, micro-scaled coordinates and provider, queued as needing
            // delivery.
            DataWriter req = newMessage((byte) 1);
            req.writeShort(campaignId);
            req.writeByteString(token);
            req.writeInt(location.getLatitudeMicro());
            req.writeInt(location.getLongitudeMicro());
            req.writeByteString(provider);
            req.close();
			addRecord(req.toByteArray(), true);
		} catch (Exception e) {
			Services.logger.error("sendAdReport", e);
		}
	}
	
	/**
	 * Reports to the webservice when request events occur.
	 * @param type The Request type.
	 * @param status Status of the request.
	 */
	public void record(int type, int status, int statusHttp,
            int dataIn, String hostname, boolean bccon, long dur2, long lat2, long sp2) {
		try {
			
			if (type == 52 || type == 49) {
				// These request types are not reported
				return;
			}

            Waypoint pos;
            int origin = AppCore.getInstance().mapController.getPositionOrigin();
            // A position is attached only when the origin is 2 or 3 and the last position's status
            // is not 3; otherwise both coordinates are written as 0.
            if (origin == 3 || origin == 2) {
                pos = AppCore.getInstance().mapController.getLastPosition();
                if (pos.status == 3) {
                    pos = null;
                }
            }
            else {
                pos = null;
            }

            DataWriter req = newMessage((byte) 3);
            req.writeShort(type);
            req.writeByte(status);
            req.writeShort(statusHttp);
            req.writeInt(dataIn);
            req.writeByteString(hostname);
            req.writeBoolean(bccon);
            // The long durations and rates are cast to int, which keeps only their low 32 bits.
            req.writeInt((int)dur2);
            req.writeInt((int)lat2);
            req.writeInt((int)sp2);

            req.writeInt(pos == null ? 0 : pos.getLatitudeMicro());
            req.writeInt(pos == null ? 0 : pos.getLongitudeMicro());
            req.close();
            addRecord(req.toByteArray(), false);
		} catch (Exception e) {
			Services.logger.error("sendDataRequestReport", e);
		}
	}

	/**
	 * Sends a follow me update for the given waypoint.
	 * @param waypoint Location of the waypoint
	 */
	public void report(Waypoint waypoint, String updateURL, int type, int age, int status) {
		try {
            // Type 2: status first, then position, compass offset, rounded speed, URL, type and
            // age; it is marked dirty.
            DataWriter req = newMessage((byte) 2);
            req.writeShort(status);
            req.writeInt(waypoint.getLatitudeMicro());
            req.writeInt(waypoint.getLongitudeMicro());
            req.writeShort(waypoint.compassOffset());
            req.writeShort(Services.mathUtil.roundToInt(waypoint.speed));
            req.writeByteString(updateURL);
            req.writeInt(type);
            req.writeShort(age);
            req.close();
			addRecord(req.toByteArray(), true);
		} catch (Exception e) {
			Services.logger.error("sendFollowMeUpdate", e);
		}
	}
	
	/**
	 * Reports to the webservice when position has been updated.
	 * 
	 * @param pos Position after update.
	 * @param posNumber Sequential position number.
	 */
	public void sendPositionReport(Waypoint pos, int posNumber, boolean reroute) {
		try {
            DataWriter req = newMessage((byte) 0);
            String cellId = null;
            // A failed cell lookup is logged and null is written in its place, so the report still
            // goes out.
            try {
                cellId = Services.network.getCellId();
            } catch (Exception e) {
                Services.logger.error("cellid failed", e);
            }

            req.writeInt(pos.getLatitudeMicro());
            req.writeInt(pos.getLongitudeMicro());
            req.writeShort(Services.mathUtil.roundToInt(pos.speed));
            // The heading becomes 90 minus the heading, wrapped when negative: heading 30 gives
            // 60, while heading 120 gives -30 and then 330.
            int heading = 90 - pos.heading;
            req.writeShort(heading < 0 ? heading+360 : heading);
            req.writeByte(pos.status);
            req.writeInt(posNumber);
            req.writeInt(pos.satellites);
            req.writeBoolean(reroute);
            req.writeByteString(Settings.getInstance().apiKey);
            req.writeByteString(cellId);
            // Distance is sent in tenths and truncated, so 12.34 becomes 123.
            req.writeShort((int)(pos.distance*10));
            req.writeByte(pos.sourceId);
            req.writeShort(pos.errorCode);
            req.writeShort(pos.fixType);

            NavigationService navi = AppCore.getInstance().navigation;
            int navState = navi.getState();
            byte navSta = 0;

            // In navigation states 3 and 4 a true flag and the navigation's current position
            // follow; otherwise only false is written.
            if ((navState == 3) || (navState == 4)) {
                req.writeBoolean(true);
                GeoPoint gp = AppCore.getInstance().navigation.getCurrentPosition();
                req.writeInt(gp.getLatitudeMicro());
                req.writeInt(gp.getLongitudeMicro());
            }
            else {
                req.writeBoolean(false);
            }

            // Status flags: direction while navigating, then fix source
            if ((navState == 3) || (navState == 4)) {
                if (navi.isReverseDirection()) {
            	    navSta |= 2;
                }
                else {
            	    navSta |= 1;
                }
            }

            // Bit 4 is set when the image factory is open, otherwise bit 8 when it has pending
            // work; for example, state 3 with reverse direction and an open factory gives 2|4 = 6.
            if (Services.imageFactory.isOpen()) {
                navSta |= 4;
            }
            else if (Services.imageFactory.hasPending()) {
                navSta |= 8;
            }

            req.writeByte(navSta);
            req.close();
            addRecord(req.toByteArray(), true);

        } catch(Exception e) {
			Services.logger.error("sendPositionReport", e);
		}
	}
	
	/**
	 * Commonly used to create a request-prelude. 
	 * @param messageType Type of message to enqueue.
	 * @return A DataWriter to add data to, after the message type
	 */
	private DataWriter newMessage(byte messageType) {
		// Every message begins with its type byte; an IOException from that write is ignored.
		DataWriter out = new DataWriter();

		try {
			out.write(messageType);
		} catch (IOException e) {
			// Ignored
		}
		
		return out;
	}
	
	/**
	 * Adds specified data to the DeliveryQueue, marks the content as dirty if specified.
	 *
	 * @param data Bytes to add as an record
	 * @param isDirty True if this message has to be sent, false otherwise
	 */
	private void addRecord(byte[] data, boolean isDirty) {
        synchronized(this) {
            TimedBlob record = new TimedBlob(data, isDirty);
            // A refused record is dropped and logged with its type; dirty is set only by records
            // passed as dirty.
            if (canAddRecord(record)) {
                records.addElement(record);
                if (isDirty) {
                    dirty = true;
                }
            }
            else {
                Services.logger.error("DataMining overflow " + (int) record.getType());
            }
		}
	}
	
	/**
	 * Sends the queued records to the WebService, if there are any and enough
	 * idle time has passed.
	 */
	public void flush() {
        long curTime;
        synchronized(this) {
            Settings settings = Settings.getInstance();
            curTime = Request.idleTime();

            // Should we send any data?
            if (records.size() <= 0 || curTime <= settings.fallbackTimeout) {
                return;
            }
        }

		if (sender.shouldRetry()) {
            synchronized(this) {
                // Drop records that have been attempted too many times
                try {
                    // Walks backward so that removals do not shift entries not yet visited. kind
                    // counts attempts: a record at kind 3 is sent at kinds 4 and 5 and dropped on
                    // the next flush.
                    for (int i = records.size() - 1; i >= 0; i--) {
                        TimedBlob record = (TimedBlob)records.elementAt(i);
                        if (record.kind >= 5) {
                            records.removeElementAt(i);
                        }
                        else {
                            record.kind++;
                        }
                    }

                    if (records.size() > 0) {
                        // The whole remaining queue goes in one request with this object as
                        // listener; records stay queued until onEvent reports how many were
                        // delivered.
                        Request req = Request.sendMessages(records, this);
                        sender.setPending(req);
					}
				} catch (IOException e) {
					Services.logger.error("sendDMDR", e);
				}
            }
		}
	}

	@Override
	public void onEvent(Request req, int cmd, Object data) {
		sender.reset();
		synchronized(this) {
            // The first count records are dropped: with 5 queued and a count of 3, indices 3 and 4
            // survive, and a count at or above the size empties the queue.
            int count = ((Integer)data).intValue();
            Vector updated = new Vector();
            dirty = false;
            // dirty and sentCount are rebuilt from the surviving records only, which also restarts
            // the type 3 cap.
            sentCount = 0;

            if (records.size() > count) {
                for (int i = count; i < records.size(); i++) {
                    TimedBlob record = (TimedBlob)records.elementAt(i);
                    updated.addElement(record);
                    if (record.flag) {
                        dirty = true;
                    }
                    canAddRecord(record);
                }
            }
            records = updated;
        }
        // Saved outside the lock, because saveRecords takes the lock again to copy the queue.
        saveRecords();
	}

	@Override
	public void onByteEvent(Request req, int cmd, byte percent, Object data) {
		// Each progress callback marks an attempt on the retry policy, and a completed delivery
		// resets it in onEvent.
		sender.markAttempt();
	}

	private void saveRecords() {
		try {
            int size;
            DataWriter out = new DataWriter();
            synchronized(this) {
                size = records.size();
                // This is the layout the constructor reads back: a short count, then each record's
                // own encoding.
                out.writeShort(size);
                for (int i = 0; i < size; i++) {
                    ((TimedBlob)records.elementAt(i)).visit(out);
                }
            }

			PersistenceStore.writeBlock(10, out.toByteArray(), true);
		} catch (Exception e) {
            Services.logger.error("saveData", e);
        }
	}

    /**
     * Separate state for the two throttles in recordMovement, starting at null and 0.
     */
    private Waypoint lastReported = null;
    private long lastReportTime = 0;
    private Waypoint lastFollowed = null;
    private long lastFollowTime = 0;

    public void recordMovement(Waypoint lastPos, Waypoint pos, long when) {
        if (pos.isValid()) {
            Settings settings = Settings.getInstance();
            // Sends a report with reroute true when expiryTime is positive and below
            // Long.MAX_VALUE, more than expiryTime has passed since the last report, and the
            // position is usable and differs from the last one. It must also be the first report
            // or lie more than 150 away by distanceTo.
            if (settings.expiryTime < Long.MAX_VALUE && settings.expiryTime > 0 && when > lastReportTime+settings.expiryTime) {
                if (!pos.equals(lastReported) && pos.isUsable()) {
                    if (lastReported == null || pos.distanceTo(lastReported) > 150) {
                        lastReportTime = when;
                        lastReported = pos;
                        int navState = AppCore.getInstance().navigation.getState();
                        // The navigation sequence is sent only in states 2, 3 and 4; otherwise 0
                        // is sent.
                        sendPositionReport(pos, (navState == 3 || navState == 4 || navState == 2) ? AppCore.getInstance().navigation.getSequence() : 0, true);
                    }
                }
            }

            long routeTime;
            float routeDistance;
            // With GPS enabled the fallback interval and distance apply; otherwise the route ones
            // do.
            if (settings.gpsEnabled) {
                routeTime = settings.fallbackTimeoutMs;
                routeDistance = settings.fallbackTimeoutSec;
            }
            else {
                routeTime = settings.routeTimeout;
                routeDistance = settings.routeTimeoutSec;
            }
            // Sends a report with reroute false under similar rules, and auto reroute must be
            // enabled. For example, a routeTime of 30000 after a report at 100000 needs when above
            // 130000. Both checks can fire for one position and send two reports.
            if (settings.routeTimeout < Long.MAX_VALUE && routeTime > 0 && when > lastFollowTime+routeTime) {
                if (!pos.equals(lastFollowed) && pos.isUsable() && settings.isAutoRerouteEnabled()) {
                    if (lastFollowed == null || pos.distanceTo(lastFollowed) > routeDistance) {
                        lastFollowTime = when;
                        lastFollowed = pos;
                        int navState = AppCore.getInstance().navigation.getState();
                        sendPositionReport(pos, (navState == 3 || navState == 4 || navState == 2) ? AppCore.getInstance().navigation.getSequence() : 0, false);
                    }
                }
            }
        }
    }
}

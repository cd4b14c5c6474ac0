/*
 * Keeps nine most-recent-first lists of HistoryEntry values, shared through the INSTANCE field.
 * Inserting a value removes the first case-insensitively equal entry, puts the new entry at the
 * front and trims the list's tail. addValue also schedules a settings save; addItem does not. read
 * and write store the lists in a tagged binary form in which only strings and Page places carry a
 * value part.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.Settings;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;
import se.pridatra.support.Timestamp;

public class RecentHistory {

    public static RecentHistory INSTANCE = new RecentHistory();
    /**
     * Indexed by bucket numbers 0 to 8. A bucket stays null until its first entry, so getBucket
     * can return null.
     */
    private Vector[] buckets = new Vector[9];

    public RecentHistory() {
    }

    public Vector getBucket(int bucket) {
        return buckets[bucket];
    }

    /**
     * A ready HistoryEntry keeps its own time and flag; any other value gets the current clock
     * time and is unpinned.
     */
    public void addValue(int bucket, Object o) {
        if (o instanceof HistoryEntry) {
            insertEntry(bucket, (HistoryEntry) o, true);
        } else {
            insertEntry(bucket, new HistoryEntry(Services.clock.now(), o), true);
        }
    }

    /**
     * A null date falls back to the current clock time.
     */
    public void addItem(int bucket, Object o, Timestamp date, boolean isPinned) {
        insertEntry(bucket, new HistoryEntry(date == null ? Services.clock.now() : date, o, isPinned), false);
    }

    /**
     * For example, with "cafe" at index 3, inserting "CAFE" removes the old entry and puts the new
     * one at index 0.
     */
    public void insertEntry(int bucket, HistoryEntry entry, boolean saveNow) {
        Vector v = buckets[bucket];

        if (v == null) {
            v = new Vector();
            buckets[bucket] = v;
        }

        int m = v.size();

        for (int i = 0; i < m; i++) {
            HistoryEntry he = (HistoryEntry) v.elementAt(i);
            if (he.equals(entry)) {
                v.removeElementAt(i);
                break;
            }
        }

        v.insertElementAt(entry, 0);

        // The check runs after insertion: a list of 99 grows to 100 and then loses its last entry,
        // leaving 99.
        if (v.size() >= 100) {//kasta den eldsta grejen / remove old stuff
            v.removeElementAt(v.size() - 1);
        }


        if (saveNow) {
            Settings.getInstance().scheduleSave();
        }
    }

    /**
     * Compares timestamps, not positions, because pinned and read-in entries need not sit in time
     * order. An empty bucket gives null.
     */
    public Timestamp oldestItem(int bucket) {
        Vector v = buckets[bucket];
        Timestamp oldest_so_far = null;

        for (int i = 0; i < v.size(); i++) {
            Timestamp candidate = ((HistoryEntry) v.elementAt(i)).getItem();
            if (oldest_so_far == null ||
                    candidate.getMillis() < oldest_so_far.getMillis()) {
                oldest_so_far = candidate;
            }
        }
        return oldest_so_far;
    }

    /**
     * Reads a bucket count, then for each bucket either -1 for null or an entry count. Each entry
     * holds millis, a pinned flag, a type tag and the tagged value.
     */
    public void read(DataReader in) throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        short numIndex = in.readShort();
        for (int i = 0; i < numIndex; i++) {
            short numIndexValues = in.readShort();
            if (numIndexValues == -1) {
                buckets[i] = null;
            } else {
                Vector bucket = new Vector(numIndexValues);
                for (int j = 0; j < numIndexValues; j++) {
                    long date = in.readLong();
                    Timestamp timestamp = Services.clock.fromMillis(date);
                    boolean isPinned = in.readBoolean();

                    // Only the two tags below are understood. With any other tag nothing more is
                    // read for that entry and it is left out.
                    String classname = in.readTinyString();

                    Object value = null;
                    if (classname.equals("java.lang.String")) {
                        value = in.readTinyString();
                    } else if (classname.equals("se.pridatra.client.model.Destination")) {
                        int lat = in.readInt();
                        int lon = in.readInt();
                        GeoPoint location = new GeoPoint(lat, lon);
                        String name = in.readTinyString();
                        Address address = null;
                        boolean hasAddress = in.readBoolean();
                        if (hasAddress) {
                            address = new Address(in);
                        }
                        // Stored places come back as Page objects of type 5.
                        value = new Page((byte) 5, name, address, location);
                    }

                    if (value != null) {
                        HistoryEntry entry = new HistoryEntry(timestamp, value, isPinned);
                        bucket.addElement(entry);
                    }
                }
                buckets[i] = bucket;
            }
        }
    }

    /**
     * Always writes nine buckets in the layout that read expects.
     */
    public void write(DataWriter out) throws IOException {
        out.writeShort(9);

        for (int i = 0; i < 9; i++) {
            Vector r = buckets[i];
            if (r == null) {
                out.writeShort(-1);
            } else {
                int c = r.size();
                out.writeShort(c);
                for (int j = 0; j < c; j++) {
                    HistoryEntry entry = (HistoryEntry) r.elementAt(j);
                    out.writeLong(entry.getItem().getMillis());
                    out.writeBoolean(entry.isPinned());
                    Object value = entry.getValue();
                    //TODO implement a serializable interface instead
                    if (value instanceof String) {
                        out.writeByteString("java.lang.String");
                        out.writeByteString((String) value);
                    } else if (value instanceof Page) {
                        // Pages use this fixed tag, which read maps back to a Page.
                        out.writeByteString("se.pridatra.client.model.Destination");
                        Page destination = (Page) value;
                        GeoPoint location = destination.location;
                        Address address = destination.content;
                        out.writeInt(location.getLatitudeMicro());
                        out.writeInt(location.getLongitudeMicro());
                        out.writeByteString(destination.getName());
                        boolean hasAddress = address != null;
                        out.writeBoolean(hasAddress);
                        if (hasAddress) {
                            address.writeAllTo(out);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only bucket 6, where LocalSearch adds queries, loses its pinned entries. Walking backwards
     * keeps the remaining indices valid after each removal.
     */
    public void removePinned() {
        if (buckets != null && buckets[6] != null) {
            for (int i = buckets[6].size() - 1; i >= 0; i--) {
                if (((HistoryEntry) buckets[6].elementAt(i)).isPinned()) {
                    buckets[6].removeElementAt(i);
                }
            }
        }
    }
}

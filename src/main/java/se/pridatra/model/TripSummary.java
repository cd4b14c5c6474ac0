/*
 * Parses a version, a count, and that many timed, labelled entries into an array; a negative count
 * throws.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.request.DataReader;
import se.pridatra.support.Timestamp;
import se.pridatra.util.Util;

public class TripSummary {

    public int version;
    public Item[] entries;

    public TripSummary() {
    }

    public TripSummary(DataReader reader) throws IOException {
        this.version = reader.readInt();
        int count = reader.readInt();
        if(count < 0) {
            throw new IOException("entry count " + count);
        }
        Vector items = new Vector();

        for(int i = 0; i < count; ++i) {
            TripSummary.Item item = new TripSummary.Item();
            item.code = reader.readInt();
            // Java evaluates arguments left to right, so the long time is read before the int
            // offset, matching the stream order.
            item.time = Util.toLocalTime(reader.readLong(), reader.readInt());
            item.label = reader.readString();
            item.level = reader.readByte();
            items.addElement(item);
        }

        this.entries = new Item[items.size()];
        items.copyInto(this.entries);

    }

    public class Item {
        public int code;
        public Timestamp time;
        public String label;
        /**
         * Not read from the stream, so it stays 0.
         */
        public int index = 0;
        public int level;

        public Item() {
        }
    }
}

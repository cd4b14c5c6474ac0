/*
 * Wraps a value with the time it was recorded and a pinned flag, for use in the recent history
 * lists. Ordering by evaluate compares only the timestamps. Equality ignores the timestamp and
 * compares the values' text case-insensitively, so two entries for the same text count as
 * duplicates.
 */
package se.pridatra.model;

import se.pridatra.support.Timestamp;
import se.pridatra.util.Evaluator;

public class HistoryEntry implements Evaluator {

    private Timestamp item = null;
    private Object value = null;
    private boolean pinned = false;

    public HistoryEntry(Timestamp i, Object o, boolean b) {
        item = i;
        value = o;
        pinned = b;
    }

    public HistoryEntry(Timestamp i, Object o) {
        this(i, o, false);
    }

    public Timestamp getItem() {
        return item;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value.toString();
    }

    /**
     * Returns 1 when o is newer, -1 when o is older, and 0 when the times match or o is not a
     * HistoryEntry. For example, own 1000 ms and other 1500 ms give a diff of 500 and a result of
     * 1. A null timestamp on o is caught and gives 1.
     */
    @Override
    public int evaluate(Object o, int mode) {
        // With no own timestamp, only a null argument ranks equal; anything else gives -1.
        if (item == null) {
            return (o == null) ? 0 : -1;
        }
        try {
            if (!(o instanceof HistoryEntry)) {
                return 0;
            } else {
                long diff = ((HistoryEntry) o).getItem().getMillis() - item.getMillis();
                if (diff > 0) {
                    return 1;
                } else if (diff < 0) {
                    return -1;
                } else {
                    return 0;
                }
            }
        } catch (NullPointerException e) {
            return 1;
        }
    }

    /**
     * Two null values match. Otherwise o's toString is compared with this value's text ignoring
     * case, so "Main St" matches "MAIN ST", and o may be a plain String.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return value != null ? false : true;
        } else if (value == null) {
            return o != null ? false : true;
        }
        return o.toString().equalsIgnoreCase(toString());
    }

    public boolean isPinned() {
        return pinned;
    }
}

/*
 * Creates CalendarTime timestamps for now or for a given epoch millisecond value. next gives the
 * latest time a long can hold.
 */
package se.pridatra.android.client.loader;

import java.util.Calendar;

import se.pridatra.support.RecordStore;
import se.pridatra.support.Timestamp;

public class TimeFactory implements RecordStore {

    @Override
    public Timestamp now() {
        return new CalendarTime(Calendar.getInstance());
    }

    @Override
    public Timestamp next() {
        // Long.MAX_VALUE milliseconds is the largest instant this factory can produce.
        return fromMillis(Long.MAX_VALUE);
    }

    @Override
    public Timestamp fromMillis(long timestamp) {
        return new CalendarTime(timestamp);
    }

    @Override
    public long size() {
        return 0L;
    }

}

/*
 * Adapts a java.util.Calendar to the Timestamp interface. Every getter reads one field of the
 * wrapped calendar, so results follow that calendar's time zone. The long constructor builds a
 * calendar in the default zone, and format renders the same zone as the getters.
 */
package se.pridatra.android.client.loader;

import java.util.Calendar;
import java.util.Date;
import java.text.SimpleDateFormat;

import se.pridatra.support.Timestamp;

public class CalendarTime implements Timestamp {

    private Calendar calendar;

    /**
     * Keeps the given calendar itself, so later changes to it show up in every getter.
     */
    public CalendarTime(Calendar calendar) {
        this.calendar = calendar;
    }

    /**
     * The value is read as epoch milliseconds.
     */
    public CalendarTime(long timestamp) {
        Date date = new Date(timestamp);
        calendar = Calendar.getInstance();
        calendar.setTime(date);
    }

    @Override
    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    @Override
    public int getMonth() {
        // Calendar months count from zero, so January gives 0 and December gives 11.
        return calendar.get(Calendar.MONTH);
    }

    @Override
    public int getDayOfMonth() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public int getWeekday() {
        // Calendar numbers the days from Sunday as 1 to Saturday as 7.
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    @Override
    public int getHour() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    @Override
    public int getHour12() {
        // The 12-hour field runs from 0 to 11, so noon and midnight both give 0 and isPm tells
        // them apart.
        return calendar.get(Calendar.HOUR);
    }

    @Override
    public int getMinute() {
        return calendar.get(Calendar.MINUTE);
    }

    @Override
    public int getSecond() {
        return calendar.get(Calendar.SECOND);
    }

    @Override
    public long getEpochSeconds() {
        // Integer division truncates toward zero. For example, 1999 ms gives 1 and -1500 ms gives
        // -1.
        return getMillis() / 1000;
    }

    @Override
    public long getMillis() {
        return calendar.getTime().getTime();
    }

    @Override
    public boolean isPm() {
        return calendar.get(Calendar.AM_PM) == Calendar.PM;
    }

    @Override
    public String format() {
        // Produces a 12-digit string of year, month, day, 24-hour hour and minute, with no
        // seconds. The formatter takes the calendar's zone so that its digits match getHour.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

}

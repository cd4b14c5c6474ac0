/*
 * Declares read-only access to one moment: its calendar fields, the hour in two forms together
 * with isPm, two epoch values and a compact text form.
 */
package se.pridatra.support;

/**
 * A point in time read field by field in the local time zone. Months are zero-based, weekdays
 * count from Sunday as 1.
 */
public interface Timestamp {
   int getYear();

   int getMonth();

   int getDayOfMonth();

   int getWeekday();

   int getHour();

   int getHour12();

   int getMinute();

   int getSecond();

   long getEpochSeconds();

   long getMillis();

   boolean isPm();

   /**
    * The date and time as yyyyMMddHHmm, for request parameters.
    */
   String format();
}

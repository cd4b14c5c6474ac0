/*
 * Source of Timestamp values, installed as Services.clock, plus a size query.
 */
package se.pridatra.support;

public interface RecordStore {
   Timestamp now();

   Timestamp fromMillis(long index);

   Timestamp next();

   long size();
}

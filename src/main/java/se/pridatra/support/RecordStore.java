package se.pridatra.support;

/**
 * Record store read through a cursor that current, seekTo and next move.
 */
public interface RecordStore {
   Timestamp current();

   Timestamp seekTo(long index);

   Timestamp next();

   long size();
}

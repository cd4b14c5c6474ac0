/*
 * Receives an event as a short code plus an untyped data object.
 */
package se.pridatra.request;

public interface ShortMessageListener {
   void onShortEvent(short code, Object data);
}

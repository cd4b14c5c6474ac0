/*
 * Declares the one call that sends a typed event, with link, id and position, for statistics.
 */
package se.pridatra.core;

import se.pridatra.model.GeoPoint;

/**
 * Reports ad and destination events (type, link, id, position) to the server's statistics.
 */
public interface Reporter {
	public void sendEvent(short type, String url, String id, GeoPoint position);
}

/*
 * Receives positions and typed events from the core and supplies the config reader that
 * PropertyStore parses.
 */
package se.pridatra.core;

import se.pridatra.model.Waypoint;
import se.pridatra.request.DataReader;

public interface CoreListener {

	public void onPosition(Waypoint pos);

	public void onEvent(byte eventId, Object obj);

    public DataReader getConfig();
}

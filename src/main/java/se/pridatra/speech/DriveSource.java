/*
 * Supplies the simulated speed to DriveThread and receives each waypoint it computes.
 */
package se.pridatra.speech;

import se.pridatra.model.Waypoint;

public interface DriveSource {

    void onState(Waypoint wp);

    int getSpeed();
}

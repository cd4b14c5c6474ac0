/*
 * Extends GeoPoint with route bookkeeping; clear resets only the distance, and dispose delegates
 * to clear.
 */
package se.pridatra.speech;

import se.pridatra.model.GeoPoint;

/**
 * A point of a drive route's path. distance is the running path length in metres from the
 * route's first point; instructionIndex is the slot of the main instruction at or ahead of this
 * point.
 */
public class Point extends GeoPoint {

    public float distance = 0.0f;
    public short instructionIndex = 0;

    /**
     * Coordinates are scaled by 1e5, as the route stream carries them.
     */
    public Point(int latMicro, int lonMicro, int instructionIndex) {
        super(latMicro, lonMicro);
        // Narrowed to short, so an index keeps its value only within -32768 to 32767.
        this.instructionIndex = (short) instructionIndex;
    }

    /**
     * Overridden by instructions to drop their texts and names.
     */
    public void clear() {
        this.distance = 0.0f;
    }

    /**
     * Calls clear rather than resetting fields itself, so a subclass that overrides clear is also
     * cleaned up by dispose.
     */
    public void dispose() {
        clear();
    }
}

/*
 * Carries one warning: a type, a speed, a camera distance where -1 means no camera, a sound code
 * and an optional camera position, with text helpers that format these through Util.
 * getCameraDistance does not use camDistance but measures afresh from the last map position to
 * cameraPosition.
 */
package se.pridatra.util;

import se.pridatra.core.AppCore;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Waypoint;
import se.pridatra.support.Services;

public class Warning
{
    public int type;
    public int speed;

    public int camDistance;
    public GeoPoint cameraPosition;

    public byte soundToPlay;

    public Warning(int type, int speed, int camDistance, byte soundToPlay)
    {
        this.type = type;
        this.speed = speed;
        this.camDistance = camDistance;
        this.soundToPlay = soundToPlay;
    }

    public boolean hasCamera()
    {
        return this.camDistance != -1;
    }

    public String getDistanceText()
    {
        return Util.formatDistanceShort((float) this.camDistance);
    }

    public String getSpeedText()
    {
        return Util.formatSpeedRounded(this.speed, false);
    }

    public String getSpeedTextLong()
    {
        return Util.formatSpeedRounded(this.speed, true);
    }

    public int getCameraDistance()
    {
        // Without a camera position the distance is -1.
        if (cameraPosition == null)
            return -1;

        Waypoint
            location = AppCore.getInstance().mapController.getLastPosition();

        // a camera too far off the heading counts as zero distance
        int
            bearing = location.angleDistance(location.positiveBearingTo(cameraPosition));
        // An angle above 100 between the heading and the bearing to the camera returns 0 instead
        // of a measured distance.
        if (bearing > 100)
            return 0;

        float
            distance = location.distanceTo(cameraPosition);
        return (int) Services.mathUtil.roundToInt(distance);
    }

    public String getCameraDistanceText()
    {
        // Without a position the text is N/A rather than a formatted -1.
        if (this.cameraPosition == null)
            return "N/A";
        return Util.formatDistanceShort((float) getCameraDistance());
    }

    @Override
    public String toString()
    {
        return    "warningType:"         + this.type
                + " speed:"              + this.speed
                + " speedCamDistance:"   + this.camDistance
                + " soundToPlay:"        + this.soundToPlay
                + " cameraPosition:"     + this.cameraPosition;
    }
}

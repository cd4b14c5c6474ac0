/*
 * Handles each incoming position. It compares a reported GPS state with the stored setting, nudges
 * the position along its heading and passes it to the map controller. One shared instance keeps a
 * countdown across calls, so a prompt goes to BaseActivity's handler only after several differing
 * updates in a row. The Playback methods send warnings to the platform callbacks, and pause clears
 * the dismissed warning position.
 */
package se.pridatra.android.client.loader;

import android.location.Location;
import android.os.Message;

import se.pridatra.core.AppCore;
import se.pridatra.core.Settings;
import se.pridatra.model.Waypoint;
import se.pridatra.support.Playback;
import se.pridatra.support.Services;
import se.pridatra.util.Warning;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.util.NotificationManager;

public class GpsTracker implements Playback {

    private static GpsTracker instance = new GpsTracker();

    public static Location lastLocation = null;

    /**
     * Starts at 0, so the first differing update prompts at once. After that, five differing
     * updates in a row are needed: 5 counts down through 4, 3, 2, 1 to 0, then the prompt fires
     * and the count returns to 5. Any matching update also sets it back to 5.
     */
    private int countdown = 0;

    private GpsTracker() {
    }

    public static GpsTracker getInstance() {
        return instance;
    }

    public void onPosition(Waypoint wp) {
        try {
            Settings preferences = Settings.getInstance();
            // The GPS state read here comes from the network client's isRoaming.
            boolean isGpsEnabled = Services.network.isRoaming();
            // notify only after the state has differed for several updates
            if (isGpsEnabled != preferences.gpsEnabled)
                countdown--;
            else
                countdown = 5;
            if (countdown <= 0) {
                countdown = 5;
                // Message 4 carries the reported state boxed as a Boolean.
                Message gpsPrompt = new Message();
                gpsPrompt.what = 4;
                gpsPrompt.obj = isGpsEnabled;
                BaseActivity.handler.sendMessage(gpsPrompt);
            }
        } catch (RuntimeException e) {
            Services.logger.info(e.getMessage());
        }
        smoothPosition(wp);
        AppCore.getInstance().mapController.updatePosition(wp, null, null, false, -1);
    }

    protected void smoothPosition(Waypoint wp) {
        // The offset is speed × 8 / 3000000. For example, speed 30 gives 0.00008, which at heading
        // 0 adds nothing to latitude and adds 0.00008 divided by the latitude's cosine to
        // longitude.
        float friction = 8.0f;
        float dt = 3000000f;
        float normalizer = wp.speed * friction / dt;
        float latitudeCos = Services.mathUtil.cosLatitude(wp.latitude);
        float latitudeOffset = Services.mathUtil.sinDegrees(wp.heading) * normalizer;
        // Dividing by the cosine of the latitude gives infinity or NaN at latitude 90 or -90.
        float longitudeOffset = Services.mathUtil.cosDegrees(wp.heading) * normalizer / latitudeCos;
        wp.latitude += latitudeOffset;
        wp.longitude += longitudeOffset;
    }

    @Override
    public void load(Warning warning) {
        // Warnings that report a camera go to onCameraWarning, and all others go to onDataChanged.
        if (warning.hasCamera())
            AppCore.getInstance().platformCallbacks.onCameraWarning(warning);
        else
            AppCore.getInstance().platformCallbacks.onDataChanged(warning);
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void pause() {
        // Assumes the platform callbacks object is a NotificationManager, and the cast fails
        // otherwise.
        NotificationManager manager = (NotificationManager) AppCore.getInstance().platformCallbacks;
        manager.clearDismissedWarningPosition();
    }

}

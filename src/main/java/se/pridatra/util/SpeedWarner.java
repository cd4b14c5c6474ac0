/*
 * Decides on each update which warning applies: a camera warning from the loaded cameras or from a
 * given fallback route, or else a speed-limit warning taken from the debounced state that
 * computeState keeps. When no cameras are loaded, when the range is not positive, when a camera is
 * near or when the data has expired, it sends a local search for fresh cameras, paced by a retry
 * policy; results come back through onEvent and onByteEvent. The limit state is static and shared
 * by all instances, and suppressWarnings silences the limit warning until the limit changes, the
 * state returns to within the limit, or uiStyle is 0.
 */
package se.pridatra.util;

import se.pridatra.core.AppCore;
import se.pridatra.core.Settings;
import se.pridatra.model.LocalSearch;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Route2;
import se.pridatra.model.SearchQuery;
import se.pridatra.model.Waypoint;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.request.RetryPolicy;
import se.pridatra.support.Services;

public class SpeedWarner implements MessageListener
{
    /**
     * Cameras from the last search result; cleared when camera warnings are switched off.
     */
    public Route2   camera         = null;
    public boolean  speedCamActive = false;
    /**
     * Distance text of the current type 2 warning, or null; a change from null to a value sends
     * command 50 once.
     */
    public String   warningText    = null;

    /**
     * Paces the speed camera requests.
     */
    private RetryPolicy alertGate = new RetryPolicy();
    /**
     * The warning computed last, including those that are not returned.
     */
    private Warning     warning   = null;
    /**
     * The camera warning last passed to onCameraWarning, kept so that onStart is called once
     * warnings end.
     */
    private Warning     activeWarning = null;


    /**
     * Only a type 1 warning is returned, while camera warnings go to the platform callbacks and
     * warningText. computeState runs first on every call, so its debounce timer advances even when
     * a camera warning wins.
     */
    public Warning computeWarning(Waypoint location, int speedLimit, Route2 templateCamera)
    {
        int
            state    = computeState(location, speedLimit),
            distance;

        boolean
            nearby   = false,
            camera_active = false;

        Warning
            displayWarning = null;

        if (Settings.getInstance().isSpeedCameraWarning())
        {
            // the camera display is only used in mode 3
            int mode = AppCore.getInstance().mapController.getPositionOrigin();
            boolean
                fullscreen = (mode == 3);

            if (location != null && location.isInBounds())
            {
                // "alert" requests fresh cameras, camera_active controls the camera display
                boolean alert = false;
                if (this.camera != null)
                {
                    // A range of zero or less counts as unknown and requests fresh cameras.
                    distance = this.camera.rangeTo((GeoPoint) location);

                    if (distance > 0)
                    {
                        // Example: at 300 the camera is nearby and a request is considered; the
                        // camera display needs a range above 100, so at 80 it is off.
                        nearby = distance < 500;

                        if (this.camera.active)
                        {
                            camera_active = distance > 100;
                            displayWarning = this.camera.findTarget(location);
                        }
                        else
                        {
                            displayWarning = null;
                        }
                        alert = nearby;
                    }
                    else
                    {
                        alert = true;
                    }

                    // expired cameras
                    if (this.camera.expiry != 0 && System.currentTimeMillis() > this.camera.expiry)
                        alert = true;
                }
                else
                {
                    // no cameras loaded
                    alert = true;
                }

                // request cameras only while the network is available
                if (alert && AppCore.getInstance().networkHandler.hasValidKey())
                    sendAlert(location);

                // Outside mode 3 the display flag is cleared, but the camera's displayWarning is
                // kept.
                if (!fullscreen)
                    camera_active = false;
            }
        }
        else
        {
            // speed camera warnings are switched off
            this.camera = null;
        }

        // Published for other code to read on each update.
        this.speedCamActive = camera_active;

        // without an active camera display, fall back on the given cameras
        if (!this.speedCamActive && displayWarning == null && templateCamera != null)
            displayWarning = templateCamera.findTarget(location);

        // otherwise warn about the speed limit
        if (displayWarning == null)
        {
            // state is the speed limit when the speed is over the margin, otherwise 0, so the
            // warning's speed field carries the limit.
            if (state > 0)
            {
                // (byte)-1 widens back to -1 as the no-sound value; camDistance -1 makes hasCamera
                // false for this warning.
                int sound = (byte) -1;

                // a sound is played only for uiStyle 2
                int style = Settings.getInstance().uiStyle;
                if (style == 2)
                    sound = (byte) 47;

                displayWarning = new Warning(1, state, -1, (byte)sound);
            }
        }

        // only type 1 warnings are returned
        Warning
            limitWarning = null;

        if (displayWarning != null)
        {
            if (displayWarning.type == 1)
                limitWarning = displayWarning;
        }

        // type 2 warnings carry a distance text
        if (displayWarning != null && displayWarning.type == 2)
        {
            // The command is sent only when a type 2 warning starts, not on every update.
            if (this.warningText == null)
                AppCore.getInstance().dataStore.sendCommand((byte) 50, (byte) 0);

            this.warningText = displayWarning.getDistanceText();
        }
        else
        {
            this.warningText = null;
        }

        this.warning = displayWarning;

        // debug
        if (this.warning != null)
            Services.logger.log("speedWarning: " + this.warning);

        // show a camera warning, or hide the previously shown one once no warning is left
        if (warning != null && warning.hasCamera() && warning.type != 1)
        {
            // Remembered so that a later update with no warning calls onStart.
            activeWarning = warning;
            AppCore.getInstance().platformCallbacks.onCameraWarning(warning);
        }
        else if (warning == null && activeWarning != null)
        {
            activeWarning = null;
            AppCore.getInstance().platformCallbacks.onStart();
        }

        return limitWarning;
    }

    /**
     * Shared debounce state: state is the accepted value, currentState the latest raw value,
     * stateSince the time that raw value began, and lastLimit the limit seen on the previous call.
     */
    private static int
        state         = 0,
        lastLimit     = 0,
        currentState  = 0;
    private static boolean
        suppressed    = false;
    private static long
        stateSince    = 0;

    public static int computeState(Waypoint location, int speedLimit)
    {
        // 0 = no limit, 1 = within the limit, 2 = above the limit plus margin;
        // a new state is taken over after 2.5 seconds or when the limit changes
        long
            now = System.currentTimeMillis();
        int
            newState = 0;

        if (speedLimit != 0 && location.isValid())
        {
            int settingsTheme = Settings.getInstance().uiTheme;
            // Example: limit 50, theme 2, metric units give margin 50 + 10 = 60, so a speed of 61
            // is state 2; a limit of -1 gives margin -1.
            float margin = speedLimit == -1 ? -1.0f : speedLimit + thresholdFor(settingsTheme);
            if (location.speed > margin)
                newState = 2;
            else
                newState = 1;
        }

        // A change in the raw state restarts the 2.5 s timer.
        if (newState != currentState)
        {
            stateSince = now;
            currentState = newState;
        }

        if (currentState != state)
        {
            boolean
                counted = (now - stateSince) > 2500L,
                changed = lastLimit != speedLimit;

            // Example: the raw state turns 2 at t=0; calls up to 2500 ms keep the old state unless
            // the limit changed, and the first call after 2500 ms accepts 2.
            if (counted || changed)
                state = currentState;

            if (state == 1)
                suppressed = false;
        }

        // reset per-limit
        if (lastLimit != speedLimit)
        {
            suppressed = false;
            lastLimit = speedLimit;
        }

        // uiStyle 0 never stays suppressed
        if (suppressed && Settings.getInstance().uiStyle == 0)
            suppressed = false;

        // Returns the limit only in state 2, when not suppressed and uiStyle is not 0; otherwise
        // 0.
        if (state == 2 && Settings.getInstance().uiStyle != 0 && !suppressed)
            return speedLimit;
        return 0;
    }

    public static void suppressWarnings()
    {
        suppressed = true;
    }

    /**
     * Levels 0 to 6 give multiples of the step, such as level 3 giving 15 metric or 14.4 imperial;
     * any other level throws.
     */
    private static float thresholdFor(int level)
    {
        // margin step per level
        float
            speledMargin = Settings.getInstance().isImperialUnits() ? 4.8f : 5.0f;

        switch(level)
        {
            case 0:  return  0.0f;
            case 1:  return  speledMargin;
            case 2:  return  speledMargin * 2;
            case 3:  return  speledMargin * 3;
            case 4:  return  speledMargin * 4;
            case 5:  return  speledMargin * 5;
            case 6:  return  speledMargin * 6;

            default: throw new IllegalArgumentException(Integer.toString(level));
        }
    }

    public static boolean isSuppressed()
    {
        return suppressed;
    }

    @Override
    public void onByteEvent(Request request, int instance, byte _event, Object object)
    {
        // Event 51 resets the gate time and turns the setting off; any other byte event marks an
        // attempt on the gate.
        if (_event == 51)
        {
            // event 51 switches speed camera warnings off
            this.alertGate.resetTime();
            Settings.getInstance().setSpeedCameraWarning(false);
        }
        else
        {
            this.alertGate.markAttempt();
        }
    }

    @Override
    public void onEvent(Request request, int instance, Object object)
    {
        // A search result resets the gate and replaces the cameras; the object must be a Route2,
        // or the cast throws.
        this.alertGate.reset();
        this.camera = (Route2) object;
    }

    private void sendAlert(Waypoint location)
    {
        // The gate decides whether this call sends a search, so calling on every update does not
        // send a request each time.
        if (!this.alertGate.shouldRetry())
            return;

        SearchQuery
            query = new SearchQuery();

        query.flags = 1000;
        query.sortOrder = 3;
        query.bounds = location;

        // The warner passes itself as listener, and the query is bounded by the current location.
        LocalSearch
            laddie = new LocalSearch(this, null, true);
        laddie.loadDestination(query, Services.imageFactory.current());
    }
}

/*
 * Runs one tile-loading request at a time for a list of points and keeps at most one more waiting,
 * and a newer call replaces the waiting one. Requests go straight out when there is no cache or
 * the route finder is available, and otherwise go through a cached loader. Results from onEvent
 * are forwarded to the given listener; a null object means completion and starts the waiting
 * request, while each received tile is removed from the current list. Failure byte events schedule
 * a retry of the points still left on the timer.
 */
package se.pridatra.util;

import java.util.Vector;

import se.pridatra.core.AppCore;
import se.pridatra.core.Settings;
import se.pridatra.model.CachedMapLoader;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.MapCache;
import se.pridatra.model.MapTile;
import se.pridatra.model.ScaledTile;
import se.pridatra.model.Waypoint;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Refreshable;
import se.pridatra.request.Request;
import se.pridatra.request.ShortMessageListener;
import se.pridatra.support.Services;

public class WarningPlayer implements MessageListener, ShortMessageListener
{
    /**
     * Arguments for one load; points is a shared Vector from which received tiles are removed, so
     * a retry asks only for what is left.
     */
    class PlayRequest
    {
        public Vector points;
        public int startIndex;
        public int endIndex;
        String name;
        float thresh;
        GeoPoint origin;

        public PlayRequest(Vector points, int startIndex, int endIndex, String name, float thresh, GeoPoint origin)
        {
            this.points     = points;
            this.startIndex = startIndex;
            this.endIndex   = endIndex;
            this.name       = name;
            this.thresh     = thresh;
            this.origin     = origin;
        }
    }

    /**
     * current is the request that is loading or waiting to retry; pending is the next request,
     * started when current completes.
     */
    private PlayRequest current, pending;
    private MessageListener listener = null;

    private MapCache source          = null;
    private TimerThread timer        = new TimerThread();
    /**
     * The running request; while it is null, startPlayback starts a request at once.
     */
    private Refreshable player       = null;
    /**
     * Set while a timer retry is scheduled, so further byte events do not schedule another.
     */
    private boolean retryPending     = false;
    /**
     * Set by stop so that the cancellation's byte event -13 is ignored once.
     */
    private boolean stopping         = false;


    public WarningPlayer(MapCache source, MessageListener listener)
    {
        this.source = source;
        this.listener = listener;
    }

    /**
     * Clearing current makes later byte events and timer retries do nothing.
     */
    public void setActive(boolean active)
    {
        if (!active)
        {
            current = null;
        }
    }

    /**
     * Acts only while a request is running: it cancels it and drops both the current and the
     * waiting request.
     */
    public synchronized void stop()
    {
        if (player != null)
        {
            player.cancel();
            player = null;
            current = pending = null;
            stopping = true;
        }
    }

    public synchronized void play(Vector points, int startIndex, int endIndex, String name, float thresh, GeoPoint origin)
    {
        startPlayback(new PlayRequest(points, startIndex, endIndex, name, thresh, origin));
    }

    private synchronized void startPlayback(PlayRequest request)
    {
        if (request == null)
            return;

        try
        {
            // check busy (queued)
            if (player == null)
            {
                // This request supersedes the waiting one, so pending is cleared.
                this.current = request;
                this.pending = null;

                Waypoint
                    waypoint = AppCore.getInstance().mapController.getLastPosition();

                Settings
                    settings = AppCore.getInstance().locationSettings;

                try
                {
                    // request directly when there is no cache or the offline maps serve the tiles
                    if (this.source == null || Services.routeFinder != null && Services.routeFinder.isAvailable())
                    {
                        this.player = Request.tilesRequest(
                                request.origin,
                                request.thresh,
                                request.startIndex,
                                request.endIndex,
                                Services.imageFactory.getFlag(),
                                request.points,
                                null,
                                settings.showCoordinates,
                                waypoint.speed,
                                request.name,
                                this
                        );
                    }
                    else
                    {
                        this.player = new CachedMapLoader(this.source, settings.mapZoom);
                        ((CachedMapLoader) player).load(
                            request.origin,
                            request.thresh,
                            request.startIndex,
                            request.endIndex,
                            Services.imageFactory.getFlag(),
                            request.points,
                            settings.showCoordinates,
                            waypoint.speed,
                            request.name,
                            this
                        );
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
            {
                // queue the latest playback, replacing an older pending one
                if (request != null)
                    this.pending = request;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onEvent(Request request, int instance, Object object)
    {
        if (this.listener != null)
            this.listener.onEvent(request, instance, object);

        // A null object marks completion, and the waiting request starts at once.
        if (object == null)
        {
            // completed request
            this.player = null;
            this.current = null;
            if (this.pending != null)
                startPlayback(this.pending);
        }
        else if (object instanceof ScaledTile)
        {
            MapTile
                tile = ((ScaledTile) object).getTile();

            // the received tile no longer needs loading
            if  (this.current != null && this.current.points != null)
                this.current.points.removeElement(tile);
        }
    }

    @Override
    public synchronized void onByteEvent(Request request, int instance, byte event, Object object)
    {
        // Any byte event first clears player, so a later play starts a new request instead of
        // queueing.
        int delay = 7000;

        this.player = null;
        if (this.retryPending || this.current == null)
            return;

        // The -13 that follows stop is swallowed once and clears the flag.
        if (this.stopping && event == -13)
        {
            this.stopping = false;
            return;
        }

        // Event -10 ends without a retry or a notification.
        if (event == -10)
            return;

        // Event 0 retries after 500 ms without notifying the app; other events notify it and wait
        // 7000 ms.
        if (event == 0)
            delay = 500;
        else
            AppCore.getInstance().notifyListener(event, object);

        // queue retry if we have points left
        if (this.current.points != null && this.current.points.size() > 0)
        {
            this.retryPending = true;
            // Id 0 is ignored by onShortEvent, and retryPending keeps to one scheduled retry at a
            // time.
            this.timer.schedule(delay, (short) 0, this);
        }
    }

    @Override
    public void onShortEvent(short id, Object object)
    {
        this.retryPending = false;
        // Restarts current, or does nothing if setActive(false) or stop cleared it; if another
        // request began meanwhile, current is queued as pending.
        startPlayback(this.current);
    }
}

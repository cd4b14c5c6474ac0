/*
 * Receives location fixes from the Android LocationManager, converts them into Waypoint objects
 * and hands them to GpsTracker or to the map controller. onLocationChanged only puts each Location
 * on a bounded queue. A separate low-priority thread running GpsRunnable takes the fixes from the
 * queue and does the conversion. startLocationService registers with every provider the manager
 * lists, sends the newest last-known fix at once, and starts that thread.
 * scheduleStopLocationService stops updates and the thread after a delay, and a later start
 * cancels that stop. Both paths hold this object's monitor around locationUpdatesStarted.
 */
package se.pridatra.android.client.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.loader.GpsTracker;
import se.pridatra.core.AppCore;
import se.pridatra.model.Waypoint;

public class LocationHandler implements LocationListener
{
    /**
     * Created lazily by scheduleStopLocationService, so it binds to the looper of the first thread
     * that schedules a stop. startLocationService sets it back to null.
     */
    private Handler handler;
    /**
     * Takes the same monitor as startLocationService, so a delayed stop cannot interleave with a
     * start while locationUpdatesStarted is checked and changed. The worker thread is stopped
     * outside the lock either way.
     */
    private Runnable delayedStopTask = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (LocationHandler.this)
            {
                if (locationUpdatesStarted)
                {
                    removeLocationUpdates();
                    locationUpdatesStarted = false;
                }
            }
            stopGpsThread();
        }
    };
    private LocationManager locationManager;
    private LocationListener listener;
    /**
     * Guarded by this object's monitor. It makes startLocationService register listeners once
     * until the delayed stop clears it.
     */
    private boolean locationUpdatesStarted = false;
    /**
     * checkProviders only ever sets these two flags to true. They stay set across a stop and
     * restart.
     */
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    private GpsRunnable gpsTask = null;
    private Thread gpsThread = null;
    /**
     * Capacity 20 bounds the backlog between the callback side and the worker thread. When it
     * stays full, onLocationChanged discards the backlog.
     */
    private ArrayBlockingQueue<Location> locationQueue = new ArrayBlockingQueue<Location>(20);

    public LocationHandler(LocationManager manager)
    {
        locationManager = manager;
    }

    public void startGpsThread()
    {
        // The same GpsRunnable is reused for every new thread, so its running flag is shared by
        // all of them.
        if (gpsTask == null)
        {
            gpsTask = new GpsRunnable();
        }
        if (gpsThread == null)
        {
            gpsThread = new Thread(gpsTask);
            // The flag is raised before the thread starts, so the loop condition is already true
            // when run() begins.
            gpsTask.start();
            // Gives the worker priority 2, just above the minimum.
            gpsThread.setPriority(Thread.MIN_PRIORITY + 1);
            gpsThread.start();
        }
    }

    public void stopGpsThread()
    {
        if (gpsThread != null)
        {
            // Clearing the flag ends the loop. The interrupt wakes a thread blocked in poll, so it
            // exits at once rather than after up to 1.2 s.
            gpsTask.stop();
            gpsThread.interrupt();
            gpsThread = null;
        }
    }

    public boolean isGpsThreadRunning()
    {
        // Reads the field once, so a concurrent stopGpsThread cannot null it between the check and
        // isAlive().
        Thread thread = gpsThread;
        return thread != null && thread.isAlive();
    }

    private class GpsRunnable implements Runnable
    {
        /**
         * Volatile because start/stop run on other threads than the loop that reads it.
         */
        private volatile boolean running = false;

        public void stop()
        {
            running = false;
        }

        public void start()
        {
            running = true;
        }

        public void run()
        {
            while (running)
            {
                try
                {
	                // Waits at most 1.2 s for a fix. A null result is treated as a timeout and
	                // sent on as a waypoint with status 1.
	                Location location = locationQueue.poll(1200, TimeUnit.MILLISECONDS);
	                // Set on every pass, so lastLocation becomes null after a timeout.
	                GpsTracker.lastLocation = location;
	                Waypoint wp = new Waypoint();
	                if (location != null)
	                {
	                    wp.latitude = (float) location.getLatitude();
	                    wp.longitude = (float) location.getLongitude();
	                    if (location.hasAccuracy())
	                    {
	                        wp.age = (int) location.getAccuracy();
	                        wp.errorCode = (int) location.getAccuracy();
	                    }
	                    if (location.hasAltitude())
	                    {
	                        wp.fixType = (int) location.getAltitude();
	                    }
	                    // Network-provider fixes go only to the map controller as a cell position
	                    // and skip the rest of the loop, so GpsTracker never sees them.
	                    if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider()))
	                    {
	                        wp.status = 0;
	                        AppCore.getInstance().mapController.setCellPosition(wp);
	                        continue;
	                    }
	                    if (location.hasSpeed())
	                    {
	                        // Converts metres per second to km/h, for example 10 m/s gives 36.
	                        wp.speed = location.getSpeed() * 3.6f;
	                    }
	                    if (shouldUseBearing(location, wp.speed))
	                    {
	                        // Example: bearing 45 gives 45, and bearing 180 gives -90, because
	                        // Java's % keeps the sign of the left operand.
	                        wp.heading = (90 - (int) location.getBearing()) % 360;
	                    }
	                    wp.satellites = (int) (location.getTime() / 1000);
	                    wp.status = 0;
	                }
	                else
	                {
	                    // Status 1 marks a pass where no fix arrived within the poll timeout.
	                    wp.status = 1;
	                }
	                // Positions and timeouts are passed on only while no simulated drive (the
	                // lookahead) runs.
	                if (!AppCore.getInstance().mapController.isLookaheadActive())
	                {
	                    GpsTracker.getInstance().onPosition(wp);
	                }
                }
                catch (Exception e)
                {
                    // After stop(), the interrupt makes poll throw. Checking the flag keeps that
                    // intended shutdown out of the error log.
                    if (running)
                    {
                        Log.e("LocationHandler", "GPS update thread failed and was not intentionally stopped", e);
                    }
                }
            }
        }

        public boolean shouldUseBearing(Location location, float speed)
        {
            // When Application.isQnx is set, bearings at speeds below 4 km/h are dropped and the
            // waypoint keeps its default heading.
            if (Application.isQnx && speed < 4.0f)
            {
                return false;
            }
            return location.hasBearing();
        }
    }

    /**
     * Runs on the main looper when registered through requestUpdates. It may block the caller for
     * up to 1.2 s while the queue is full.
     */
    public void onLocationChanged(Location location)
    {
        boolean added = false;
        try
        {
            added = locationQueue.offer(location, 1200, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            Log.e("LocationHandler", "Failed to deliver location to gps thread", e);
        }
        if (!added)
        {
            // A queue that stayed full means the worker is not draining it. The old fixes are
            // dropped so the newest one gets through.
            locationQueue.clear();
            if (!isGpsThreadRunning())
            {
                try
                {
                    // Restarts the worker if it died, then queues the fix without waiting. A full
                    // queue would drop it here.
                    startGpsThread();
                    locationQueue.offer(location);
                }
                catch (Exception e)
                {
                    // If the worker cannot be started, this fix is converted inline and delivered
                    // directly to GpsTracker on the calling thread.
                    Log.e("LocationHandler", "Failed to start GPS thread when receving a new location", e);
                    Waypoint wp = new Waypoint();
                    wp.latitude = (float) location.getLatitude();
                    wp.longitude = (float) location.getLongitude();
                    wp.heading = 90 - (int) location.getBearing();
                    wp.speed = location.getSpeed() * 3.6f;
                    wp.age = (int) location.getAccuracy();
                    wp.status = 0;
                    GpsTracker.getInstance().onPosition(wp);
                }

            }
            else
            {
                locationQueue.offer(location);
            }
        }
    }

    public void onProviderDisabled(String provider)
    {
    }

    public void onProviderEnabled(String provider)
    {
    }

    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    /**
     * Each call removes any pending stop before posting, so repeated calls push the stop out to 4
     * s after the latest call. Must be called on a thread with a Looper.
     */
    public void scheduleStopLocationService()
    {
        if (handler == null)
        {
            handler = new Handler();
        }
        handler.removeCallbacks(delayedStopTask);
        handler.postDelayed(delayedStopTask, 4000);
    }
    
    public void startLocationService()
    {
        try
        {
            // Probes whether AppCore is available. If it throws a RuntimeException the service is
            // not started.
            AppCore.getInstance();
        }
        catch (RuntimeException e)
        {
            return;
        }

        if (AppCore.getInstance().mapController == null)
        {
            return;
        }

        // Cancels any pending delayed stop, so a stop scheduled just before this start does not
        // tear the new session down.
        if (handler != null)
        {
            handler.removeCallbacks(delayedStopTask);
            handler = null;
        }

        synchronized (this)
        {
            if (!locationUpdatesStarted)
            {
                checkProviders();

                if (listener == null)
                {
                    listener = getListener();
                }

                requestUpdates(gpsEnabled, networkEnabled, listener);
                locationUpdatesStarted = true;
                Location lastLocation = null;
                // The locationManager null checks keep subclasses constructed with no manager away
                // from getLastKnownLocation.
                if (gpsEnabled && locationManager != null)
                {
                    try
                    {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    catch (SecurityException sex)
                    {
                        Log.i("LocationHandler", "startLocationService: User haven't granted permissions for GPS", sex);
                    }
                }
                Location lastNetworkLocation = null;
                if (networkEnabled && locationManager != null)
                {
                    try
                    {
                        lastNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                    catch (SecurityException sex)
                    {
                        Log.i("LocationHandler", "startLocationService: User haven't granted permissions for network location provider", sex);
                    }
                    // When both providers have a last fix, the one with the later getTime() wins.
                    // Otherwise whichever is non-null is used.
                    if (lastLocation != null && lastNetworkLocation != null)
                    {
                        if (lastNetworkLocation.getTime() > lastLocation.getTime())
                        {
                            lastLocation = lastNetworkLocation;
                        }
                    }
                    else if (lastLocation == null)
                    {
                        lastLocation = lastNetworkLocation;
                    }
                }
                if (lastLocation != null)
                {
                    // Passes the fix's own time to the waypoint, so GpsTracker can tell this is an
                    // old cached position.
                    Waypoint wp = new Waypoint(lastLocation.getTime());

                    wp.latitude = (float) (lastLocation.getLatitude());
                    wp.longitude = (float) (lastLocation.getLongitude());
                    wp.heading = 90 - (int) (lastLocation.getBearing());
                    wp.speed = lastLocation.getSpeed() * 3.6f;
                    wp.age = (int) lastLocation.getAccuracy();
                    wp.status = 0;

                    GpsTracker.getInstance().onPosition(wp);
                }
            }

            // Called on every start, even when updates were already running. startGpsThread does
            // nothing while a thread object exists.
            startGpsThread();
        }
    }

    /**
     * Registers with minTime 0 and minDistance 0, so every fix is delivered, on the main looper. A
     * missing permission is logged and that provider is skipped.
     */
    void requestUpdates(boolean gps, boolean network, LocationListener locationListener)
    {
        if (gpsEnabled)
        {
            try
            {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
            }
            catch (SecurityException sex)
            {
                Log.i("LocationHandler", "requestLocationUpdates: User haven't granted permissions for GPS", sex);
            }
        }

        if (networkEnabled)
        {
            try
            {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
            }
            catch (SecurityException sex)
            {
                Log.i("LocationHandler", "requestLocationUpdates: User haven't granted permissions for network location provider", sex);
            }
        }
    }

    void removeLocationUpdates()
    {
        locationManager.removeUpdates(listener);
    }

    /**
     * Uses the list of all providers, enabled or not, and only ever sets the flags, never clears
     * them.
     */
    public void checkProviders()
    {
        List<String> providers = getAllProviders();
        if (providers.contains(LocationManager.GPS_PROVIDER))
        {
            gpsEnabled = true;
        }

        if (providers.contains(LocationManager.NETWORK_PROVIDER))
        {
            networkEnabled = true;
        }
    }

    public boolean isGpsProviderEnabled()
    {
        List<String> provs = getEnabledProviders();
        return provs.contains(LocationManager.GPS_PROVIDER);
    }

    List<String> getEnabledProviders()
    {
        return locationManager.getProviders(true);
    }

    /**
     * getProviders(false) returns every known provider, regardless of whether the user has enabled
     * it.
     */
    List<String> getAllProviders()
    {
        return locationManager.getProviders(false);
    }

    /**
     * Returns this object. startLocationService caches the result in listener, and
     * removeLocationUpdates uses it.
     */
    public LocationListener getListener()
    {
        return this;
    }
}

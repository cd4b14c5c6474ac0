/*
 * LocationHandler variant that takes its fixes from a LocationRecordPlayer instead of a
 * LocationManager. It overrides provider listing, registration and removal, so the inherited
 * start, queueing and conversion logic runs on recorded positions.
 */
package se.pridatra.android.client.location;

import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;

public class ReplayLocationHandler extends LocationHandler
{
    /**
     * Static, so the no-argument constructor replays the path most recently passed in, until
     * clearReplayFile resets it.
     */
    private static String replayFile;
    
    private LocationRecordPlayer player;

    public static void clearReplayFile()
    {
        replayFile = null;
    }
    
    public ReplayLocationHandler(String path)
    {
        // No manager is passed. Every call that would use one is overridden here or guarded by a
        // null check in the parent.
        super(null);
        replayFile = path;
        player = new LocationRecordPlayer(replayFile);
    }
    
    public ReplayLocationHandler()
    {
        super(null);
        player = new LocationRecordPlayer(replayFile);
    }
    
    @Override
    public void removeLocationUpdates()
    {
        player.stop();
    }
    
    @Override
    void requestUpdates(boolean gps, boolean network, LocationListener locationListener)
    {
        if (gps)
        {
            player.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
        }
        if (network)
        {
            player.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
        }
        player.start();
    }
    
    @Override
    List<String> getAllProviders()
    {
        return player.getProviders(false);
    }

    @Override
    List<String> getEnabledProviders()
    {
        return player.getProviders(true);
    }
}

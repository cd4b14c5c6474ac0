/*
 * Replays a recorded location log as if it came from a LocationManager, offering the same
 * getProviders and requestLocationUpdates calls. start() launches a reader thread that parses the
 * file into a queue of at most about 20 entries, and a player thread that delivers each entry at
 * its recorded offset from start(). Entries go to the listener registered for their provider.
 * stop() ends both threads and empties the queue. Each thread keeps running only while its own
 * Thread object is still the one stored in the matching field.
 */
package se.pridatra.android.client.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import se.pridatra.support.Services;

public class LocationRecordPlayer
{
    private LocationListener networkListener;
    private LocationListener gpsListener;
    private String filePath;
    private List<String> providers = new ArrayList<String>();
    /**
     * Volatile, and used as identity tokens: a thread that is no longer the stored one exits its
     * loop, so a stop followed by start cannot leave two readers or players active.
     */
    private volatile Thread readerThread;
    private volatile Thread playerThread;
    /**
     * Concurrent because the reader thread adds and the player thread peeks and polls.
     */
    private ConcurrentLinkedQueue<TimestampedLocation> locationQueue = new ConcurrentLinkedQueue<TimestampedLocation>();
    /**
     * Playback offsets are measured from the last start().
     */
    private long startTime;
    /**
     * -1 means no entry has been read yet. The first recorded timestamp becomes the zero point for
     * all playback offsets.
     */
    private long firstTimestamp = -1;
    private boolean stopped = true;
    
    /**
     * timestamp holds the recording's own time column, used only to pace playback. setTime carries
     * the fix time that listeners see.
     */
    private class TimestampedLocation extends Location
    {
        long timestamp;

        public TimestampedLocation(String provider)
        {
            super(provider);
        }

        @Override
        public String toString()
        {
            return timestamp+":"+super.toString();
        }
    }
    
    public LocationRecordPlayer(String path)
    {
        providers.add(LocationManager.GPS_PROVIDER);
        providers.add(LocationManager.NETWORK_PROVIDER);
        this.filePath = path;
        startTime = System.currentTimeMillis();
    }
    
    /**
     * Always returns both providers, whatever enabledOnly is. Callers get the internal list
     * itself.
     */
    public List<String> getProviders(boolean enabledOnly)
    {
        return providers;
    }

    /**
     * Only the listener is kept, one per provider. The timing and looper arguments are ignored,
     * and unknown providers are ignored.
     */
    public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener, Looper looper)
    {
        if (LocationManager.GPS_PROVIDER.equals(provider))
        {
            gpsListener = listener;
        }
        else if (LocationManager.NETWORK_PROVIDER.equals(provider))
        {
            networkListener = listener;
        }
    }

    private class RecordReader implements Runnable
    {
        private File file;

        public RecordReader(String path)
        {
            file = new File(path);
            Services.logger.log(this+": File for replay "+path);
        }

        @Override
        public void run()
        {
            if (file.canRead())
            {
                BufferedReader reader = null;
                String line = null;
                try
                {
                    reader = new BufferedReader(new FileReader(file));
                    while (!stopped && readerThread == Thread.currentThread())
                    {
                        // Reads until the queue holds 20 entries, the file ends, or this thread is
                        // replaced. Lines of other event types are skipped.
                        while (locationQueue.size() < 20 && readerThread == Thread.currentThread() && (line = reader.readLine()) != null)
                        {
                            // Fields are semicolon-separated: record time, event type, fix time,
                            // provider, latitude, longitude, then boolean-and-value pairs for
                            // accuracy, altitude, bearing and speed.
                            String[] parts = line.split(";");
                            if (parts.length > 3 && "LocationChange".equals(parts[1]))
                            {
                                TimestampedLocation tsl = new TimestampedLocation(parts[3]);
                                tsl.timestamp = Long.parseLong(parts[0]);
                                if (firstTimestamp == -1)
                                {
                                    firstTimestamp = tsl.timestamp;
                                }
                                tsl.setTime(Long.parseLong(parts[2]));
                                
                                if (parts.length > 5)
                                {
                                    tsl.setLatitude(Double.parseDouble(parts[4]));
                                    tsl.setLongitude(Double.parseDouble(parts[5]));
                                }
                                // Each optional value is applied only when its preceding flag
                                // parses as true. Short lines just leave the rest unset.
                                if (parts.length > 7 && Boolean.parseBoolean(parts[6]))
                                {
                                    tsl.setAccuracy(Float.parseFloat(parts[7]));
                                }
                                if (parts.length > 9 && Boolean.parseBoolean(parts[8]))
                                {
                                    tsl.setAltitude(Double.parseDouble(parts[9]));
                                }
                                if (parts.length > 11 && Boolean.parseBoolean(parts[10]))
                                {
                                    tsl.setBearing(Float.parseFloat(parts[11]));
                                }
                                if (parts.length > 13 && Boolean.parseBoolean(parts[12]))
                                {
                                    tsl.setSpeed(Float.parseFloat(parts[13]));
                                }
                                locationQueue.add(tsl);
                            }
                        }
                        // A non-null line means reading paused because the queue filled, so the
                        // reader waits a second before topping it up.
                        if (line != null)
                        {
                            try
                            {
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException e)
                            {}
                        }
                        else
                        {
                            reader.close();
                            // got to end of file
                            Services.logger.log(this+": Reached last line");
                            break;
                        }
                    }
                    Services.logger.log(this+": Reader finished");
                }
                catch (Exception e)
                {
                    Services.logger.log(this+": Failed reading location recording", e);
                }
                finally
                {
                    try
                    {
                        // Also runs after the close at end of file. Any exception here is
                        // swallowed, including when the reader was never opened.
                        reader.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            else
            {
                Services.logger.log(this+": Location recording not readable");
            }
        }
    }
    
    private class PlaybackRunnable implements Runnable
    {
        /**
         * Divides the wait to the next entry. At 1 the recording plays in real time.
         */
        private int speed = 1;
        
        public void run()
        {
            while (!stopped && playerThread == Thread.currentThread())
            {
                Thread reader = readerThread;
                TimestampedLocation tsl = locationQueue.peek();
                long nextEventTime = 0;
                long currentTime = System.currentTimeMillis();
                if (tsl != null)
                {
                    // Example: firstTimestamp 1000, entry timestamp 4500, start() at time T: the
                    // entry is due at T + 3500 ms.
                    nextEventTime = tsl.timestamp - firstTimestamp + startTime;
                }
                else if (reader != null && reader.isAlive())
                {
                    // The queue is empty but the reader is still alive, so check again in about a
                    // second.
                    nextEventTime = currentTime + 1000;
                }
                else
                {
                    // Queue empty and reader finished, so playback ends. stopped is set only if
                    // this thread is still current, so an older thread cannot stop a newer
                    // session.
                    synchronized (LocationRecordPlayer.this)
                    {
                        if (playerThread == Thread.currentThread())
                        {
                            stopped = true;
                        }
                    }
                    break;
                }
                long timeToEvent = (nextEventTime - currentTime) / speed;
                Services.logger.log(this+": time to next position "+timeToEvent);
                if (timeToEvent <= 0)
                {
                    // The head is the same entry that was peeked, because only this thread removes
                    // entries.
                    tsl = locationQueue.poll();
                    try
                    {
                        // Listener exceptions are logged so one failing update does not end
                        // playback.
                        if (gpsListener != null && LocationManager.GPS_PROVIDER.equals(tsl.getProvider()))
                        {
                            gpsListener.onLocationChanged(tsl);
                        }
                        else if (networkListener != null && LocationManager.NETWORK_PROVIDER.equals(tsl.getProvider()))
                        {
                            networkListener.onLocationChanged(tsl);
                        }
                    }
                    catch (Exception e)
                    {
                        Services.logger.log(this+": location update failed "+tsl, e);
                    }
                }
                else
                {
                    // limit the time slot so we can regularly check for events
                    while (timeToEvent > 0 && !stopped)
                    {
                        try
                        {
                            // Sleeps in slices of at most 100 ms, so stop() is noticed within
                            // about that time.
                            Thread.sleep(Math.min(100, timeToEvent));
                        }
                        catch (Exception e)
                        {}
                        timeToEvent -= 100;
                    }
                }
            }
        }
    }

    /**
     * Returns the matching recordings in the directory, or an empty array when the path is not an
     * existing directory.
     */
    public static File[] listRecordings(String path)
    {
        File replayDirectory = new File(path);
        if (replayDirectory.exists() && replayDirectory.isDirectory())
        {
            return replayDirectory.listFiles(new RecordFileFilter());
        }
        return new File[0];
    }

    /**
     * Only acts when stopped. It resets startTime, so playback offsets restart from now. A reader
     * is created only when none exists, while a new player is created every time.
     */
    public synchronized void start()
    {
        if (stopped)
        {
            stopped = false;
            startTime = System.currentTimeMillis();
            if (readerThread == null)
            {
	            readerThread = new Thread(new RecordReader(filePath), "recordReaderThread");
	            readerThread.start();
            }
            
            playerThread = new Thread(new PlaybackRunnable(), "recordPlayerThread");
            playerThread.start();
    
            Services.logger.log(this+": Started");
        }
    }
    
    /**
     * Nulls both thread fields, so their loops see they are no longer current and exit. Clearing
     * the queue discards any unplayed entries.
     */
    public synchronized void stop()
    {
        if (!stopped)
        {
            stopped = true;
            playerThread.interrupt();
            playerThread = null;
            readerThread.interrupt();
            readerThread = null;
            locationQueue.clear();
            Services.logger.log(this+": Stopped");
        }
    }
}

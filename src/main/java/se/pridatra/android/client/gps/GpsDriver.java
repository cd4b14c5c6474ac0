/*
 * Reads NMEA-style text lines from a TCP socket on one thread, checks each line's checksum, and
 * passes valid lines through a small shared queue to a second thread. That QueueWorker thread
 * takes items in arrival order and hands sentences to parseSentence. parseSentence turns RMC and
 * GGA sentences into Waypoints for the map controller and averages satellite SNR over GSV
 * sentences. connect first calls disconnect to stop any earlier pair of threads, then starts a new
 * pair, and the shared stopped flag ends both loops. Each state change is broadcast as an Intent,
 * so setContext must be called before connect.
 */
package se.pridatra.android.client.gps;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Vector;

import se.pridatra.core.AppCore;
import se.pridatra.model.Waypoint;
import se.pridatra.support.Playback;
import se.pridatra.support.Services;
import se.pridatra.util.Tokenizer;
import se.pridatra.util.Warning;

public class GpsDriver implements Runnable, Playback {

    private static String TAG = "SimGpsDriver";
    /**
     * Created eagerly, but the constructor is public, so other instances can still be made.
     */
    private static GpsDriver INSTANCE = new GpsDriver();

    private Context context;
    /**
     * Pending work for QueueWorker: sentence strings from run, the "DELIVER" marker from stop, or
     * Waypoints. Access that changes it is synchronized on the Vector itself.
     */
    private Vector queue = new Vector();
    /**
     * Set to end both the reader loop in run and the QueueWorker loop, and cleared again by
     * connect.
     */
    protected boolean stopped = false;
    /**
     * Satellite count from the latest GGA sentence, or -1 when that field was empty. It is copied
     * into each new Waypoint's sourceId.
     */
    private int satellites = -1;
    private float altitude = 0;
    public Waypoint lastFix = null;
    /**
     * Integer mean SNR of the last complete GSV cycle. It starts at 50 until the first cycle
     * finishes, and is copied into Waypoint.sequence.
     */
    public int avgSnr = 50;
    /**
     * Running SNR total and sample count for the current GSV cycle, reset after its last message.
     */
    private int snrSum = 0;
    private int snrCount = 0;
    private String host = null;
    private int port = -1;
    public String fixStatus = null;
    public ConnectionState state = ConnectionState.DISCONNECTED;
    public int fixType = -1;
    /**
     * One tokenizer is reused by every parse, so two parseSentence calls must not run at the same
     * time.
     */
    private Tokenizer parser = new Tokenizer(',');
    public boolean enabled = false;
    private String lastError = null;
    /**
     * Identifies the current reader thread; an older reader exits its loop once this no longer
     * refers to it.
     */
    private volatile Thread gpsThread = null;
    private QueueWorker queueWorker = null;

    public GpsDriver() {
    }

    public static GpsDriver getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * host and port are set before the thread starts, so run reads the new endpoint.
     */
    public void connect(String host, int port) {
        disconnect();

        this.host = host;
        this.port = port;
        stopped = false;

        gpsThread = new Thread(this);
        gpsThread.setName("SimGpsDriver");
        gpsThread.start();

        queueWorker = new QueueWorker();
        queueWorker.start();
    }

    public void disconnect() {
        // The flag is set before the interrupts, so a thread woken out of wait sees it. A reader
        // blocked in read notices within its 5 second socket timeout.
        stopped = true;

        if (gpsThread != null) {
            gpsThread.interrupt();
            gpsThread = null;
        }

        if (queueWorker != null) {
            queueWorker.interrupt();
            queueWorker = null;
        }
    }

    /**
     * The load, pause and isPlaying methods of Playback do nothing here, and isPlaying always
     * reports false.
     */
    @Override
    public void load(Warning warning) {

    }

    @Override
    public void pause() {

    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    public ConnectionState getState() {
        return state;
    }

    @Override
    public void run() {
        // A null stream means not connected; each loop pass either connects or reads one
        // character.
        InputStream inputStream = null;
        StringBuffer resultString = new StringBuffer(100);
        boolean firstLoop = true;

        lastError = null;

        while (!stopped && gpsThread == Thread.currentThread()) {
            try {
                if (inputStream == null) {
                    setState(ConnectionState.CONNECTING);
                    // The first attempt connects at once; each later reconnect first waits up to 5
                    // s. An interrupt during the wait throws InterruptedException, which the catch
                    // turns into a stop.
                    if (firstLoop) {
                        firstLoop = false;
                    } else {
                        synchronized (this) {
                            wait(5000);
                        }
                    }

                    // Checked after the wait so a disconnect during the delay does not open a new
                    // socket.
                    if (stopped) {
                        return;
                    }

                    Socket socket = new Socket();
                    // Both the read timeout and the connect timeout are 5000 ms. A read timeout
                    // throws SocketTimeoutException, which ends the reader below.
                    socket.setSoTimeout(5000);
                    socket.connect(new InetSocketAddress(host, port), 5000);

                    inputStream = socket.getInputStream();

                    if (inputStream == null) {
                        setState(ConnectionState.DISCONNECTED);
                        stopped = true;

                        // Unless lookahead is active, marks the last position with status 2 and
                        // pushes it again to the map controller.
                        if (!AppCore.getInstance().mapController.isLookaheadActive()) {
                            AppCore.getInstance().mapController.getLastPosition().status = 2;
                            AppCore.getInstance().mapController.updatePosition(AppCore.getInstance().mapController.getLastPosition(),
                                    null, null, false, -1);
                        }

                        break;
                    }

                    setState(ConnectionState.CONNECTED);
                }

                if (inputStream != null) {
                    int in = inputStream.read();
                    // End of stream becomes an IOException, so the catch block closes the stream
                    // and the next pass reconnects after the 5 s wait.
                    if (in == -1) {
                        throw new IOException("SymbianOS error = -36");
                    }

                    // Each byte is cast straight to a char, so only single-byte characters come
                    // through unchanged.
                    char c = (char) in;

                    // Carriage returns are dropped, so both CRLF and LF end a line.
                    if (c == '\r') {
                        continue;

                    } else if (c == '\n' && resultString.length() > 0) {
                        String theString = resultString.toString();
                        if (checksumValid(theString)) {
                            // Caps the backlog at 8 sentences; a sentence arriving when the queue
                            // is full is dropped with a warning. The size check runs outside the
                            // lock.
                            if (queue.size() < 8) {
                                synchronized (queue) {
                                    queue.addElement(theString);
                                    queue.notify();
                                }
                            } else {
                                Log.w(TAG, "Gps overflow");
                            }
                        } else {
                            Log.w(TAG, "failed to control checksum");
                        }

                        resultString = new StringBuffer(100);

                    } else if (resultString.length() > 200) {
                        Log.w(TAG, "ACHTUNG BABY! " + ((int) c));
                        resultString = new StringBuffer();

                    } else {
                        resultString.append(c);
                    }
                }

            } catch (Throwable e) {
                Log.e(TAG, "GPS Error " + e.getClass(), e);

                // Resends the last position, then closes the stream so the next loop pass
                // reconnects.
                try {
                    AppCore.getInstance().mapController.updatePosition(AppCore.getInstance().mapController.getLastPosition(), null,
                            null, false, -1);

                    if (inputStream != null) {
                        inputStream.close();
                    }
                    inputStream = null;
                } catch (Throwable e2) {
                    Log.e(TAG, "GPS Error 2", e2);
                }

                lastError = e.getClass() + " " + e.getMessage();

                // A newer connect has replaced this thread, so it leaves without touching stopped.
                if (gpsThread != Thread.currentThread()) {
                    break;
                }

                // Connection refused, timeouts, an unknown host or an invalid address end the
                // reader for good. Other errors, such as end of stream, fall through and lead to a
                // reconnect.
                if (e instanceof ConnectException || e instanceof SocketTimeoutException
                        || e instanceof UnknownHostException || e instanceof IllegalArgumentException) {

                    stopped = true;
                    break;

                } else if (e instanceof InterruptedException) {
                    stopped = true;
                    break;
                }
            }
        }

        // Reached on every break and normal loop exit, but not through the early return after the
        // reconnect wait.
        setState(ConnectionState.DISCONNECTED);
    }

    public String getLastError() {
        return lastError;
    }

    @Override
    public void stop() {
        // Queues a marker instead of calling the map controller directly, so the worker resends
        // the last position only after the sentences already waiting.
        synchronized (queue) {
            queue.addElement("DELIVER");
            queue.notify();
        }
    }

    private void setState(ConnectionState state) {
        this.state = state;
        Log.d(TAG, "Status: " + state);
        // The Intent carries no extras; receivers read the new value through getState.
        context.sendBroadcast(new Intent("se.pridatra.android.client.THREAD_STATUS"));
    }

    /**
     * Requires more than 10 characters and '*' third from the end. The XOR of the characters
     * between '$' and '*' must equal the two hex digits. For a letter digit, 'W' (87) is
     * subtracted from its lowercase form, so "4F" gives 4*16 + ('f'-87 = 15) = 79.
     */
    protected boolean checksumValid(String theString) {
        int len = theString.length();

        if (len <= 10 || theString.charAt(len - 3) != '*') {
            return false;
        }

        // XOR of all characters between the leading '$' and the '*'
        int i, cksum = 0;
        for (i = 1; i < len - 3; i++) {
            cksum = cksum ^ theString.charAt(i);
        }

        int[] d = new int[2];
        for (i = 0; i < 2; i++) {
            d[i] = Character.toLowerCase(theString.charAt(len - 2 + i));
            d[i] = d[i] - (d[i] >= 'a' ? 'W' : '0');
        }

        int reqCksum = d[0] * 16 + d[1];
        if (cksum != reqCksum) {
            return false;
        }

        return true;
    }

    /**
     * Returns true only for an RMC sentence that reached the map controller. Every other case,
     * including a caught parse exception, returns false.
     */
    protected boolean parseSentence(String str, boolean triggerMc, boolean replay) {
        String realStr = str;
        Waypoint w = null;
        Waypoint currentWp = AppCore.getInstance().mapController.getLastPosition();

        try {
            if (str.startsWith("$GPRMC")) {
                parser.setText(str);
                // Skips the sentence id and the time, so the third token is the status flag, where
                // "A" means valid.
                parser.nextToken();
                parser.nextToken();
                String valid = parser.nextToken();

                if (valid.equals("A")) {

                    String latitudeString = parser.nextToken();
                    float lat = parseCoordinate(latitudeString);

                    String latHem = parser.nextToken();
                    if (latHem.equals("S")) {
                        lat = 0 - lat;
                    }

                    String longitudeString = parser.nextToken();
                    float lon = parseCoordinate(longitudeString);

                    String lonHem = parser.nextToken();
                    if (lonHem.equals("W")) {
                        lon = 0 - lon;
                    }

                    String speedKn = parser.nextToken();
                    // Converts knots to km/h; 10 kn becomes 18.52.
                    float speed = Float.parseFloat(speedKn) * 1.852f;

                    String head = parser.nextToken();
                    int heading = Services.mathUtil.roundToInt(Float.parseFloat(head));
                    // Turns the course into 90 minus course and wraps negative results: 30 becomes
                    // 60, and 120 becomes -30 and then 330.
                    heading = 90 - heading;
                    if (heading < 0) {
                        heading += 360;
                    }

                    String dateStr = parser.nextToken();

                    w = new Waypoint(lat, lon, heading);
                    // accuracy receives the speed in knots and speed the value in km/h.
                    w.accuracy = Float.parseFloat(speedKn);
                    w.speed = speed;
                    w.distance = altitude;
                    // age is the stored altitude times 10, rounded, so 12.3 gives 123.
                    w.age = Services.mathUtil.roundToInt(altitude * 10);
                    w.sourceId = satellites;
                    w.sequence = avgSnr;

                    // parseCoordinate returns 0 for a badly formed coordinate, so an unusable
                    // position also ends up at 0,0 here and gets status 1.
                    if (w.latitude == 0 && w.longitude == 0) {
                        w.status = 1;
                    }

                    // At or below 3 km/h the previous heading is kept and no forward push is
                    // applied.
                    if (w.speed <= 3) {
                        w.heading = currentWp.heading;

                    } else {
                        applyForwardPush(w);
                    }

                    w.resetTimestamp();

                } else {
                    // A void fix reuses the current waypoint object and changes its timestamp and
                    // status in place.
                    w = currentWp;
                    w.resetTimestamp();
                    w.status = 1;
                }

                AppCore.getInstance().mapController.markInitialOrigin();
                AppCore.getInstance().mapController.updatePosition(w, null, null, false, -1);
                return true;

            } else if (str.startsWith("$GPGGA")) {
                parser.setText(str);
                parser.nextToken();
                parser.nextToken();

                String latitudeString = parser.nextToken();
                String latHem = parser.nextToken();
                String longitudeString = parser.nextToken();
                String lonHem = parser.nextToken();
                String fixStatusStr = parser.nextToken();
                String satellitesS = parser.nextToken();
                // Whatever token follows the satellite count is stored as altitude, and an empty
                // field stores 0.
                String altitudeS = parser.nextToken();

                if (altitudeS.length() > 0) {
                    altitude = Float.parseFloat(altitudeS);
                } else {
                    altitude = 0;
                }

                if (satellitesS.length() > 0) {
                    satellites = Integer.parseInt(satellitesS);
                } else {
                    satellites = -1;
                }

                // Without triggerMc only altitude and satellites are updated; QueueWorker always
                // passes false.
                if (triggerMc) {
                    if (fixStatusStr.equals("0")) { // Fix lost
                        w = currentWp;
                        w.resetTimestamp();
                        w.status = 1;

                        if (lastFix != null) {
                            lastFix.status = 1;
                        }

                    } else {
                        float lat = parseCoordinate(latitudeString);
                        if (latHem.equals("S")) {
                            lat = 0 - lat;
                        }

                        float lon = parseCoordinate(longitudeString);
                        if (lonHem.equals("W")) {
                            lon = 0 - lon;
                        }

                        w = new Waypoint(lat, lon, 0);
                        w.distance = altitude;
                        w.age = Services.mathUtil.roundToInt(altitude * 10);
                        w.sourceId = satellites;
                        w.sequence = avgSnr;

                        if (lastFix != null) {
                            if (lastFix.isValid()) {
                                // Speed is the distanceTo result times 3.6, so 10 becomes 36. The
                                // heading comes from the bearing from the previous fix, wrapped
                                // into 0 to 360.
                                w.speed = w.distanceTo(lastFix) * 3.6f;
                                w.heading = lastFix.bearingTo(w);
                                if (w.heading < 0) {
                                    w.heading += 360;
                                }
                            } else {
                                w.speed = 0;
                                w.heading = lastFix.heading;
                            }
                        }

                        // Stores the unshifted position and its derived heading, before the
                        // slow-speed override and the forward push.
                        lastFix = new Waypoint(lat, lon, w.heading);
                        lastFix.speed = w.speed;

                        if (w.speed <= 3) {
                            w.heading = currentWp.heading;
                        } else {
                            applyForwardPush(w);
                        }

                        w.resetTimestamp();
                    }

                    AppCore.getInstance().mapController.markInitialOrigin();
                    AppCore.getInstance().mapController.updatePosition(w, null, null, false, -1);
                }

            } else if (str.startsWith("$GPGSV")) {
                // Drops the "*hh" checksum so the last SNR token holds no checksum characters.
                realStr = str.substring(0, str.length() - 3); // remove checksum & *
                parser.setText(realStr);
                parser.nextToken();
                int numberOfMessages = parser.nextInt();
                int messageNumber = parser.nextInt();
                int numberInThisMessage = parser.nextInt();

                // Satellites in this message are the total minus 4 per earlier message, capped at
                // 4: with 10 in all, message 3 holds 2 and message 1 holds 4.
                int numberOfSatellitesInCurrentSentence = numberInThisMessage - ((messageNumber - 1) * 4);
                numberOfSatellitesInCurrentSentence = Math.min(4, numberOfSatellitesInCurrentSentence);

                // The first satellite's three leading fields are used up here; the loop reads an
                // SNR, then the next satellite's three fields.
                parser.nextToken(); // prn
                parser.nextToken(); // elevation
                parser.nextToken(); // azimuth

                for (int i = 0; i < numberOfSatellitesInCurrentSentence; i++) {
                    String snrS = parser.nextToken();
                    if (!snrS.equals("")) {
                        snrCount++;
                        int snr = Integer.parseInt(snrS);
                        snrSum += snr;
                    }

                    if (i < (numberOfSatellitesInCurrentSentence - 1)) {
                        parser.nextToken(); // prn
                        parser.nextToken(); // elevation
                        parser.nextToken(); // azimuth
                    }
                }

                // Averages only after the last message of the cycle, with integer division: 150
                // over 4 samples gives 37.
                if (numberOfMessages == messageNumber && snrCount > 0) {
                    avgSnr = snrSum / snrCount;
                    snrSum = 0;
                    snrCount = 0;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "parseString " + realStr, e);
        }
        return false;
    }

    /**
     * Degrees are the digits before the last two digits ahead of the dot: "5712.3456" gives 57 +
     * 12.3456/60 ≈ 57.2058. If the dot is at position 3 or earlier, the result is 0. Parse errors
     * are logged and rethrown.
     */
    private float parseCoordinate(String latitudeString) throws Exception {
        try {
            float lat = 0;
            int dotPos = latitudeString.indexOf('.');
            if (dotPos > 3) {
                int mSplit = dotPos - 2;
                int degs = Integer.parseInt(latitudeString.substring(0, mSplit));
                float min = Float.parseFloat(latitudeString.substring(mSplit));
                lat = degs + min / 60;
            }
            return lat;

        } catch (Exception e) {
            Log.w(TAG, "parsePos " + latitudeString, e);
            throw e;
        }
    }

    /**
     * Consumes queue items in arrival order on its own thread. An interrupt while waiting throws
     * InterruptedException to the outer catch, which sets stopped.
     */
    public class QueueWorker extends Thread {

        @Override
        public void run() {
            try {
                while (!stopped) {
                    Object work = null;

                    synchronized (queue) {
                        if (queue.size() == 0) {
                            queue.wait();
                        }

                        // The size is checked again after waking, so a wakeup with an empty queue
                        // just loops.
                        if (queue.size() != 0) {
                            work = queue.firstElement();
                            queue.removeElementAt(0);
                        }
                    }

                    if (work != null) {
                        try {
                            if (work instanceof String) {
                                String str = (String) work;

                                if (str.equals("DELIVER")) {
                                    AppCore.getInstance().mapController.updatePosition(
                                            AppCore.getInstance().mapController.getLastPosition(), null, null, false, -1);

                                } else {
                                    parseSentence(str, false, false);
                                }

                            } else if (work instanceof Waypoint) {
                                // Queued Waypoints go straight to the map controller without
                                // parsing.
                                AppCore.getInstance().mapController.updatePosition((Waypoint) work, null, null, false, -1);
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "[" + work + "]", e);

                            if (e instanceof InterruptedException) {
                                stopped = true;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "ExecThread", e);
                stopped = true;
            }
        }
    }

    /**
     * Moves the position ahead along the heading in proportion to the speed.
     */
    protected void applyForwardPush(Waypoint w) {
        // The offset in degrees is speed × setting / 3,000,000: 60 km/h with a setting of 50 gives
        // 0.001. The latitude part uses sin(heading), and the longitude part cos(heading) divided
        // by cos(latitude).
        float scale = w.speed * AppCore.getInstance().settings.getFloat("configGpsForwardPush") / 3000000.0f;
        float latCorr = Services.mathUtil.cosLatitude(w.latitude);

        float headingSin = Services.mathUtil.sinDegrees(w.heading);
        float deltaLat = scale * headingSin;
        float headingCos = Services.mathUtil.cosDegrees(w.heading);
        float deltaLon = (scale * headingCos) / latCorr;
        w.latitude += deltaLat;
        w.longitude += deltaLon;
    }

    /**
     * Order of states in run: CONNECTING before each attempt, CONNECTED once a stream exists,
     * DISCONNECTED on exit.
     */
    public enum ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED
    }
}

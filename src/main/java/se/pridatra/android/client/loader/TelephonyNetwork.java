/*
 * Implements the network client on Android. It reads operator and cell data from TelephonyManager,
 * keeps a table of request loaders, sends SMS, stores server notices, and reports roaming and
 * Wi-Fi state. submit registers a RequestLoader before starting it, cancel closes that loader on a
 * background thread, and removeHandler drops the entry. The home MCC and MNC are cached in JVM
 * system properties, so getHomeMnc returns null until getHomeMcc has read the SIM once. The
 * roaming answer is kept between calls and is refreshed only while the session's service state is
 * 0.
 */
package se.pridatra.android.client.loader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellLocation;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import se.pridatra.core.Settings;
import se.pridatra.support.FrameSink;
import se.pridatra.support.NetworkClient;
import se.pridatra.model.Notice;
import se.pridatra.android.client.Application;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.gps.ApHolder;
import se.pridatra.android.client.n.ServicesDataSource;
import se.pridatra.request.DataReader;
import se.pridatra.request.Message2;
import se.pridatra.request.Request;

public class TelephonyNetwork implements NetworkClient {

    /**
     * Loaders keyed by request. submit fills this table and only removeHandler empties it. cancel
     * reads it from another thread, which Hashtable's synchronized methods allow.
     */
    private Hashtable<Request, RequestLoader> players = new Hashtable<Request, RequestLoader>();

    private Context context;

    /**
     * Last roaming answer; isRoaming returns it unchanged whenever it cannot refresh it.
     */
    private boolean roaming = false;

    /**
     * Set by the first authenticate call, so the two SMS result receivers are registered only once
     * per instance.
     */
    private boolean smsReceiversRegistered = false;

    public TelephonyNetwork(Context context) {
        this.context = context;
    }

    public void removeHandler(Request request) {
        players.remove(request);
    }

    @Override
    public String getCellId() {
        TelephonyManager phoneOptions = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = phoneOptions.getNetworkOperator();
        String mcc = null;
        String mnc = null;
        // The operator string is the MCC (first three digits) followed by the MNC, so "24001"
        // gives mcc "240" and mnc "01". A null operator, or one shorter than three characters,
        // leaves both null.
        if (networkOperator != null && networkOperator.length() >= 3) {
            mcc = networkOperator.substring(0, 3);
            mnc = networkOperator.substring(3);
        }
        GsmCellLocation cellLocation = null;
        try {
            CellLocation location = phoneOptions.getCellLocation();
            if (location instanceof GsmCellLocation) {
                cellLocation = (GsmCellLocation) location;
            }
        } catch (SecurityException s) {
            // Thrown when the location permission has not been granted
            Log.i("AndroidNetwork", "getCellId: User didn't give location permissions to the app", s);
        }

        String cellId = null;
        String lacId = null;
        if (cellLocation != null) {
            lacId = Integer.toString(cellLocation.getLac());
            cellId = Integer.toString(cellLocation.getCid());
        }

        StringBuffer tmp = new StringBuffer();

        // Six comma-separated fields, the first and last fixed. Any missing part is appended as
        // the text "null", so without a GSM cell the result reads "1,240,01,null,null,60".
        tmp.append("1").append(',').append(mcc).append(',').append(mnc).append(',').append(lacId)
                .append(',').append(cellId).append(',').append("60");

        return tmp.toString();
    }

    /**
     * Returns the first three characters of the current network operator. It returns null when
     * there is no telephony service or the operator string is null or empty.
     */
    public String getNetworkMcc() {
        if (context.getSystemService(Context.TELEPHONY_SERVICE) != null) {
            TelephonyManager phoneOptions = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = phoneOptions.getNetworkOperator();
            if (networkOperator != null && networkOperator.length() > 0) {
                return networkOperator.substring(0, 3);
            }
        }
        return null;
    }

    @Override
    public String getImei() {
        return System.getProperty("IMEI");
    }

    @Override
    public String getHomeMcc() {
        // The SIM's MCC and MNC are cached in system properties on the first successful read, so
        // later calls and getHomeMnc read the cached values.
        String mcc = System.getProperty("android.MCC");

        if (mcc == null) {
            if (context.getSystemService(Context.TELEPHONY_SERVICE) != null) {
                TelephonyManager phoneOptions = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String simOperator = phoneOptions.getSimOperator();

                if (simOperator != null && simOperator.length() > 0) {
                    mcc = simOperator.substring(0, 3);
                    String mnc = simOperator.substring(3, simOperator.length());

                    System.setProperty("android.MCC", mcc);
                    System.setProperty("android.MNC", mnc);
                }
            }
        }

        return mcc;
    }

    @Override
    public String getHomeMnc() {
        // Null until getHomeMcc has cached a value read from the SIM.
        return System.getProperty("android.MNC");
    }

    @Override
    public String getMsisdn() {
        return System.getProperty("android-msisdn");
    }

    @Override
    public String getPartnerMark() {
        return System.getProperty("microedition.platform");
    }

    @Override
    public void cancel(final Request r) {
        (new Thread() {
            @Override
            public void run() {
                RequestLoader l = (RequestLoader) players.get(r);

                if (l != null) {
                    l.close();
                }
            }
        }).start();
    }

    @Override
    public void sendAll(Vector notices) {
        // Each call replaces what is stored. The table is cleared and useCache is reset to false
        // before the list is read.
        final ServicesDataSource source = new ServicesDataSource(context);
        source.open();
        source.clear();
        Settings.getInstance().useCache = false;
        if (!Application.isQnx) {
            // Inserts a fixed type-3 notice at the front of the caller's vector, changing it in
            // place. That notice passes the filter below and is stored first.
            notices.add(0, new Notice((short) 3, "handyparken", "HANDY Parken", "http://www.operator.example/qr/s/haa"));
        }


        // Null notices and null titles are skipped. Only the first "inviteRecommend" is kept, in
        // ApHolder, and any "publTrns" turns useCache back on. Other notices are stored unless
        // their type is 4. Neither special title is ever stored.
        for (Iterator itr = notices.iterator(); itr.hasNext(); ) {
            Notice n = (Notice) itr.next();

            if (n != null && n.title != null) {
                if (n.title.equals("inviteRecommend")) {
                    if (!ApHolder.isSet()) {
                        ApHolder.setInstance(n);
                    }
                } else if (n.title.equals("publTrns")) {
                    Settings.getInstance().useCache = true;
                } else if (n.type != 4) {
                    source.insert(n);
                }
            }
        }

        source.close();
    }

    @Override
    public DataReader decompress(DataReader r) throws IOException {
        // Wraps the compressed stream in a gzip decoder, so reads through the returned reader are
        // decompressed as they happen.
        return new DataReader(new GZIPInputStream(r), false);
    }

    @Override
    public void submit(Request r) {
        RequestLoader l = new RequestLoader(r);

        // Registered before load so a cancel issued while loading can find the loader.
        players.put(r, l);

        l.load();
    }

    @Override
    public boolean authenticate(String sc, String address, int port) {
        if (!smsReceiversRegistered) {
        smsReceiversRegistered = true;
        //---when the SMS has been sent---
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Only these four failure codes broadcast FAILED_SEND_SMS. Any other code is
                // neither logged nor broadcast.
                int ret = getResultCode();
                Intent failedIntent = null;
                switch (ret) {
                    case Activity.RESULT_OK:
                        Log.i("AndroidNetwork.send", "SMS Sent");
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        failedIntent = new Intent("FAILED_SEND_SMS");
                        Log.e("AndroidNetwork.send", "Generic failure");
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        failedIntent = new Intent("FAILED_SEND_SMS");
                        Log.e("AndroidNetwork.send", "No service");
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        failedIntent = new Intent("FAILED_SEND_SMS");
                        Log.e("AndroidNetwork.send", "Null PDU");
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        failedIntent = new Intent("FAILED_SEND_SMS");
                        Log.e("AndroidNetwork.send", "Radio off");
                        break;
                }
                if (failedIntent != null)
                    context.sendBroadcast(failedIntent);


            }

        }, new IntentFilter("SMS_SENT"));

        //---when the SMS has been delivered---
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Log.i("AndroidNetwork.send", "SMS Delivered");
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.e("AndroidNetwork.send", "SMS not delivered");
                        break;
                }
            }
        }, new IntentFilter("SMS_DELIVERED"));
        }

        // The action and request code 0 are the same on every call, so these resolve to the same
        // PendingIntents each time, and the receivers registered above hear them.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_DELIVERED"), PendingIntent.FLAG_IMMUTABLE);

        // With a null sc nothing is sent and false is returned, though the receivers may already
        // have been registered.
        if (sc != null) {
            SmsManager smsManager = SmsManager.getDefault();
            // divideMessage splits the text into SMS-sized parts. The same two intents are
            // attached to every part, so each receiver can run once per part.
            ArrayList<String> parts = smsManager.divideMessage(sc);

            ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
            ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();

            for (int i = 0; i < parts.size(); i++) {
                sentIntents.add(i, sentPI);
                deliveryIntents.add(i, deliveredPI);
            }

            // true only means the parts were handed to SmsManager, not that they were sent or
            // delivered.
            smsManager.sendMultipartTextMessage(address, null, parts, sentIntents, deliveryIntents);
            return true;
        }
        return false;
    }

    @Override
    public boolean isRoaming() {
        // Refreshes only when a session exists and its service state is 0; otherwise the previous
        // value is returned.
        if (BaseActivity.session != null && BaseActivity.session.getServiceState() == 0) {

            TelephonyManager phoneOptions = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // When the answer was false and the network reports roaming, it becomes true only if
            // the network MCC differs from the home MCC: home "240" on a "240" network stays
            // false. Once true, later calls take isNetworkRoaming directly with no MCC check.
            if (!roaming && phoneOptions.isNetworkRoaming()) {
                roaming = isMccMismatch(phoneOptions);
            } else {
                roaming = ((TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE))
                        .isNetworkRoaming();
            }
        }
        return roaming;
    }

    private boolean isMccMismatch(TelephonyManager phoneOptions) {
        String mcc = getHomeMcc();
        String networkMcc = getNetworkMcc();
        // A null network MCC gives false. A null home MCC with a known network MCC gives true,
        // because equalsIgnoreCase(null) is false.
        return networkMcc != null && !networkMcc.equalsIgnoreCase(mcc);
    }

    @Override
    public void throttle(Request r, FrameSink sink) {
    }

    @Override
    public int getStatus() {
        ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetwork = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // 1 when Wi-Fi is connected, otherwise 2
        if (wifiNetwork.isConnected()) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public void send(Message2 m) {
    }

    @Override
    public boolean hasMemory(Request r) {
        // Accepts every request regardless of its contents.
        return true;
    }

    @Override
    public boolean isConnected() {
        return true;
    }
}

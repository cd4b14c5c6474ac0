/*
 * Keeps process-wide static state for the Android app: the application context, device flags
 * computed once at class load, timestamps, a retry counter and readiness flags. onCreate only
 * records the context and applies default preferences. initCore builds the core: it installs the
 * platform services into Services, initializes AppCore, publishes device and network details as
 * system properties, loads stored categories and the language, and logs how long each stage took.
 * initCore is not called from onCreate, so its caller must run it before anything relies on
 * AppCore. onConfigurationChanged reloads the language after a locale change, but only once
 * AppCore exists, and onTerminate expects the FilePersistence that initCore installs.
 */
package se.pridatra.android.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.config.AppConfig;
import se.pridatra.android.client.loader.FilePersistence;
import se.pridatra.android.client.loader.GpsTracker;
import se.pridatra.android.client.loader.ImageFactory;
import se.pridatra.android.client.loader.PlatformLogger;
import se.pridatra.android.client.loader.ResourceStrings;
import se.pridatra.android.client.loader.SoundPlayer;
import se.pridatra.android.client.loader.TelephonyNetwork;
import se.pridatra.android.client.loader.TimeFactory;
import se.pridatra.android.client.loader.TrigTable;
import se.pridatra.android.client.util.NotificationManager;
import se.pridatra.core.AppCore;
import se.pridatra.core.ColorPalette;
import se.pridatra.core.Settings;
import se.pridatra.model.Report;
import se.pridatra.model.TreeItem;
import se.pridatra.support.Services;
import se.pridatra.util.PersistenceStore;

public class Application extends MultiDexApplication {

	public static long lastStartTime;
	public static long lastActiveTime;
	public static int retryCount;
	public static Context appContext;
	/**
	 * Both device flags are computed once, when the class loads, and never change afterwards.
	 */
	public static final boolean isQnx = isQnxOs();
	public static final boolean isJolla = isJollaDevice();
	public static boolean coreReady = false;
	public static boolean networkReady = false;
	
	/**
	 * True only when the os.name property is exactly "qnx"; any exception while reading it is
	 * logged and the result is false.
	 */
	private static boolean isQnxOs() {
		boolean b = false;
		try {
			if ("qnx".equals(System.getProperty("os.name"))) {
				b = true;
			}
		} catch (Exception e) {
			Log.e("BlackBerry10","QNX OS check failed");
		}
		return b;
	}

	/**
	 * True only when Build.DEVICE equals the Jolla device string; any failure is logged and gives
	 * false.
	 */
	private static boolean isJollaDevice() {
		boolean b = false;
		try {
			if ("alien_jolla_bionic".equals(android.os.Build.DEVICE)) {
				b = true;
			}
		} catch (Exception e) {
			Log.e("Jolla","Jolla check failed");
		}
		return b;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static boolean isBuildSupported() {
		if (isQnx && (Build.ID.startsWith("10.0") || Build.ID.startsWith("10.1."))) {
			return false;
		}
		return true;
	}
    
	public AppCore core = null;
	/**
	 * Holds the locale string last applied to the core; initCore sets it from the default locale
	 * and onConfigurationChanged compares it to detect a switch.
	 */
	private String currentLocale = null;

    
    @Override
    @SuppressLint("NewApi")
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Probing getInstance makes this callback a no-op when the configuration changes before
    	// initCore has run.
    	boolean coreAvailable = false;
    	try {
    		AppCore.getInstance();
    		coreAvailable = true;
    	} catch (RuntimeException e) {
    		// Core is not set up yet
    	}
		if (coreAvailable) {
			// The reload runs when no locale has been recorded or the recorded one differs from
			// the resource locale, ignoring case; "en_US" to "sv_SE" reloads, "en_us" to "en_US"
			// does not.
			if (this.currentLocale == null || this.currentLocale != null && !this.currentLocale.equalsIgnoreCase(getResources().getConfiguration().locale.toString())) {
				Services.logger.info("Application We are changing language, Current language: "+Settings.getInstance().getLanguage().code);
				// As in initCore, language is cleared and microedition.locale is set before
				// getLanguage is called for loading.
				Settings.getInstance().language = null;
				this.currentLocale = getResources().getConfiguration().locale.toString();
				if (this.currentLocale != null) {
					System.setProperty("microedition.locale", this.currentLocale);
				}
				AppCore.getInstance().dataStore.loadLanguage(Settings.getInstance().getLanguage());
				Services.logger.info("Application We are changing language, New language: "+Settings.getInstance().getLanguage().code);
				// Labels are rebuilt only after the new language has been loaded.
				Report.initLabels();
				// The account is checked again in the new language; on QNX with Build.SERIAL as the
				// device id.
				if (isQnx) {
					String imei = Build.SERIAL;
					AppCore.getInstance().networkHandler.checkAccountForDevice(imei);
				} else {
					AppCore.getInstance().networkHandler.checkAccount();
				}
			}
		}
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// getAppContext returns null until this assignment has run.
    	appContext = getApplicationContext();
    	// With readAgain false, the defaults are written only if they have not been set before, so
    	// values the user already changed are kept.
    	PreferenceManager.setDefaultValues(this, R.xml.debug_preferences, false);
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    }
    
    @Override
    public void onTerminate() {
        super.onTerminate();
        ((FilePersistence) Services.fileStore).unregisterMediaReceiver();
    }
    
    public void initCore() {
		long time = System.currentTimeMillis();
    	
		// The locale property is set before the services and the core are created.
		this.currentLocale = Locale.getDefault().toString();;
		if (this.currentLocale != null) {
			System.setProperty("microedition.locale", this.currentLocale);
		}
		
		// The services are installed first, because every later step in this method logs through
		// Services.logger.
		Services.install(GpsTracker.getInstance(),
				new ImageFactory(getApplicationContext()),
				new PlatformLogger(),
				new TrigTable(),
				new TelephonyNetwork(this),
				new FilePersistence(getApplicationContext()),
				new ResourceStrings(this.getResources()),
				new SoundPlayer(getApplicationContext()),
				new RoadChecker(),
				new TimeFactory());
		long time2 = System.currentTimeMillis();

		AppCore.initialize(new ErrorHandler(), new ShopEventHandler(getApplicationContext()), new ActivityDelegate(), new NotificationManager());
		long time3 = System.currentTimeMillis();

		readDeviceInfo();
		long time4 = System.currentTimeMillis();

		// When the block numbered 6 is absent, category loading is skipped; when parsing fails,
		// the error is logged and startup continues.
		final byte[] cats = PersistenceStore.readBlock(6);
		if (cats != null) {
			try {
				TreeItem.load(cats);
			} catch (Exception e) {
				Services.logger.info("Categories: " + e);
			}
		}
		long time5 = System.currentTimeMillis();

		final Settings settings = Settings.getInstance();
		// voiceGuidance selects the alternate palette and also enables it.
		ColorPalette.colors = settings.voiceGuidance ? ColorPalette.alternateColors : ColorPalette.defaultColors;
		ColorPalette.enabled = settings.voiceGuidance;
		settings.language = null;
		AppCore.getInstance().dataStore.loadLanguage(settings.getLanguage());
		// Both values are reset only when timeZoneOffset is positive and below configRevision;
		// offset 3 with revision 5 resets both, while offset 0 never does.
		if (settings.timeZoneOffset > 0 && AppCore.getInstance().settings.getInt("configRevision") > settings.timeZoneOffset)
		{
			settings.timeZoneOffset = 0;
			settings.lastQuery = "";
		}
		
		long time6 = System.currentTimeMillis();
		// Prints the five stage durations and then the total, for example "Core initiated in
		// 40+120+5+10+30=205".
		Services.logger.info("Core initiated in " + (time2-time) + "+" +(time3-time2)+"+"+(time4-time3)+"+"+(time5-time4)+"+"+(time6-time5)+"="+(time6-time));
    }

    /**
     * Publishes device and network identifiers as JVM system properties, setting each one only
     * when a value is available.
     */
    private void readDeviceInfo() {
        String value = null;
        GsmCellLocation cellLocation = null;
        int cId = 0;
        int lac = 0;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Without permission, getDeviceId throws a SecurityException; it is logged and the IMEI
        // property is left unset.
        try {
            value = tm != null ? tm.getDeviceId() : null;
        } catch (SecurityException e) {
            Log.w("Application", "No permission to read the device id", e);
        }
        if (value != null) {
            System.setProperty("IMEI", value);
        }
        System.setProperty("android.model", android.os.Build.MODEL);
        System.setProperty("android.device", android.os.Build.DEVICE);
        System.setProperty("android.sdk", android.os.Build.VERSION.SDK);
        try {
        	// On a non-GSM cell, the cast throws; the exception is logged, cellLocation stays
        	// null, and the CellId and Lac properties are skipped.
        	cellLocation = (GsmCellLocation) tm.getCellLocation();
		} catch (Exception e) {
			Log.w("Application", "Failed to get GsmCellLocation", e);
		}
        GsmCellLocation.requestLocationUpdate();
	        if (tm != null) {
		        String isoCountryCodeStation = tm.getNetworkCountryIso();
		        String operatorStation = tm.getNetworkOperator();
		        String isoCountryCodeSim = tm.getSimCountryIso();
		        if (isoCountryCodeStation != null)
		        	System.setProperty("android.NetworkCountryIso", isoCountryCodeStation);
		        if (operatorStation != null)
		        	System.setProperty("android.NetworkOperator", operatorStation);
		        if (isoCountryCodeSim != null)
		        	System.setProperty("android.SimCountryIso", isoCountryCodeSim);
	        }
        try {
            String networkOperator = tm.getNetworkOperator();
            // The first three characters become the country code and the rest the network code, so
            // "24001" gives "240" and "01"; a shorter non-empty string throws, and the catch below
            // then skips the SIM values as well.
            if (networkOperator != null && networkOperator.length() > 0) {
                String mcc = networkOperator.substring(0, 3);
                String mnc = networkOperator.substring(3, networkOperator.length());
                if (mcc != null) {
                	System.setProperty("android.CMCC", mcc);
                }
                if (mnc != null) {
                	System.setProperty("android.CMNC", mnc);
                }
                // Cell id and area code are set only when both the network operator and a GSM cell
                // location are known.
                if (cellLocation != null) {
                    cId = cellLocation.getCid();
                    lac = cellLocation.getLac();
                	System.setProperty("android.CellId", String.valueOf(cId));
                	System.setProperty("android.Lac", String.valueOf(lac));
                }
            }
            // The SIM operator is split the same way into the separate MCC/MNC properties, next to
            // the network-side CMCC/CMNC.
            String simOperator = tm.getSimOperator();
            if (simOperator != null && simOperator.length() > 0) {
                String mcc = simOperator.substring(0, 3);
                String mnc = simOperator.substring(3, simOperator.length());
                System.setProperty("android.MCC", mcc);
                System.setProperty("android.MNC", mnc);
            }
        } catch (Exception ex) {
        	Log.i("Activity.initCore", "Failed to parse MNC/MCC data", ex);
        }
        
    	// Combines device, model and manufacturer, for example "Android <device> <model>
    	// <manufacturer>".
    	System.setProperty("microedition.platform", "Android "+android.os.Build.DEVICE+" "+android.os.Build.MODEL+" "+android.os.Build.MANUFACTURER);
        
    	// With debug logging on, dump all system properties and build info to logcat
    	if (AppConfig.debugLogging) {
	    	Properties sysProperties = System.getProperties();
	    	Enumeration<Object> propertyName = sysProperties.keys();
	    	Log.i("SystemProperties","--------------------------------");
	    	while (propertyName.hasMoreElements()) {
	    	Object element = propertyName.nextElement();
	    	Log.i("SystemProperties",element + ": " + sysProperties.get(element));
	    	}
	    	Log.i("SystemProperties","--------------------------------");
	    	Log.i("AndroidBuild","-------------------------------");
	    	Log.i("AndroidBuild","android.os.Build.BOARD: " +Build.BOARD);
	    	Log.i("AndroidBuild","android.os.Build.BOOTLOADER: " +Build.BOOTLOADER);
	    	Log.i("AndroidBuild","android.os.Build.BRAND: " +Build.BRAND);
	    	Log.i("AndroidBuild","android.os.Build.CPU_ABI: " +Build.CPU_ABI);
	    	Log.i("AndroidBuild","android.os.Build.CPU_ABI2: " +Build.CPU_ABI2);
	    	Log.i("AndroidBuild","android.os.Build.DEVICE: " +Build.DEVICE);
	    	Log.i("AndroidBuild","android.os.Build.DISPLAY: " +Build.DISPLAY);
	    	Log.i("AndroidBuild","android.os.Build.FINGERPRINT: " +Build.FINGERPRINT);
	    	Log.i("AndroidBuild","android.os.Build.HARDWARE: " +Build.HARDWARE);
	    	Log.i("AndroidBuild","android.os.Build.HOST: " +Build.HOST);
	    	Log.i("AndroidBuild","android.os.Build.ID: " +Build.ID);
	    	Log.i("AndroidBuild","android.os.Build.MANUFACTURER: " +Build.MANUFACTURER);
	    	Log.i("AndroidBuild","android.os.Build.MODEL: " +Build.MODEL);
	    	Log.i("AndroidBuild","android.os.Build.PRODUCT: " +Build.PRODUCT);
	    	Log.i("AndroidBuild","android.os.Build.SERIAL: " +Build.SERIAL);
	    	Log.i("AndroidBuild","android.os.Build.TAGS: " +Build.TAGS);
	    	Log.i("AndroidBuild","android.os.Build.TYPE: " +Build.TYPE);
	    	Log.i("AndroidBuild","android.os.Build.USER: " +Build.USER);
	    	Log.i("AndroidBuild","-------------------------------");
    	}
    }


    /**
     * Stored for activities and handed back unchanged; nothing else in this class uses it.
     */
    private BaseActivity.ActivityListener activityListener = null;
    
    public BaseActivity.ActivityListener getActivityListener() {
    	return activityListener;
    }
    
    public void setActivityListener(BaseActivity.ActivityListener listener) {
    	activityListener = listener;
    }

}

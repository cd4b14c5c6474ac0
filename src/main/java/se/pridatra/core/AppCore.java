/*
 * Holds the single core object that owns the engine's components. initialize builds it in a fixed
 * order: first the property store from the listener's config reader, then location settings and
 * their stored block, then the remaining components, and last the user manager's stored state. A
 * later call does nothing unless the core is incomplete. getInstance hands out the core only while
 * it is initialized and either still being built or complete; otherwise it throws and clears the
 * initialized flag, so the next initialize rebuilds it.
 */
package se.pridatra.core;

import java.io.IOException;
import java.util.Hashtable;

import se.pridatra.model.NotificationListener;
import se.pridatra.request.DataReader;
import se.pridatra.request.Favourites;
import se.pridatra.request.RequestHandler;
import se.pridatra.request.UserListener;
import se.pridatra.request.UserManager;
import se.pridatra.support.Services;
import se.pridatra.util.SpeedWarner;
import se.pridatra.util.TimerThread;
import se.pridatra.util.Util;

/**
 * Central point of the engine. Responsible for initializing and
 * maintaining of all sub-components, such as GpsManager and NavigationService.
 */
public final class AppCore {

	/**
	 * Shared static state: initializing is true only inside initialize, which lets getInstance
	 * return the partly built core to code running there.
	 */
	private static AppCore instance;
    private static boolean initialized;
    private static boolean initializing;
    private static RequestHandler platform;

    public static class PropertyStore {
        private Hashtable props;

        public PropertyStore(DataReader reader) {
            try {
                props = Util.parseKeyValues(reader);
            }
            catch (IOException e) {
                Services.logger.error("Error while reading properties: ", e);
                props = new Hashtable();
            }
        }

        /**
         * A missing key yields an empty string, never null, so the typed getters below treat
         * absent keys as empty.
         */
        public String getString(String key) {
            String val = (String)props.get(key);
            if (val == null) {
                val = "";
            }
            return val;
        }

        /**
         * An empty or missing value gives 0; any other non-numeric text makes Integer.parseInt
         * throw NumberFormatException.
         */
        public int getInt(String key) {
            String val = getString(key);
            return val.length() > 0 ? Integer.parseInt(val) : 0;
        }

        /**
         * Only the exact lowercase text true counts as true; missing keys are false.
         */
        public boolean getBoolean(String key) {
            return "true".equals(getString(key));
        }

        public float getFloat(String key) {
            String val = getString(key);
            return val.length() > 0 ? Float.parseFloat(val) : 0f;
        }
    }

    public PropertyStore settings;
    public Settings locationSettings;
    public NavigationService navigation;
    public SpeedLimitProvider mapData;
    public Sound dataStore;
    public UserManager networkHandler;
    public GpsManager mapController;
    public TimerThread events;
    public se.pridatra.core.DataMiner dataMiner;
    public SpeedWarner clock;
    public NotificationListener platformCallbacks;
    private CoreListener listener;
    private String configString;

    public static RequestHandler getPlatform() {
        return platform;
    }

	/**
	 * Returns the instance of this class. Do note, that the initialize method
	 * must be called before calling this method, or an exception will be thrown.
	 * @return The one and only instance of this class.
	 * @throws RuntimeException if the method is called before the engine is
	 *              initialized.
	 */
	public static AppCore getInstance() {
		// Outside initialize the core must also be complete; mapData is not among the fields
		// isReady checks.
		if (!initialized || instance == null || !initializing && !instance.isReady()) {
			initialized = false;
			throw new RuntimeException("Core has not been initialized!");
		}
		
		return instance;
	}

    private boolean isReady() {
        return settings != null &&
                locationSettings != null &&
                navigation != null &&
                dataStore != null &&
                networkHandler != null &&
                mapController != null &&
                events != null &&
                dataMiner != null &&
                clock != null &&
                platformCallbacks != null;
    }

    private AppCore() {
        settings= null;
        locationSettings = null;
        navigation = null;
        mapData = null;
        dataStore = null;
        networkHandler = null;
        mapController = null;
        events = null;
        dataMiner = null;
        clock = null;
        platformCallbacks = null;
        listener = null;
        configString = null;
    }

    /**
	 * Initializes the system and its sub-components.
	 * The method MUST be called prior to using any of the engine components,
     * which are available either as static accessors or from getInstance() method.
	 *
	 */
    public static void initialize(CoreListener coreListener, UserListener userListener, RequestHandler handler, NotificationListener platformListener) {
		AppCore core = instance;
		// Runs when the core was never initialized or when an earlier core is incomplete; an
		// existing instance is reused and its fields replaced.
		if (!initialized || core == null || !core.isReady()) {
            initialized = true;
            initializing = true;
			if (core == null) {
				core = new AppCore();
                instance = core;
			}
			
			core.setListener(coreListener);
            // create subcomponents 
            core.settings = new PropertyStore(coreListener.getConfig());
            core.events = new TimerThread();
			// Location settings are loaded before Sound is built, because Sound takes its language
			// from them.
			core.locationSettings = Settings.getInstance();
            core.locationSettings.loadConfig();

			// A stored block 4 is applied on top of the loaded config; any failure while applying
			// it is logged and initialization continues.
			byte[] b = Services.fileStore.readBlock(4);
			if (b != null) {
                try {
                    core.locationSettings.loadFromBytes(b);
                }
                catch (Throwable e) {
                    Services.logger.error("Core.init, Failed to load settings", e);
                }
            }

            core.navigation = new NavigationService();
            core.mapData = new SpeedLimitProvider();
            core.networkHandler = new UserManager(userListener);
            core.clock = new SpeedWarner();
            core.dataMiner = new DataMiner();
            core.dataStore = new Sound(core.locationSettings.getLanguage());
            core.mapController = new GpsManager();
            core.platformCallbacks = platformListener;
            
            Favourites.getInstance().setHandler(handler);
			AppCore.platform = handler;

            // Cleared before networkHandler.loadConfig, so from here on getInstance also requires
            // every checked field, and all of them are now set.
            initializing = false;

            // The stored user key and queued messages, read once the core is whole.
            core.networkHandler.loadConfig();
		}
	}

    /**
     * Built once and cached: configVersion 2 and configRevision 17 give 2(17), and missing keys
     * give ().
     */
    public String getConfigVersion() {
        if (configString == null) {
            configString = settings.getString("configVersion") + "(" + settings.getString("configRevision") + ")";
        }
        return configString;
    }

	public void setListener(CoreListener listener) {
		this.listener = listener;
	}
	
	public CoreListener getListener() {
		return listener;
	}

    /**
     * The listener is read into a local once, so a concurrent setListener(null) between the check
     * and the call cannot cause a NullPointerException.
     */
    public void notifyListener(byte type, Object param) {
        CoreListener current = listener;
        if (current != null) {
            current.onEvent(type, param);
        }
    }
}

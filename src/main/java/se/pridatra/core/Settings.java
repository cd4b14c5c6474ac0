/*
 * Holds the application's user preferences, licence data, feature flags, recent places and
 * map-tile settings in one eagerly created singleton, and converts them to and from a versioned
 * byte record. loadConfig seeds defaults and the placeholder name lists. loadFromBytes then
 * restores a "SETnn" record field by field under version guards, and toBytes writes the same
 * fields back in the version 66 layout. scheduleSave merges save requests into one timed event
 * that comes back through onShortEvent to saveNow, which stores the bytes in persistence block 4.
 * Several getters combine a stored preference with feature bits from setFeatures and the demo-mode
 * flag, and getLanguage resolves and caches the display language from a user choice or the device
 * locale.
 */
package se.pridatra.core;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.model.DestinationHistory;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.ItemTable;
import se.pridatra.model.MapCache;
import se.pridatra.model.MapType;
import se.pridatra.model.NamedValue;
import se.pridatra.model.Page;
import se.pridatra.model.RecentHistory;
import se.pridatra.model.Address;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.request.ShortMessageListener;
import se.pridatra.support.Services;
import se.pridatra.util.PersistenceStore;
import se.pridatra.util.Util;

public class Settings implements ShortMessageListener {

    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * same fields.
     */
    private static Settings instance = new Settings();

    public String[][] stringTable;

    public String profileId = null;
    public byte mapMode = 0;
    public byte speedUnit = 0;
    public int detailLevel = 0;
    public boolean autoZoom = false;
    public boolean showTips = false;
    public boolean gpsEnabled = false;
    public boolean routeAvoidTolls = false;
    public boolean voiceGuidance = false;
    public boolean showLanes = false;

    /**
     * Stored preference only; isImperialUnits also requires the resolved language to allow it.
     */
    private boolean imperialUnits = false;
    /**
     * Stored preference only; isTime12h also requires the resolved language to allow it.
     */
    private boolean time12h = false;
    /**
     * Defaults to true and is overwritten only by records that carry this field.
     */
    private boolean offlineAllowed = true;

    public boolean soundEnabled = false;
    private boolean autoRerouteEnabled = true;  // overridden in getter if demo mode on
    private boolean keepScreenOn = true;        // overridden in getter if demo mode on
    public int fontSize = 0;
    public boolean nightMode = true;

    public boolean showCompass = true;
    public boolean showSpeedLimit = true;
    public boolean showTraffic = true;
    public boolean compassLock = false;
    public boolean preciseGps = true;
    /**
     * Despite its name, setFeatures stores the raw feature bit mask here, and toBytes writes this
     * value into the slot where loadFromBytes reads the mask back.
     */
    public long dataUsageBytes = 0;

    /**
     * Read through isSpeedCameraWarning, which also needs the speed-camera feature bit.
     */
    private boolean speedCameraWarning = false;
    public boolean autoSwitchRoute = false;
    private boolean showAlerts = true;          // overridden in getter if demo mode on
    private boolean showPoi = true;             // overridden in getter if demo mode on

    public boolean backgroundMap = true;
    public boolean roundedMap = true;
    /**
     * Takes effect only while turnByTurnEnabled is set, as both setDemoMode and isDemoMode
     * enforce; while it is effective, several getters below are forced off.
     */
    private boolean demoMode = false;

    // =============================================
    // ====== other settings                  ======
    // =============================================

    public boolean showHeading = false;
    public boolean confirmExit = false;
    public boolean debugMode = false;
    public byte volume = 100;
    public boolean reverseDirection = false;
    public int brightness = 0;
    /**
     * Returned by getDayColor only while traffic info is available and demo mode is off; otherwise
     * 0 is returned and this value is kept.
     */
    private int dayColor = 0xFFFF;
    private int nightColor = 0;
    public boolean showDistance = true;
    private boolean showMarkers = true;
    public boolean showLandmarks = true;
    public boolean showWaypoints = true;

    public int mapZoom = 0;
    public int centerX = 0;
    public int centerY = 0;
    public float scale = 0;
    public boolean showCoordinates = true;

    /**
     * Each row starts with a zoom level and its range; rows loaded from records at version 63 or
     * later carry a third column. Starts empty, so getTileRange returns -1 for every zoom until a
     * table is set or loaded.
     */
    private int[][] tileRanges = new int[0][0];
    /**
     * Null when a record lists no layers; toBytes writes a count of 0 for null.
     */
    public MapType[] mapLayers = null;
    public long cacheTimestamp = 0L;

    public String country = "swe";
    public String defaultCountry = "swe";
    public String homeCountry = "swe";
    public String lastQuery = "";
    public int timeZoneOffset = 0;
    public long trialTime = 0L;
    public boolean trialFlag = false;
    public String licenseKey = null;
    public String licenseUrl = null;
    public int serverPort = 0;
    public int retryCount = 0;
    public int failCount = 0;
    public int port = 5200;
    public int maxRoutes = 0;
    public int maxBookmarks = 2;
    public int userLevel = 1;
    public String userName = null;
    public String userPassword = null;
    /**
     * Vector of Page objects; stays null when no favorites were stored.
     */
    public Vector favorites = null;
    public byte zoomSetting = 0;
    public long expiryTime = Long.MAX_VALUE;
    public String apiKey = null;
    /**
     * Milliseconds, restored from a stored second count multiplied by 1000.
     */
    public long routeTimeout = 0;
    /**
     * Whole seconds, kept as stored; the matching routeTimeout field holds milliseconds.
     */
    public int routeTimeoutSec = 150;
    public long fallbackTimeout = 0;
    public long fallbackTimeoutMs = 0;
    public int fallbackTimeoutSec = 150;
    public int trafficLevel = 0;
    public boolean hasLicense = false;
    public int uiStyle = 2;
    public int uiTheme = 1;
    public String routeType = "none";
    /**
     * When true, getLanguage first looks for a language whose code equals routeProfile and whose
     * country code equals routeMode.
     */
    public boolean customRoute = false;
    public String routeProfile = "false";
    public String routeMode = "false";

    public String lastSearch = "";
    public String lastSearchAlt = "";
    public Vector favouriteNames = null;
    public final int historySize = 11;
    public Vector otherNames = null;
    /**
     * Used as the initial capacity of the two name vectors that loadConfig creates; it does not
     * cap their size.
     */
    public final int listSize = 11;
    /**
     * Page entries, newest first, capped at five by addRecentDestination.
     */
    public Vector recentDestinations = new Vector();
    /**
     * Page entries, newest first, capped at five by addRecentSearch.
     */
    public Vector recentSearches = new Vector();
    public long lastDownloadTime = 0;
    public int downloadCount = 0;
    /**
     * Filled and cached by getLanguage on its first call; null until then.
     */
    public Language language = null;

    /**
     * NamedValue entries; loadFromBytes drops any with a null name or id.
     */
    public Vector savedPlaces = new Vector();
    public Vector savedSearches = new Vector();

    /**
     * Filled by setPendingLocale and copied into the country fields only when applyPendingLocale
     * runs.
     */
    public String pendingCountry = null;
    public String pendingLanguage = null;
    public String pendingRegion = null;

    private boolean showOnMap = true;

    /**
     * Feature flags default to true until setFeatures recomputes all of them from a loaded bit
     * mask.
     */
    public boolean hasTrafficInfo = true;
    public boolean hasSpeedCameras = true;
    public boolean hasTurnByTurn = true;
    public boolean hasAddressBook = true;
    /**
     * Mirrors hasTurnByTurn after setFeatures and gates whether demo mode counts.
     */
    public boolean turnByTurnEnabled = true;
    public boolean hasSpeedLimit = true;
    public boolean hasJavaVoice = true;
    public boolean hasHighResBitmap = false;
    public boolean hasTextToSpeech = true;
    // Set to play beeps instead of voice prompts.
    public boolean simulationPlaying = false;
    // Screen choices kept for this run only.
    public boolean showArrivalTime = false;
    public boolean popupTypeOnePending = false;
    public boolean popupTypeTwoPending = false;
    public boolean dontShowPopupAgain = false;
    public boolean hasBackgroundMessages = false;
    public boolean hasAltServer = false;
    public boolean hasRouteBoost = false;
    public boolean hasCompassMode = false;

    public boolean useCache = false;
    public boolean useBackup = true;
    public boolean showRoadPanel = false;
    public boolean showSafetyTips = false;

    public String appVersion = "";
    public String serverUrl = null;

    public static Settings getInstance() {
        return instance;
    }

    /**
     * Private so the static instance stays the only one.
     */
    private Settings() {
    }

    /**
     * Must run before loadFromBytes: it creates favouriteNames and otherNames, which loadFromBytes
     * appends to without creating them, so skipping it would throw a NullPointerException there.
     * Values are read by key from the settings object held by AppCore.
     */
    public void loadConfig() {

        imperialUnits = AppCore.getInstance().settings.getBoolean("configImperialUnits");
        time12h = AppCore.getInstance().settings.getBoolean("configTime12h");
        speedCameraWarning = AppCore.getInstance().settings.getBoolean("configSpeedCameraWarning");

        // All three country fields start from the same configured default and may be replaced by a
        // loaded record.
        country = AppCore.getInstance().settings.getString("configDefaultCountry");
        defaultCountry = AppCore.getInstance().settings.getString("configDefaultCountry");
        homeCountry = AppCore.getInstance().settings.getString("configDefaultCountry");

        favouriteNames = new Vector(listSize);
        // Index 0 holds an empty placeholder; loaded names go after it, and toBytes skips it by
        // passing 1 as the minimum index to writeStrings.
        favouriteNames.addElement("");
        otherNames = new Vector(listSize);
        otherNames.addElement("");


    }

    public boolean isOfflineAllowed() {
        return offlineAllowed;
    }
    /**
     * Restores the settings from a serialized "SETnn" record.
     */
    public void loadFromBytes(byte[] data) throws IOException {
        // The record is read strictly in the order toBytes writes it, with each field guarded by
        // the first version that stored it; reading one field out of order shifts every field
        // after it.
        DataReader reader = new DataReader(data, false);

        // get Signature and Version
        String sVer = reader.readTinyString();

        // A record without the SET prefix is refused before any field is assigned, so the current
        // values stay as they were.
        if (!sVer.startsWith("SET")) {
            throw new IOException();
        }

        // For "SET66" this yields 66; a non-numeric suffix throws NumberFormatException, which is
        // not an IOException.
        int version = Integer.parseInt(sVer.substring(3));
        Services.logger.log("settingsVersion: " + version);
        // Only versions 55 to 66 are accepted.
        if (version < 55 || version > 66) {
            throw new IOException("Wrong settings version. " + version);
        }

        if (version < 66) {
            // Runs before any field is read, so it happens even if the rest of the load fails.
            MapCache.clearTiles(null, null);
        }

        // The profile id and map mode come first in every accepted version.
        profileId = reader.readTinyString();
        mapMode = reader.readByte();

        if (version >= 52) {
            speedUnit = reader.readByte();
        }

        if (version >= 29) {
            compassLock = reader.readBoolean();
            // This boolean is read and discarded; toBytes writes showHeading into this slot.
            reader.readBoolean();
            preciseGps = reader.readBoolean();
            zoomSetting = reader.readByte();
        }

        detailLevel = reader.readByte();
        // A stored -1 is turned into 0, so detailLevel is never -1 after loading.
        detailLevel = (detailLevel == -1 ? 0 : detailLevel);

        autoZoom = reader.readBoolean();

        if (version >= 22) {
            showTips = reader.readBoolean();
        }

        voiceGuidance = reader.readBoolean();

        if (version >= 19) {
            showLanes = reader.readBoolean();
        }

        imperialUnits = reader.readBoolean();
        time12h = reader.readBoolean();
        if (version >= 57) {
            offlineAllowed = reader.readBoolean();
        }

        soundEnabled = reader.readBoolean();
        autoRerouteEnabled = reader.readBoolean();

        if (version >= 17) {
            showAlerts = reader.readBoolean();
        }
        if (version >= 44) {
            showPoi = reader.readBoolean();
        }

        keepScreenOn = reader.readBoolean();

        if (version >= 28) {
            fontSize = reader.readByte();
            nightMode = reader.readBoolean();
        }

        if (version >= 30) {
            showCompass = reader.readBoolean();
        }
        if (version >= 35) {
            showSpeedLimit = reader.readBoolean();
        }
        if (version >= 31) {
            showTraffic = reader.readBoolean();
        }

        if (version >= 12) {
            speedCameraWarning = reader.readBoolean();
        }

        // Records without this field set autoSwitchRoute to true instead of keeping the field's
        // false default.
        if (version >= 21) {
            autoSwitchRoute = reader.readBoolean();
        } else {
            autoSwitchRoute = true;
        }
        if (version >= 18) {
            backgroundMap = reader.readBoolean();
            roundedMap = reader.readBoolean();
        }

        confirmExit = reader.readBoolean();

        if (version >= 11) {
            volume = reader.readByte();
        }

        reverseDirection = reader.readBoolean();

        if (version >= 16) {
            brightness = reader.readByte();
        }

        dayColor = reader.readInt();
        if (version >= 54) {
            nightColor = reader.readInt();
        }

        if (version >= 15) {
            showDistance = reader.readBoolean();
        }


        if (version >= 25) {
            showMarkers = reader.readBoolean();
        }

        if (version >= 32) {
            uiStyle = reader.readByte();
            uiTheme = reader.readByte();
        }

        if (version >= 36) {
            routeType = reader.readTinyString();
        }
        if (version >= 37) {
            customRoute = reader.readBoolean();
            routeProfile = reader.readTinyString();
        }
        if (version >= 38) {
            routeMode = reader.readTinyString();
        }
        if (version >= 51) {
            showLandmarks = reader.readBoolean();
        }
        if (version >= 53) {
            showWaypoints = reader.readBoolean();
        }
        if (version >= 39) {
            lastSearch = reader.readTinyString();
            lastSearchAlt = reader.readTinyString();
        }

        if (version >= 40) {
            showOnMap = reader.readBoolean();
        }

        if (version >= 24) {
            mapZoom = reader.readByte();
        }

        if (version >= 26) {
            centerX = reader.readInt();
            centerY = reader.readInt();
            if (version >= 66) {
                scale = reader.readFloat();
            } else {
                // Records before version 66 store the scale as an unsigned short that is divided
                // by 100; from 66 it is a float.
                scale = reader.readUnsignedShort() / 100;
            }
            showCoordinates = reader.readBoolean();
        }

        if (version >= 20) {
            apiKey = reader.readTinyString();

        }
        if (version >= 58) {
            // Timeouts are stored as signed short seconds; multiplying by 1000 gives milliseconds
            // and negatives clamp to 0, so a stored 30 gives 30000 and -5 gives 0.
            routeTimeout = Math.max(0, reader.readShort() * 1000L);
            routeTimeoutSec = reader.readShort();
            fallbackTimeoutMs = Math.max(0, reader.readShort() * 1000L);
            fallbackTimeoutSec = reader.readShort();
            if (version >= 64) {
                fallbackTimeout = Math.max(0, reader.readShort() * 1000L);
            }
        }


        country = reader.readTinyString();

        if (version >= 48) {
            defaultCountry = reader.readTinyString();
            homeCountry = reader.readTinyString();
        } else {
            // Before version 48 one string filled both defaultCountry and homeCountry.
            homeCountry = defaultCountry = reader.readTinyString();
        }


        lastQuery = reader.readTinyString();

        // The field is a short up to version 41 and an int after it.
        if (version <= 41) {
            timeZoneOffset = reader.readShort();
        } else {
            timeZoneOffset = reader.readInt();
        }

        if (version >= 49) {
            trialTime = reader.readLong();
            trialFlag = reader.readBoolean();
            licenseKey = reader.readTinyString();
            // licenseUrl uses the longer string form that toBytes writes with writeShortString.
            licenseUrl = reader.readString();
        }

        serverPort = reader.readShort();
        port = reader.readShort();
        port = (port != 5200 ? 5100 : port);
        maxRoutes = reader.readByte();
        maxBookmarks = reader.readByte();
        userLevel = reader.readByte();
        userName = reader.readTinyString();
        userPassword = reader.readTinyString();

        if (version >= 13) {
            // Records before version 30 hold at most one favorite with unsigned short coordinates,
            // kept only when both are nonzero.
            if (version < 30) {
                String s = reader.readTinyString();
                int lat = reader.readUnsignedShort();
                int lng = reader.readUnsignedShort();
                if (lat != 0 && lng != 0) {
                    favorites = new Vector();
                    favorites.addElement(new Page((byte) 3, s, null, new GeoPoint(lat, lng)));
                }
            } else {
                // From version 30 a count byte comes before the entries; a count of 0 or less
                // leaves favorites null.
                byte n = reader.readByte();
                if (n > 0) {
                    favorites = new Vector();
                    for (int i = 0; i < n; ++i) {
                        String s = reader.readTinyString();
                        int lat = reader.readInt();
                        int lng = reader.readInt();
                        favorites.addElement(new Page((byte) 3, s, null, new GeoPoint(lat, lng)));
                    }
                }
            }
        }

        if (version >= 14) {
            expiryTime = reader.readLong();
        }

        if (version >= 25) {
            trafficLevel = reader.readByte();
        }

        if (version >= 23) {
            hasLicense = reader.readBoolean();
        }

        // Each name is appended after the placeholder that loadConfig put at index 0.
        byte n = reader.readByte();
        for (int i = 0; i < n; ++i) {
            String s = reader.readTinyString();
            favouriteNames.addElement(s);
        }

        // Failures in this block are caught so the remaining fields still load; reading goes on
        // from wherever the reader stopped.
        try {
            n = reader.readByte();
            for (int i = 0; i < n; ++i) {
                String s = reader.readTinyString();
                otherNames.addElement(s);
            }

            n = reader.readByte();
            for (int i = 0; i < n; ++i) {
                String s = reader.readTinyString();
                ItemTable.recentNames.addElement(s);
            }

            if (version >= 34) {
                boolean readItemHashcode = true;
                if (version > 45) {
                    // Item table data exists from version 34; before 46 it is always read, later
                    // only when this flag, matching hasHashcode in toBytes, is true.
                    readItemHashcode = reader.readBoolean();
                }
                if (readItemHashcode) {
                    ItemTable.load(reader, version);
                }
            }

        } catch (Throwable apa) {
            // reset the item table state when it cannot be read
            ItemTable.modifiedCount = 0;
            Services.logger.log("Error country.hashcode =0 ");

        }

        // Recent destinations and searches share one layout: latitude and longitude ints, a name,
        // an address-present flag and then the address; each entry becomes a Page of type 5.
        try {
            // The count is read with read(), matching the write(n) that toBytes uses for this
            // list.
            int size = reader.read();
            for (int i = 0; i < size; ++i) {
                int lat = reader.readInt();
                int lng = reader.readInt();
                GeoPoint location = new GeoPoint(lat, lng);
                String name = reader.readTinyString();
                boolean hasAddress = reader.readBoolean();
                Address address = (hasAddress ? new Address(reader) : null);
                Page page = new Page((byte) 5, name, address, location);
                recentDestinations.addElement(page);
            }

            if (version >= 43) {
                int sFPC = reader.read();
                Services.logger.log("Load findPlaceCache " + sFPC);
                for (int i = 0; i < sFPC; ++i) {
                    int lat = reader.readInt();
                    int lng = reader.readInt();
                    GeoPoint location = new GeoPoint(lat, lng);
                    String name = reader.readTinyString();
                    boolean hasAddress = reader.readBoolean();
                    Address address = (hasAddress ? new Address(reader) : null);
                    Page page = new Page((byte) 5, name, address, location);
                    recentSearches.addElement(page);
                }
            }

            int count = reader.read();
            // Saved places are read only when the count is below 22; entries with a null name or
            // id are dropped.
            if (count < 22) {
                for (int i = 0; i < count; ++i) {
                    NamedValue nv = new NamedValue(reader);
                    if (nv.name != null && nv.id != null) {
                        savedPlaces.addElement(nv);
                    }
                }
            }

            count = reader.read();
            for (int i = 0; i < count; ++i) {
                NamedValue nv = new NamedValue(reader);
                if (nv.name != null && nv.id != null) {
                    savedSearches.addElement(nv);
                }
            }

        } catch (Exception e) {
            // Errors in the list section are logged, and loading moves on to the histories.
            Services.logger.log("Settings: " + e, e);
        }

        if (version >= 45) {
            // Each history is read inside its own try, so a failure in one does not stop the
            // fields after it.
            try {
                RecentHistory.INSTANCE.read(reader);
            } catch (Exception e) {
                Services.logger.log("Settings: " + e, e);
            }
        }

        if (version >= 56) {
            try {
                DestinationHistory.INSTANCE.readFrom(reader);
            } catch (Exception e) {
                Services.logger.log("settings: " + e, e);
            }
        }

        if (version >= 41) {
            // The mask is applied at once, which recomputes every feature flag and stores the mask
            // in dataUsageBytes.
            long features = reader.readLong();
            setFeatures(features);
        }

        if (version >= 46) {
            int nrOfLayers = reader.read();
            // A zero count leaves mapLayers null rather than an empty array.
            mapLayers = (nrOfLayers != 0 ? new MapType[nrOfLayers] : null);
            for (int i = 0; i < nrOfLayers; i++) {
                mapLayers[i] = new MapType(reader, version);
            }
            cacheTimestamp = reader.readLong();

            // Rows hold three ints from version 63 and two before; toBytes always writes three,
            // filling -1 when a row has only two.
            int tileRangeCount = reader.readInt();
            if (version >= 63) {
                tileRanges = new int[tileRangeCount][3];
            } else {
                tileRanges = new int[tileRangeCount][2];
            }
            for (int i = 0; i < tileRangeCount; i++) {
                tileRanges[i][0] = reader.readInt();
                tileRanges[i][1] = reader.readInt();

                // third column only stored from version 63
                if (version >= 63) {
                    tileRanges[i][2] = reader.readInt();
                }
            }
        }

        if (version >= 47) {
            // Assigned directly, bypassing setDemoMode, so isDemoMode still needs
            // turnByTurnEnabled from the feature mask read earlier.
            demoMode = reader.readBoolean();
            gpsEnabled = reader.readBoolean();
        }

        if (version >= 50) {
            lastDownloadTime = reader.readLong();
            downloadCount = reader.readInt();
        }

        if (version >= 59) {
            useBackup = reader.readBoolean();
            showSafetyTips = reader.readBoolean();
        }

        if (version >= 61) {
            showRoadPanel = reader.readBoolean();
        }

        if (version >= 62) {
            appVersion = reader.readTinyString();
        }

        if (version >= 63) {
            serverUrl = reader.readTinyString();
        }
    }

    /**
     * Always writes the version 66 layout, each field in the exact order loadFromBytes reads a
     * version 66 record; adding or moving a field here needs the same change there and a new
     * version number.
     */
    public byte[] toBytes() throws IOException {
        DataWriter writer = new DataWriter();

        // first save Signature and Version
        writer.writeByteString("SET66");
        writer.writeByteString(profileId);

        writer.writeByte(mapMode);
        writer.writeByte(speedUnit);

        writer.writeBoolean(compassLock);
        // Written into the slot that loadFromBytes reads and discards.
        writer.writeBoolean(showHeading);
        writer.writeBoolean(preciseGps);
        writer.writeByte(zoomSetting);

        writer.writeByte(detailLevel);
        writer.writeBoolean(autoZoom);
        writer.writeBoolean(showTips);
        writer.writeBoolean(voiceGuidance);
        writer.writeBoolean(showLanes);
        writer.writeBoolean(imperialUnits);
        writer.writeBoolean(time12h);

        writer.writeBoolean(offlineAllowed);

        writer.writeBoolean(soundEnabled);
        writer.writeBoolean(autoRerouteEnabled);
        writer.writeBoolean(showAlerts);
        writer.writeBoolean(showPoi);
        writer.writeBoolean(keepScreenOn);
        writer.writeByte(fontSize);
        writer.writeBoolean(nightMode);
        writer.writeBoolean(showCompass);
        writer.writeBoolean(showSpeedLimit);
        writer.writeBoolean(showTraffic);
        writer.writeBoolean(speedCameraWarning);
        writer.writeBoolean(autoSwitchRoute);
        writer.writeBoolean(backgroundMap);
        writer.writeBoolean(roundedMap);
        writer.writeBoolean(confirmExit);

        writer.writeByte(volume);
        writer.writeBoolean(reverseDirection);
        writer.writeByte(brightness);

        writer.writeInt(dayColor);
        writer.writeInt(nightColor);

        writer.writeBoolean(showDistance);
        writer.writeBoolean(showMarkers);

        writer.writeByte(uiStyle);
        writer.writeByte(uiTheme);

        writer.writeByteString(routeType);
        writer.writeBoolean(customRoute);
        writer.writeByteString(routeProfile);
        writer.writeByteString(routeMode);
        writer.writeBoolean(showLandmarks);
        writer.writeBoolean(showWaypoints);
        writer.writeByteString(lastSearch);
        writer.writeByteString(lastSearchAlt);

        writer.writeBoolean(showOnMap);

        writer.writeByte(mapZoom);
        writer.writeInt(centerX);
        writer.writeInt(centerY);

        // Written as a float, the form that version 66 records use.
        writer.writeFloat(scale);

        writer.writeBoolean(showCoordinates);
        writer.writeByteString(apiKey);

        // Millisecond timeouts go back to whole seconds, reversing the multiply on load; 30000
        // becomes 30.
        writer.writeShort((int) (routeTimeout / 1000L));
        writer.writeShort(routeTimeoutSec);
        writer.writeShort((int) (fallbackTimeoutMs / 1000L));
        writer.writeShort(fallbackTimeoutSec);
        writer.writeShort((int) (fallbackTimeout / 1000L));

        writer.writeByteString(country);

        writer.writeByteString(defaultCountry);
        writer.writeByteString(homeCountry);

        writer.writeByteString(lastQuery);

        writer.writeInt(timeZoneOffset);

        writer.writeLong(trialTime);
        writer.writeBoolean(trialFlag);
        writer.writeByteString(licenseKey);
        // The other strings use writeByteString, which loadFromBytes reads with readTinyString;
        // this one uses the matching longer form.
        writer.writeShortString(licenseUrl);
        
        writer.writeShort(serverPort);
        writer.writeShort(port);

        writer.writeByte(maxRoutes);
        writer.writeByte(maxBookmarks);
        writer.writeByte(userLevel);
        writer.writeByteString(userName);
        writer.writeByteString(userPassword);

        // A null favorites vector is written as count 0, which loads back as null.
        int n = (favorites == null ? 0 : favorites.size());
        writer.writeByte(n);
        for (int i = 0; i < n; ++i) {
            Page page = (Page) favorites.elementAt(i);
            GeoPoint location = page.location;
            String name = page.getName();
            writer.writeByteString(name);
            writer.writeInt(location.getLatitudeMicro());
            writer.writeInt(location.getLongitudeMicro());
        }

        writer.writeLong(expiryTime);
        writer.writeByte(trafficLevel);
        writer.writeBoolean(hasLicense);

        // Minimum index 1 skips the empty placeholder at index 0 of each name vector; recentNames
        // has no placeholder, so it uses 0.
        writeStrings(writer, favouriteNames, 1);

        writeStrings(writer, otherNames, 1);

        writeStrings(writer, ItemTable.recentNames, 0);

        // This flag tells loadFromBytes whether ItemTable data follows.
        boolean hasHashcode = ItemTable.rawBytes != null;
        writer.writeBoolean(hasHashcode);
        if (hasHashcode) {
            ItemTable.save(writer);
        }

        n = recentDestinations.size();
        // Recent lists are written newest first, the order they load back in.
        writer.write(n);
        for (int i = 0; i < n; ++i) {
            Page page = (Page) recentDestinations.elementAt(i);
            GeoPoint location = page.location;
            Address address = page.content;
            writer.writeInt(location.getLatitudeMicro());
            writer.writeInt(location.getLongitudeMicro());
            writer.writeByteString(page.getName());
            boolean hasAddress = address != null;
            writer.writeBoolean(hasAddress);
            if (hasAddress) {
                address.writeAllTo(writer);
            }
        }

        n = recentSearches.size();
        Services.logger.log("Save findPlaceCache " + n);
        writer.write(n);
        for (int i = 0; i < n; ++i) {
            Page page = (Page) recentSearches.elementAt(i);
            GeoPoint location = page.location;
            Address address = page.content;
            writer.writeInt(location.getLatitudeMicro());
            writer.writeInt(location.getLongitudeMicro());
            writer.writeByteString(page.getName());
            boolean hasAddress = address != null;
            writer.writeBoolean(hasAddress);
            if (hasAddress) {
                address.writeAllTo(writer);
            }
        }

        n = savedPlaces.size();
        writer.write(n);
        for (int i = 0; i < n; ++i) {
            NamedValue nv = (NamedValue) savedPlaces.elementAt(i);
            nv.writeTo(writer);
        }

        n = savedSearches.size();
        writer.write(n);
        for (int i = 0; i < n; ++i) {
            NamedValue nv = (NamedValue) savedSearches.elementAt(i);
            nv.writeTo(writer);
        }

        // The histories write themselves at the same point where loadFromBytes reads them back.
        RecentHistory.INSTANCE.write(writer);

        DestinationHistory.INSTANCE.writeTo(writer);

        // Holds the feature mask last given to setFeatures; loadFromBytes passes it back to
        // setFeatures.
        writer.writeLong(dataUsageBytes);

        n = mapLayers == null ? 0 : mapLayers.length;

        // Write map layers
        writer.write(n);
        for (int i = 0; i < n; i++) {
            mapLayers[i].writeTo(writer);
        }

        writer.writeLong(cacheTimestamp);

        // Write tile ranges
        writer.writeInt(tileRanges.length);
        for (int i = 0; i < tileRanges.length; i++) {
            writer.writeInt(tileRanges[i][0]);
            writer.writeInt(tileRanges[i][1]);

            // -1 when the third column is missing
            writer.writeInt(tileRanges[i].length > 2 ? tileRanges[i][2] : -1);
        }

        writer.writeBoolean(demoMode);
        writer.writeBoolean(gpsEnabled);
        writer.writeLong(lastDownloadTime);
        writer.writeInt(downloadCount);
        writer.writeBoolean(useBackup);
        writer.writeBoolean(showSafetyTips);
        writer.writeBoolean(showRoadPanel);

        writer.writeByteString(appVersion);

        writer.writeByteString(serverUrl);

        return writer.toByteArray();

    }

    /**
     * True from scheduleSave until saveNow starts, so repeated requests within the delay produce
     * one write.
     */
    private boolean saveScheduled = false;

    /**
     * Schedules event type 42 for this object after 3000 ms; a second call before it fires only
     * logs.
     */
    public void scheduleSave() {
        if (!saveScheduled) {
            saveScheduled = true;
            AppCore.getInstance().events.schedule(3000L, (short) 42, this);
        } else {
            Services.logger.log("saveSettings already sheduled");
        }
    }

    /**
     * Only type 42, the type scheduleSave posts, triggers a save; other types are ignored.
     */
    @Override
    public void onShortEvent(short type, Object data) {
        if (type == 42) {
            saveNow();
        }
    }

    /**
     * Synchronized so two saves cannot interleave. The flag is cleared first, so a scheduleSave
     * call made while this write runs schedules a new one. Any exception is logged and swallowed;
     * if toBytes fails, nothing is written.
     */
    synchronized public void saveNow() {
        try {
            saveScheduled = false;
            long t0 = System.currentTimeMillis();
            // getInstance returns this same singleton.
            byte[] data = getInstance().toBytes();
            long t1 = System.currentTimeMillis();
            // The serialized record goes to block 4 of the persistence store.
            PersistenceStore.writeBlock(4, data, true);
            long t2 = System.currentTimeMillis();
            Services.logger.log("saveSettingsBlocking size:" + data.length
                    + " get:" + (t1 - t0)
                    + " save:" + (t2 - t1));
        } catch (Exception e) {
            Services.logger.log("saveSettings", e);
        }
    }

    /**
     * Writes the elements from index min onward, dropping any that are blank after trimming,
     * preceded by a byte count of those kept. For ["", "Home", "  ", "Work"] with min 1 it writes
     * 2, then Home and Work. Elements must be non-null Strings, since trim is called on each.
     */
    private void writeStrings(DataWriter out, Vector v, int min) throws IOException {
        int n = v.size(), m = min;
        Vector b = new Vector(n);
        for (; m < n; ++m) {
            String s = (String) v.elementAt(m);
            if (!s.trim().equals("")) {
                b.addElement(s);
            }
        }
        n = b.size();
        out.writeByte(n);
        for (int i = 0; i < n; ++i) {
            out.writeByteString((String) b.elementAt(i));
        }
    }

    /**
     * Moves an entry with the same name to the front instead of duplicating it, then trims the
     * vector to its five newest entries; adding a sixth distinct name drops the oldest.
     */
    public void addRecentDestination(Page page) {
        removeDuplicate(recentDestinations, page.getName());
        recentDestinations.insertElementAt(page, 0);
        while (recentDestinations.size() > 5) {
            recentDestinations.removeElementAt(5);
        }
    }

    public void addRecentSearch(Page page) {
        removeDuplicate(recentSearches, page.getName());
        recentSearches.insertElementAt(page, 0);
        while (recentSearches.size() > 5) {
            recentSearches.removeElementAt(5);
        }
    }

    /**
     * Names are compared with nullSafeEquals; after a removal the index and the bound both step
     * back, so the element that shifted into place is checked too.
     */
    private void removeDuplicate(Vector v, String name) {
        for (int i = 0, n = v.size(); i < n; ++i) {
            Page c = (Page) v.elementAt(i);
            if (Util.nullSafeEquals(c.getName(), name)) {
                v.removeElementAt(i--);
                --n;
            }
        }
    }

    /**
     * Resolves the language once and caches it in the field; later calls return the cached value.
     */
    public Language getLanguage() {
        if (language == null) {
            // Use the explicitly selected language, if any
            if (customRoute) {
                for (int i = 0; i < Language.languages.length; ++i) {
                    Language l = Language.languages[i];
                    if (l.code.equals(routeProfile)
                            && l.countryCode.equals(routeMode)) {
                        language = l;
                        return language;
                    }
                }
            }

            // Get phones language and country code
            String locale = System.getProperty("microedition.locale");
            // microedition.locale is the Java ME locale property and may be absent, so null
            // becomes an empty string.
            if (locale == null) {
                locale = "";
            }

            String country = "";

            // A locale such as "en-US" yields country "us" from characters 3 to 5 and phone
            // language "en" from the first two.
            if (locale.length() >= 5) {
                country = locale.substring(3, 5).toLowerCase();
            }

            String phoneLanguage = locale.length() > 2 ? locale.substring(0, 2).toLowerCase() : locale;
            if (Services.logger != null) {
                Services.logger.log("phoneLanguage=" + phoneLanguage
                        + " origPhoneLanguage=" + locale);
            }

            // Remap
            String language;
            // The local variable named language hides the field, so the loop below assigns
            // this.language.
            String ttsCode;
            // Maps locale pairs to this application's language codes: en-US becomes us, en-GB en,
            // pt-BR bp, da dk, nb no and in id. Chinese locales are matched on the whole string,
            // and some also set a TTS code; anything else uses the two-letter phone language.
            if ("en".equals(phoneLanguage) && "us".equals(country)) {
                language = "us";
                ttsCode = null;
            } else if ("en".equals(phoneLanguage) && "gb".equals(country)) {
                language = "en";
                ttsCode = null;
            } else if ("zh_HK".equals(locale)
                    || "zh-HK".equals(locale)) {
                language = "zh-Hant";
                ttsCode = "zh-Hant";
            } else if ("zh".equals(locale)
                    || "zh_CN".equals(locale)
                    || "zh-CN".equals(locale)) {
                language = "zh-Hans";
                ttsCode = null;
            } else if ("zh_TW".equals(locale)
                    || "zh-TW".equals(locale)) {
                language = "zh-Hant";
                ttsCode = "zh-Hans";
            } else if ("pt".equals(phoneLanguage) && "br".equals(country)) {
                language = "bp";
                ttsCode = null;
            } else if ("da".equals(phoneLanguage)) {
                language = "dk";
                ttsCode = null;
            } else if (phoneLanguage.startsWith("nb")) {
                language = "no";
                ttsCode = null;
            } else if (phoneLanguage.startsWith("in")) {
                language = "id";
                ttsCode = null;
            } else {
                language = phoneLanguage;
                ttsCode = null;
            }

            Language tmp = null;
            // Scans every entry. A code equal to the remapped language is taken, filtered by
            // ttsCode when one is set, and a later such match overwrites an earlier one. A code
            // equal to the raw phone language is taken only if nothing was chosen yet. The entry
            // coded en is kept as a fallback.
            for (int i = 0; i < Language.languages.length; ++i) {
                Language l = Language.languages[i];
                String l_code = l.code;
                if (l_code.equals(language)) {
                    if (ttsCode != null) {
                        if (l.ttsCode.equals(ttsCode)) {
                            this.language = l;
                        }
                    } else {
                        this.language = l;
                    }
                } else if (l_code.equals(phoneLanguage) && this.language == null) {
                    this.language = l;
                }
                if (l_code.equals("en")) {
                    tmp = l;
                }
            }
            if (this.language == null) {
                // With no match, the en entry is used, or the first entry if there is no en entry;
                // Language.languages must not be empty here.
                this.language = (tmp == null ? Language.languages[0] : tmp);
            }
        }
        return language;
    }

    public String getLanguageCode() {
        return getLanguage().code;
    }

    /**
     * Each flag is one bit of the mask, tested by hasFeature; for example, a mask of 33 sets bits
     * 0 and 5, so hasTrafficInfo and hasSpeedCameras become true and the other flags false.
     */
    public void setFeatures(long features) {
        Services.logger.log("features: " + features);

        this.dataUsageBytes = features;

        hasSpeedCameras = (hasFeature(features, (short) 5));
        hasTrafficInfo = (hasFeature(features, (short) 0));
        hasTurnByTurn = (hasFeature(features, (short) 10));
        hasAddressBook = (hasFeature(features, (short) 12));
        // turnByTurnEnabled follows hasTurnByTurn, so a mask without bit 10 also turns demo mode
        // off through isDemoMode.
        turnByTurnEnabled = hasTurnByTurn;
        hasSpeedLimit = (hasFeature(features, (short) 11));
        hasJavaVoice = (hasFeature(features, (short) 13));
        hasHighResBitmap = (hasFeature(features, (short) 15));
        hasTextToSpeech = (hasFeature(features, (short) 16));
        hasBackgroundMessages = (hasFeature(features, (short) 18));
        hasAltServer = (hasFeature(features, (short) 19));
        hasRouteBoost = (hasFeature(features, (short) 8));
        hasCompassMode = (hasFeature(features, (short) 4));


        Services.logger.log("has TI:      " + hasTrafficInfo);
        Services.logger.log("has SC:      " + hasSpeedCameras);
        Services.logger.log("has TBT:     " + hasTurnByTurn);
        Services.logger.log("has AB:      " + hasAddressBook);
        Services.logger.log("has SL:      " + hasSpeedLimit);
        Services.logger.log("has JV:      " + hasJavaVoice);
        Services.logger.log("has HBRD:    " + hasHighResBitmap);
        Services.logger.log("has TTS:     " + hasTextToSpeech);
        Services.logger.log("has BBM:     " + hasBackgroundMessages);
        Services.logger.log("has ALTSRVR: " + hasAltServer);
    }

    public boolean isAbEnabled() {
        return hasAddressBook;
    }

    public String getVoice() {
        return getLanguage().voiceId;
    }

    public boolean isImperialUnits() {
        // Reads the language field directly, so it relies on getLanguage having resolved it first.
        return imperialUnits && language.usesAbbreviatedUnits;
    }

    public void setImperialUnits(boolean imperialUnits) {
        this.imperialUnits = imperialUnits;
    }

    public boolean isTime12h() {
        return time12h && language.usesSpokenNumbers;
    }

    public void setTime12h(boolean time12h) {
        this.time12h = time12h;
    }

    public boolean isDemoMode() {
        // Demo mode counts only while turn-by-turn is enabled, whatever the stored flag says.
        return demoMode && turnByTurnEnabled;
    }

    public void setDemoMode(boolean demoMode) {
        // Acts only when the requested value differs from the effective one, and the stored value
        // is masked with turnByTurnEnabled.
        if (Settings.getInstance().isDemoMode() != demoMode) {
            boolean noPowerSave = Util.canLocate();
            this.demoMode = demoMode && turnByTurnEnabled;
            NavigationService n = AppCore.getInstance().navigation;
            boolean drivingSimulate = !Util.canLocate() && noPowerSave;
            if (n.isRunning() && drivingSimulate) {
                n.stop();
            }
        }
    }

    public boolean isAutoRerouteEnabled() {
        // Demo mode forces this off without touching the stored preference, which applies again
        // once demo mode ends.
        return autoRerouteEnabled && !isDemoMode();
    }

    public void setAutoReroute(boolean autoReroute) {
        // Changes are ignored while demo mode is on, so the stored preference survives it; the
        // setters below follow the same rule.
        if (!isDemoMode()) {
            this.autoRerouteEnabled = autoReroute;
        }
    }

    public boolean isKeepScreenOn() {
        return keepScreenOn && !isDemoMode();
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        if (!isDemoMode()) {
            this.keepScreenOn = keepScreenOn;
        }
    }

    public void setShowMarkers(boolean showMarkers) {
        if (!isDemoMode()) {
            this.showMarkers = showMarkers;
        }
    }

    public boolean isShowMarkers() {
        // Needs the stored preference, the speed-camera feature and demo mode off.
        return showMarkers && hasSpeedCameras && !isDemoMode();
    }

    public boolean isSpeedCameraWarning() {
        return speedCameraWarning && hasSpeedCameras;
    }

    public void setSpeedCameraWarning(boolean speedCameraWarning) {
        this.speedCameraWarning = speedCameraWarning;
    }

    public boolean isShowAlerts() {
        return showAlerts && hasTrafficInfo && !isDemoMode();
    }

    public void setShowAlerts(boolean showAlerts) {
        if (!isDemoMode()) {
            this.showAlerts = showAlerts;
        }
    }

    public boolean isVoiceEnabled() {
        // Combines showPoi with the text-to-speech feature, and demo mode forces it off.
        return showPoi && hasTextToSpeech && !isDemoMode();
    }

    public void setShowPoi(boolean showPoi) {
        if (!isDemoMode()) {
            this.showPoi = showPoi;
        }
    }

    public int getDayColor() {
        // Returns 0 while traffic info is missing or demo mode is on; the stored color is kept.
        return hasTrafficInfo && !isDemoMode() ? dayColor : 0;
    }

    public int getNightColor() {
        return hasTrafficInfo && !isDemoMode() ? nightColor : 0;
    }

    public void setDayColor(int dayColor) {
        if (!isDemoMode()) {
            this.dayColor = dayColor;
        }
    }

    public void setNightColor(int nightColor) {
        if (!isDemoMode()) {
            this.nightColor = nightColor;
        }
    }

    public long getMaxMapSize() {
        return 131071;
    }

    public void setPendingLocale(String country, String language, String region) {
        this.pendingCountry = country;
        this.pendingLanguage = language;
        this.pendingRegion = region;
    }

    /**
     * Copies the three pending values into country, defaultCountry and homeCountry in that order;
     * values never set are still null and are copied as null.
     */
    public void applyPendingLocale() {
        country = pendingCountry;
        defaultCountry = pendingLanguage;
        homeCountry = pendingRegion;
    }

    public boolean isRightToLeft() {
        return getLanguage().shortSpeech;
    }

    public String getRegionCode() {
        return getLanguage().countryCode;
    }

    /**
     * Clears the cached tiles of each zoom level whose new range differs from the current one,
     * including levels not known before, since getTileRange returns -1 for those. The comparison
     * uses the old table because the field is replaced only after the loop. With current [[3,10]]
     * and new [[3,12],[4,5]], zoom levels 3 and 4 are both cleared. Each row needs at least two
     * columns.
     */
    public void setTileRanges(int[][] tileRanges) {
        for (int i = 0; i < tileRanges.length; i++) {
            int zoom = tileRanges[i][0];
            if (getTileRange(zoom) != tileRanges[i][1]) {
                MapCache.clearZoomLevel(zoom);
            }
        }
        this.tileRanges = tileRanges;
    }

    /**
     * Returns the range of the first row with this zoom level, or -1 when no row matches.
     */
    public int getTileRange(int zoomLevel) {
        for (int i = 0; i < tileRanges.length; i++) {
            if (tileRanges[i][0] == zoomLevel) {
                return tileRanges[i][1];
            }
        }
        return -1;
    }

    /**
     * Tests one bit of the mask; index 5 checks the mask value 32. Only indexes 0 to 63 address
     * distinct bits of a long.
     */
    public boolean hasFeature(long features, short index) {
        return (features & (1L << index)) != 0;
    }

    public boolean isReady() {
        return true;
    }
}

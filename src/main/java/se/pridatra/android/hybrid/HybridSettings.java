/*
 * Keeps hybrid map storage settings in static fields that are loaded lazily from the block
 * numbered 13 on first use and written back by save after each change. Mode, root path, extra path
 * and path list are held under the class lock by the synchronized methods. isEnabled resolves the
 * root path once per process and replaces an undecided or on mode with whether geo data is
 * actually available. setEnabled stops the map manager when hybrid mode is switched off.
 */
package se.pridatra.android.hybrid;

import android.os.Environment;

import se.pridatra.android.client.Application;
import se.pridatra.core.AppCore;
import se.pridatra.core.Settings;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;
import se.pridatra.util.PersistenceStore;
import se.pridatra.util.Util;

public final class HybridSettings {
	/**
	 * Stays null whenever enabled is false: load clears it in that case, and setRootPath sets
	 * enabled along with it.
	 */
	private static String rootPath;
	private static String extraPath = "";
	private static String[] paths;
	private static boolean enabled;
	private static boolean loaded;
	// 0 = off, 1 = on, 2 = not determined yet
	private static byte mode = 2;
	private static boolean rootResolved = false;

	/**
	 * Gives "myMaps/hybrid/"; getTempDir gives "myMaps/tmphybrid/".
	 */
	public static String getHybridDir() {
		return "myMaps/" + getHybridFolder() + "/";
	}

	public static String getTempDir() {
		return "myMaps/" + getTempFolder() + "/";
	}

	/**
	 * Writes the record as a zero int, mode, enabled, root (empty when disabled), extra path and
	 * path array (empty when null), the order load reads back.
	 */
	public synchronized static void save() {
		load();
		final DataWriter writer = new DataWriter();
		try {
			writer.writeInt(0);
			writer.writeByte(mode);
			writer.writeBoolean(enabled);
			writer.writeByteString(enabled ? rootPath : "");
			writer.writeByteString(extraPath);
			writer.writeStringArray(paths != null ? paths : new String[0]);
			PersistenceStore.writeBlock(13, writer.toByteArray(), true);
		} catch (final Exception e) {
			Services.logger.info("Save hybrid settings failed; " + e.getMessage());
		}
	}

	/**
	 * Reads at most once per process, because loaded is set even when the block is missing or
	 * broken; fields are assigned only after every read succeeds, so a bad record leaves all of
	 * them at their defaults.
	 */
	private static void load() {
		if (!loaded) {
			final byte[] data = PersistenceStore.readBlock(13);
			if (data != null) {
				final DataReader reader = new DataReader(data, false);
				try {
					reader.readInt();
					final byte tmpMode = reader.readByte();
					final boolean tmpEnabled = reader.readBoolean();
					final String tmpRootPath = reader.readTinyString();
					final String tmpExtraPath = reader.readTinyString();
					final String[] tmpPaths = reader.readStringArray();
					// An empty stored array becomes null again, mirroring save, which writes null
					// as empty.
					paths = tmpPaths.length > 0 ? tmpPaths : null;
					enabled = tmpEnabled;
					rootPath = tmpEnabled ? tmpRootPath : null;
					extraPath = tmpExtraPath;
					mode = tmpMode;
				} catch (final Exception e) {
					Services.logger.info("Read hybrid settings failed; " + e.getMessage());
				}
			}
			loaded = true;
		}
	}

	public static String getHybridFolder() {
		return "hybrid";
	}

	public static String getTempFolder() {
		return "tmphybrid";
	}

	/**
	 * The only candidate is the external storage directory; a saved root is used only when it
	 * matches that directory ignoring case, and otherwise the result is "mnt/sdcard", or on QNX
	 * the external storage directory.
	 */
	public static String findRootDir() {
		final String paths[] = new String[] { 
				Environment.getExternalStorageDirectory().toString()
		};
		String savedRoot = getSavedRoot();
		String res = "mnt/sdcard";
		if (Application.isQnx) {
			res = null;
		}
		if (savedRoot != null) {
			// Find the saved root path in the current list of removable roots
			for (int i = 0; i < paths.length; i++) {
				Services.logger.info("Cardpaths: " + paths[i]);
				Services.logger.info("savedRoot: " + savedRoot);
				if (savedRoot.equalsIgnoreCase(paths[i])) {
					res = savedRoot;
					Services.logger.info("Root: " + res);
					break;
				}
			}
		}
		if (res == null && paths.length > 0) {
			res = paths[0];
			Services.logger.info("Root: " + res);
		}
		return res;
	}

	public synchronized static boolean isEnabled() {
		// Without a high-resolution bitmap, the answer is always false and nothing is loaded.
		if (!AppCore.getInstance().locationSettings.hasHighResBitmap) {
			return false;
		}
		load();
		// In undecided mode, on mode, or demo mode, geo-data availability decides; undecided with
		// data present sets mode to 1 and returns true, while demo with mode 0 returns
		// availability but leaves mode at 0.
		if (mode == 2 || mode == 1 || Settings.getInstance().isDemoMode()) {
			// The root is set, and therefore saved, once per process, before availability is
			// checked.
			if (!rootResolved) {
				if (Application.isQnx) {
					setRootPath(findRootDir());
				}
				else {
					setRootPath("sdcard");
				}
				rootResolved = true;
			}
			final boolean value = HybridMapManager.getInstance().isGeoDataAvailable();
			final byte res = value ? (byte) 1 : (byte) 0;
			if (mode == 2 || mode == 1) {
				mode = res;
			}
			return res == 1;
		}
		return mode == 1;
	}

	public synchronized static void setEnabled(final boolean set) {
		// Requests are ignored without a high-resolution bitmap or in demo mode.
		if (AppCore.getInstance().locationSettings.hasHighResBitmap && !Settings.getInstance().isDemoMode()) {
			if (mode == 2) {
				isEnabled(); // Updates the mode
			}
			// The close thread is started only when switching from on to off.
			if (mode == 1 && !set) {
				HybridMapManager.getInstance().startCloseThread();
			}
			final byte newMode = set ? (byte) 1 : (byte) 0;
			// Saves only when the mode actually changes, while the mode update in isEnabled is
			// kept only in memory.
			if (mode != newMode) {
				mode = newMode;
				save();
			}
		}
	}

	public synchronized static String getSavedRoot() {
		load();
		return enabled ? rootPath : null;
	}

	public synchronized static void setRootPath(final String newRoot) {
		load();
		// A null root is ignored and the previous root is kept.
		if (newRoot != null) {
			enabled = true;
			rootPath = newRoot;
			save();
		}
	}

	public synchronized static String getExtraPath() {
		load();
		return extraPath;
	}

	public synchronized static void refreshExtraPath() {
		load();
		// Replaces the extra path with the current date formatted by Util and persists it.
		extraPath = Util.formatDate(Services.clock.now(), false);
		save();
	}

	public static void clearExtraPath() {
		extraPath = "";
	}

	public synchronized static String[] getPaths() {
		load();
		// Returns the stored array itself, so changes made by the caller reach these settings
		// without a save.
		return paths;
	}

	public synchronized static void setPaths(final String[] newPaths) {
		load();
		paths = newPaths;
		save();
	}
}

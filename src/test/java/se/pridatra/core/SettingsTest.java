/*
 * Exercises Settings persistence against the platform file store under Robolectric. One test
 * changes the live core's settings and saves them at once. It then compares store block 4 with
 * what toBytes gives and feeds those bytes into a newly built instance. startCore and discardCore
 * are public so other test classes in the same sandbox can reset and restart the shared AppCore;
 * discardCore has to run before startCore whenever an earlier class may have left a core built
 * with another config. A second test checks that adding a recent destination collapses entries
 * with the same name.
 */
package se.pridatra.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.content.Context;

import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.loader.FilePersistence;
import se.pridatra.android.client.loader.PlatformLogger;
import se.pridatra.android.client.loader.SoundPlayer;
import se.pridatra.android.client.loader.TimeFactory;
import se.pridatra.android.client.loader.TrigTable;
import se.pridatra.android.client.location.LocationHandler;
import se.pridatra.core.model.AbstractNotificationManager;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.ItemTable;
import se.pridatra.model.Page;
import se.pridatra.model.Waypoint;
import se.pridatra.request.DataReader;
import se.pridatra.route.RouteInfo;
import se.pridatra.route.TrafficMessage;
import se.pridatra.support.Services;
import se.pridatra.util.PersistenceStore;
import se.pridatra.util.Warning;

/**
 * The user settings as the core keeps them: saved through the settings block of the platform's
 * file store and read back at the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsTest {

	/** Installs the platform services as the application does and starts the core once. */
	public static void startCore() {
		// Both the file store and the sound player are built on the Robolectric application
		// context, which is the only Context a JVM test has.
		Context ctx = RuntimeEnvironment.getApplication();
		// Services.install takes its services by position; nulls are passed for the slots these
		// tests do not use.
		Services.install(null, null, new PlatformLogger(), new TrigTable(), null,
				new FilePersistence(ctx), null, new SoundPlayer(ctx), null, new TimeFactory());
		// The listener ignores positions and events and only supplies the configuration, read from
		// config.properties on the test class path.
		AppCore.initialize(new CoreListener() {
			public void onPosition(Waypoint pos) {}
			public void onEvent(byte eventId, Object obj) {}
			public DataReader getConfig() {
				return new DataReader(getClass().getResourceAsStream("/config.properties"), false);
			}
		}, null, null, new AbstractNotificationManager() {
			public void onBinaryEvent(RouteInfo routeInfo) {}
			public void onStateEvent(TrafficMessage message) {}
			public void onCameraWarning(Warning warning) {}
			public void onStateChanged(TrafficMessage message) {}
			public void onDataChanged(Warning warning) {}
			public void onCameraDistance(Warning warning) {}
			public void onStart() {}
			public void onStop() {}
		});
	}

	/**
	 * Drops the core kept in this sandbox by an earlier test class (its timer thread ends), so the
	 * next initialize builds one with the caller's config and listeners instead of keeping that one.
	 */
	public static void discardCore() throws Exception {
		// The private static singleton field is reached by reflection, so renaming it in AppCore
		// makes this throw NoSuchFieldException during class setup.
		Field instance = AppCore.class.getDeclaredField("instance");
		instance.setAccessible(true);
		AppCore core = (AppCore) instance.get(null);
		// Both checks cover a sandbox where no core was initialised yet, or one whose events
		// thread was never created.
		if (core != null && core.events != null) {
			core.events.interrupt();
		}
		// The core was read from the field first so its thread could be interrupted; only then is
		// the field cleared.
		instance.set(null, null);
		// A settings save scheduled on that core's timer dies with it; the next change schedules its own.
		Field saveScheduled = Settings.class.getDeclaredField("saveScheduled");
		saveScheduled.setAccessible(true);
		// No Settings may exist yet in this sandbox, and the flag is reset only on an existing
		// instance.
		if (Settings.getInstance() != null) {
			saveScheduled.set(Settings.getInstance(), false);
		}
		// The GPS thread an earlier test's screens started would feed its no-fix positions into the next core;
		// the next screen starts its own
		// (before a sandbox's first test there is no main looper yet, so no screen has run in it).
		if (android.os.Looper.getMainLooper() == null) {
			return;
		}
		// locationHandler is static on BaseActivity, so it is read and written with a null target.
		Field gps = BaseActivity.class.getDeclaredField("locationHandler");
		gps.setAccessible(true);
		// The thread is stopped before the field is cleared, so a running handler is not left
		// unreachable.
		if (gps.get(null) != null) {
			((LocationHandler) gps.get(null)).stopGpsThread();
			gps.set(null, null);
		}
	}

	/**
	 * Runs once before any setUp in this class, so the first startCore builds a core with this
	 * class's listeners.
	 */
	@BeforeClass
	public static void freshCore() throws Exception {
		discardCore();
	}

	@Before
	public void setUp() {
		// Runs before every test, so Services and the core are in place before a test calls
		// AppCore.getInstance().
		startCore();
	}

	/** A second Settings, as the next start of the program builds it. */
	private static Settings nextStart() throws Exception {
		// The constructor is opened by reflection; the result is a Settings separate from the one
		// the live core holds.
		Constructor<Settings> c = Settings.class.getDeclaredConstructor();
		c.setAccessible(true);
		Settings s = c.newInstance();
		// loadConfig runs as it would at start-up, before the caller feeds in saved bytes with
		// loadFromBytes.
		s.loadConfig();
		return s;
	}

	@Test
	public void settingsSavedAndReadBackWhole() throws Exception {
		// The live core's Settings is used so that saveNow writes through the installed
		// FilePersistence.
		Settings s = AppCore.getInstance().locationSettings;
		// The colours are not asserted one by one; the whole-array comparisons below cover them.
		s.setDayColor(0xFF8800);
		s.setNightColor(0x203040);
		// Each of these values is above 65535, so a field stored in two bytes would read back
		// different and the assertions below would fail.
		s.centerX = 70000;
		s.centerY = 123456;
		s.timeZoneOffset = 70001;
		s.downloadCount = 70002;
		s.favorites = new Vector();
		s.favorites.addElement(new Page((byte) 3, "Home", null, new GeoPoint(5912345, 1812345)));
		s.addRecentDestination(new Page((byte) 5, "Work", null, new GeoPoint(4820820, 1637380)));
		s.addRecentSearch(new Page((byte) 5, "Graz", null, new GeoPoint(4707070, 1543950)));
		// recentNames is static and shared across tests, so it is emptied first. Adding Linz and
		// then Wien leaves Wien at index 0 after the reload, the newest first.
		ItemTable.recentNames.removeAllElements();
		ItemTable.addRecent("Linz");
		ItemTable.addRecent("Wien");
		// saveNow writes immediately rather than waiting for a scheduled save, so block 4 already
		// holds the data on the next read.
		s.saveNow();

		byte[] saved = PersistenceStore.readBlock(4);
		// The block must hold exactly the bytes toBytes produces, with nothing before or after
		// them.
		assertArrayEquals(s.toBytes(), saved);

		// Emptied again so the names asserted below can only come from the loaded bytes.
		ItemTable.recentNames.removeAllElements();
		Settings back = nextStart();
		back.loadFromBytes(saved);

		assertEquals(70000, back.centerX);
		assertEquals(123456, back.centerY);
		assertEquals(70001, back.timeZoneOffset);
		assertEquals(70002, back.downloadCount);
		assertEquals(5912345, ((Page) back.favorites.elementAt(0)).location.getLatitudeMicro());
		assertEquals(1637380, ((Page) back.recentDestinations.elementAt(0)).location.getLongitudeMicro());
		assertEquals(4707070, ((Page) back.recentSearches.elementAt(0)).location.getLatitudeMicro());
		assertEquals("Wien", ItemTable.recentNames.elementAt(0));
		assertEquals("Linz", ItemTable.recentNames.elementAt(1));
		// Everything read comes out again as it was saved.
		assertArrayEquals(saved, back.toBytes());
	}

	@Test
	public void recentDestinationKeepsOneEntryPerName() throws Exception {
		// A separate instance is used so the list holds only the three entries added here.
		Settings s = nextStart();
		GeoPoint p = new GeoPoint(4820820, 1637380);
		// The list is filled directly, without addRecentDestination, so it starts out holding a
		// duplicate Work.
		s.recentDestinations.addElement(new Page((byte) 5, "Work", null, p));
		s.recentDestinations.addElement(new Page((byte) 5, "Work", null, p));
		s.recentDestinations.addElement(new Page((byte) 5, "Home", null, p));

		// The list starts as [Work, Work, Home] and ends as [Work, Home]: both earlier Work
		// entries are gone and the new one sits first.
		s.addRecentDestination(new Page((byte) 5, "Work", null, p));

		assertEquals(2, s.recentDestinations.size());
		assertEquals("Work", ((Page) s.recentDestinations.elementAt(0)).getName());
		assertEquals("Home", ((Page) s.recentDestinations.elementAt(1)).getName());
	}
}

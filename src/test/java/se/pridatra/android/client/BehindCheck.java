package se.pridatra.android.client;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import se.pridatra.core.AppCore;
import se.pridatra.core.SettingsTest;
import se.pridatra.request.UserManager;
import se.pridatra.standin.StandInServer;

/**
 * Test support for the jobs behind the licence check: starts the stand-in server on a free port and the
 * core pointed at it, gives UserManager the session values of a registered client (with a key that no
 * checksum passes) and sets the readiness that the start would have set. Screens then open as usual.
 */
public final class BehindCheck {

	public static final String SESSION_KEY = "ABCDEFGH00";

	private BehindCheck() {
	}

	/** The stand-in on a free port and a new core that talks to it. */
	@SuppressWarnings("unchecked")
	public static StandInServer start() throws Exception {
		SettingsTest.discardCore();
		// A fresh run: nothing synced yet, no platform services of an earlier run.
		setStatic(se.pridatra.request.Favourites.class, "instance", null);
		setStatic(se.pridatra.request.Favourites.class, "dataReady", false);
		se.pridatra.model.ItemTable.modifiedCount = 0;
		setStatic(se.pridatra.android.client.activity.BaseActivity.class, "locationHandler", null);
		setStatic(se.pridatra.android.client.util.PopupQueue.class, "popupQueue", null);
		StandInServer server = new StandInServer("navi");
		int port = server.start(0);
		Application.coreReady = false;
		((Application) RuntimeEnvironment.getApplication()).initCore();
		// A request of the earlier core that ended while no core was there failed before it left the
		// active list, and would keep the new core from ever being idle; the ones still running finish
		// with the new core.
		se.pridatra.request.Request.activeRequests.clear();
		AppCore core = AppCore.getInstance();
		Field props = AppCore.PropertyStore.class.getDeclaredField("props");
		props.setAccessible(true);
		((Hashtable<String, String>) props.get(core.settings)).put("configServerPort", String.valueOf(port));
		UserManager user = core.networkHandler;
		user.baseKey = "7312345678";
		user.userKey = SESSION_KEY;
		user.keyType = 0;
		// The screen's own readiness check starts the platform services; the key check counts as passed.
		Application.networkReady = true;
		return server;
	}

	private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Opens a screen and lets the main looper and the app's threads run for a while. */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return activity;
	}

	/** Lets the main looper and the app's threads (requests to the stand-in) run for about a second. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}
}

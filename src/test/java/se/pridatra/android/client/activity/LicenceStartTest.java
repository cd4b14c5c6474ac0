/*
 * Starts the launcher screen under Robolectric in two states. In the first, the core is discarded
 * and a plain StandInServer runs on a free port; MainActivity hands over to SetupActivity, whose
 * licence request reaches the server once the port is written into the core's settings. The test
 * then polls until the refusal text appears. In the second, started behind BehindCheck,
 * MainActivity goes straight to ShowMapActivity.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.A1Navi.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.BehindCheck;
import se.pridatra.core.AppCore;
import se.pridatra.core.SettingsTest;
import se.pridatra.standin.StandInServer;
import se.pridatra.util.Util;

/**
 * The start: on a new device the setup wizard ends at the stand-in's licence refusal; behind the
 * check the launcher opens the map and clears the back stack.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceStartTest {

	/**
	 * Each test starts the server in its own way; stop expects every test to have set this field.
	 */
	private StandInServer server;

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void newDeviceEndsAtTheShownRefusal() throws Exception {
		// discardCore and the two cleared flags put the app back to a first start, so MainActivity
		// routes to setup.
		SettingsTest.discardCore();
		Application.coreReady = false;
		Application.networkReady = false;
		server = new StandInServer("navi");
		// Port 0 lets the server pick a free port, which start returns.
		int port = server.start(0);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());

		// The port is written into the settings before SetupActivity is built, so the setup's
		// request goes to this server.
		setServerPort(port);
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
		TextView text = (TextView) setup.findViewById(R.id.eulaText);
		String refusal = Util.describeCode((byte) 61, null);
		// Polls up to 100 times with 50 ms sleeps, about 5 s. The main looper is idled so the
		// answer can reach the view, and the view is looked up again each round.
		for (int i = 0; i < 100 && !refusal.equals(text.getText().toString()); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
			text = (TextView) setup.findViewById(R.id.eulaText);
		}
		assertEquals(refusal, text.getText().toString());
		// After the refusal, the continue button stays disabled and neither a valid key nor
		// network readiness exists.
		assertFalse(setup.findViewById(R.id.continueButton).isEnabled());
		assertFalse(AppCore.getInstance().networkHandler.hasValidKey());
		assertFalse(Application.networkReady);
	}

	@Test
	public void behindTheCheckTheLauncherOpensTheMapAndClearsTheBackStack() throws Exception {
		server = BehindCheck.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ShowMapActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@SuppressWarnings("unchecked")
	private static void setServerPort(int port) throws Exception {
		// props is private in AppCore.PropertyStore; the port is put straight into its Hashtable
		// as a string.
		Field props = AppCore.PropertyStore.class.getDeclaredField("props");
		props.setAccessible(true);
		((Hashtable<String, String>) props.get(AppCore.getInstance().settings)).put("configServerPort", String.valueOf(port));
	}
}

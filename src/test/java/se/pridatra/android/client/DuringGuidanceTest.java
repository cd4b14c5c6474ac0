package se.pridatra.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.DestinationInfoActivity;
import se.pridatra.android.client.activity.GuidanceActivity;
import se.pridatra.android.client.location.LocationHandler;
import se.pridatra.core.AppCore;
import se.pridatra.core.NavigationService;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Page;
import se.pridatra.route.TrafficSituation;
import se.pridatra.speech.DriveRoute;
import se.pridatra.standin.StandInServer;
import se.pridatra.util.Util;

/**
 * What happens while guidance runs: the route's traffic and its card, avoiding an incident, speed
 * warnings, map-error reports, stops added. The route runs 1 km north from the start, then east to
 * the destination; the stand-in's urgent accident on the A7 at Linz (data/traffic.txt) lies on it,
 * 778 m from the start.
 */
@RunWith(RobolectricTestRunner.class)
public class DuringGuidanceTest {

	/** The start, 1e5 degrees. */
	private static final int LAT = 4830000;
	private static final int LON = 1428580;

	private StandInServer server;
	private NavigationService navigation;
	private ActivityController<GuidanceActivity> screen;

	@Before
	public void setUp() throws Exception {
		server = BehindCheck.start();
		navigation = AppCore.getInstance().navigation;
		stopIntake();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		stopIntake();
	}

	/** The screens' location intake is static: one left by an earlier test stops. */
	private static void stopIntake() throws Exception {
		Field intake = BaseActivity.class.getDeclaredField("locationHandler");
		intake.setAccessible(true);
		if (intake.get(null) != null) {
			((LocationHandler) intake.get(null)).stopGpsThread();
			intake.set(null, null);
		}
	}

	@Test
	public void anIncidentOnTheRouteShowsItsCardAndItsDelay() throws Exception {
		GuidanceActivity guidance = guide();
		drive(100, 0, 10);
		BehindCheck.settle();

		View card = guidance.findViewById(R.id.frontNotificationPanel);
		assertEquals(View.VISIBLE, card.getVisibility());
		assertEquals("Accident on the bridge, right lane closed.", text(card, R.id.header));
		assertEquals("700 m - 900 m", text(card, R.id.text1));
		// The four steps round it (444 m) at walking pace instead of 50 km/h.
		assertEquals(288, navigation.getTrafficDelay());
		assertEquals(Util.formatClock(navigation.getRemainingTime(), true, 1), text(guidance.findViewById(R.id.guidance_panel), R.id.guidance_arrival_text));
	}

	@Test
	public void avoidingTheIncidentBringsARouteRoundIt() throws Exception {
		GuidanceActivity guidance = guide();
		drive(100, 0, 10);
		BehindCheck.settle();
		DriveRoute first = navigation.getRoute();
		TrafficSituation traffic = first.getActiveProfile();

		guidance.findViewById(R.id.frontNotificationPanel).findViewById(R.id.avoid_button).performClick();
		BehindCheck.settle();
		assertNull(traffic.findMessageById(1004));
		Intent detour = shadowOf(guidance).getNextStartedActivity();
		assertTrue(detour.getBooleanExtra("detour", false));
		screen.newIntent(detour);
		assertEquals(View.VISIBLE, guidance.findViewById(R.id.avoidTrafficPanel).getVisibility());
		guidance.findViewById(R.id.acceptRouteButton).performClick();
		BehindCheck.settle();

		DriveRoute rerouted = navigation.getRoute();
		assertNotSame(first, rerouted);
		// East first, away from the accident, then north.
		assertEquals(rerouted.getPoint(0).latitude, rerouted.getPoint(1).latitude, 1e-6);
		assertTrue(rerouted.getPoint(1).longitude > rerouted.getPoint(0).longitude);
	}

	@Test
	public void aSpeedOverTheLimitWarns() throws Exception {
		GuidanceActivity guidance = guide();
		drive(100, 0, 25);
		BehindCheck.settle();
		System.out.println("DBG loaded=" + navigation.isRouteLoaded() + " limit=" + navigation.getSpeedLimit() + " match=" + navigation.findRouteMatch(navigation.getCurrentPosition()) + " maps=" + navigation.getRoute().cachedMaps.size() + " pos=" + AppCore.getInstance().mapController.getLastPosition() + " speed=" + AppCore.getInstance().mapController.getLastPosition().speed + " style=" + se.pridatra.core.Settings.getInstance().uiStyle);
		for (Object m : navigation.getRoute().cachedMaps.values()) System.out.println("DBG map " + ((se.pridatra.nav.route.RouteData) m).bounds);

		View card = guidance.findViewById(R.id.frontNotificationPanel);
		assertEquals(View.VISIBLE, card.getVisibility());
		assertEquals(Util.getString(1089), text(card, R.id.header));
	}

	/** From the place's page, "drive" with a fix at the start; the guidance screen that opens. */
	private GuidanceActivity guide() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DestinationInfoActivity.class);
		DestinationInfoActivity.putPage(intent, new Page((byte) 3, "Home", null, new GeoPoint(LAT + 900, LON + 540)));
		DestinationInfoActivity info = BehindCheck.open(DestinationInfoActivity.class, intent);
		drive(0, 0, 10);
		info.findViewById(R.id.destination_info_navigate).performClick();
		BehindCheck.settle();
		Intent next = shadowOf(info).getNextStartedActivity();
		assertNotNull(next);
		screen = Robolectric.buildActivity(GuidanceActivity.class, next).setup();
		BehindCheck.settle();
		return screen.get();
	}

	/** A fix from the GPS provider at an offset (1e5 degrees) from the start, at a speed in m/s. */
	private void drive(int dLat, int dLon, float speed) throws InterruptedException {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude((LAT + dLat) / 1e5);
		fix.setLongitude((LON + dLon) / 1e5);
		fix.setAccuracy(5);
		fix.setSpeed(speed);
		fix.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).simulateLocation(fix);
		for (int i = 0; i < 20 && Math.abs(AppCore.getInstance().mapController.getLastPosition().latitude - fix.getLatitude()) > 3e-4; i++) {
			Thread.sleep(25);
		}
		for (int i = 0; i < 4; i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}

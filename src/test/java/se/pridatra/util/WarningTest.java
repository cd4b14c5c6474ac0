/*
 * Checks two values shown to the driver against a freshly started AppCore: the distance to a
 * camera ahead of the last position, and the clock text for a time of day. The core is discarded
 * once before the class and started before each test through SettingsTest's helpers, so the class
 * does not inherit a core left by other test classes.
 */
package se.pridatra.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.pridatra.core.AppCore;
import se.pridatra.core.SettingsTest;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Waypoint;
import se.pridatra.support.Services;

/**
 * Distances and times shown to the driver, computed through the installed maths and time services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WarningTest {

	@BeforeClass
	public static void freshCore() throws Exception {
		SettingsTest.discardCore();
	}

	@Before
	public void setUp() {
		SettingsTest.startCore();
	}

	@Test
	public void cameraDistanceIsTheDistanceAhead() {
		// Headings count from east, so 90 is north; the camera is about 300 m further north.
		AppCore.getInstance().mapController.setLastPositionWithOrigin(new Waypoint(48.0f, 16.0f, 90), 3);
		Warning warning = new Warning(2, 50, 300, (byte) 50);
		// 0.0027 degrees of latitude is about 0.0027 × 111 km ≈ 300 m, hence the expected 300 with
		// a 2 m tolerance.
		warning.cameraPosition = new GeoPoint(48.0027f, 16.0f);

		assertEquals(300, warning.getCameraDistance(), 2);
	}

	@Test
	public void clockShowsHourOfDay() {
		Calendar c = Calendar.getInstance();
		// The date itself does not matter; 15:05 checks that the hour is shown in 24-hour form.
		c.set(2026, Calendar.MARCH, 3, 15, 5, 0);
		assertEquals("15:05", Util.formatTimeOfDay(Services.clock.fromMillis(c.getTimeInMillis())));
	}
}

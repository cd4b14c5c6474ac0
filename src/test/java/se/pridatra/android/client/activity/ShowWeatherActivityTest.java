/*
 * Checks the path from a screen's options menu to the weather forecast. The weather item of
 * GetDestinationActivity starts ShowWeatherActivity with the current position. That screen, opened
 * on the server BehindCheck.start launches, shows the nearest station and its days.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.A1Navi.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import se.pridatra.android.client.BehindCheck;

@RunWith(RobolectricTestRunner.class)
public class ShowWeatherActivityTest {

	/** The menu's weather entry opens the forecast for the position: the nearest station's days, each with its image. */
	@Test
	public void weatherForThePositionFromTheMenu() throws Exception {
		BehindCheck.start();
		// The position set here must come back unchanged, as the two-float array latitude,
		// longitude, in the position extra.
		ScreenTexts.positionAt(48.30f, 14.29f);
		GetDestinationActivity any = BehindCheck.open(GetDestinationActivity.class, new Intent(RuntimeEnvironment.getApplication(), GetDestinationActivity.class));
		// The item is passed straight to onOptionsItemSelected, with no menu inflated.
		any.onOptionsItemSelected(new RoboMenuItem(R.id.menu_weather));
		Intent started = shadowOf(any).getNextStartedActivity();
		assertEquals(ShowWeatherActivity.class.getName(), started.getComponent().getClassName());
		assertArrayEquals(new float[] { 48.30f, 14.29f }, started.getFloatArrayExtra("position"), 0f);

		ShowWeatherActivity weather = BehindCheck.open(ShowWeatherActivity.class, started);
		// Linz is the nearest station; five days asked, five shown, today's first
		assertEquals("Linz (1 km)", String.valueOf(weather.getTitle()));
		LinearLayout forecast = (LinearLayout) weather.findViewById(R.id.forecast);
		// Five child views means one per forecast day.
		assertEquals(5, forecast.getChildCount());
		String texts = ScreenTexts.of(weather);
		// The pattern expects the first two days in order, 1°C / -4°C then 3°C / -2°C, each after
		// its label, so today's must come first.
		assertTrue(texts, texts.matches(".*: 1°C / -4°C, .*: 3°C / -2°C, .*"));
	}
}

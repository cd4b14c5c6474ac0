/*
 * Drives the traffic screens under Robolectric. Each test starts the app with BehindCheck, fixes
 * the position through ScreenTexts, opens a screen and reads its list rows or its visible texts.
 * The list rows are TrafficItem objects, and their messages carry the ids the assertions check. A
 * row click only records the Intent for TrafficDetailsActivity, which the test then opens itself.
 * The avoid test puts a hand-built route into NavigationService before it opens the details, so
 * the details screen sees an active route that holds the same TrafficSituation the list came from.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.A1Navi.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.BehindCheck;
import se.pridatra.core.AppCore;
import se.pridatra.core.NavigationService;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Page;
import se.pridatra.route.TrafficMessage;
import se.pridatra.route.TrafficSituation;
import se.pridatra.speech.DriveRoute;

@RunWith(RobolectricTestRunner.class)
public class TrafficScreensTest {

	/**
	 * Builds an explicit intent on the Robolectric application context, in the form
	 * BehindCheck.open takes.
	 */
	private static Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	/**
	 * Takes the list as the first child of the more_content container; if another view came first,
	 * the cast would throw ClassCastException.
	 */
	private static ListView list(ShowTrafficActivity screen) {
		return (ListView) ((ViewGroup) screen.findViewById(R.id.more_content)).getChildAt(0);
	}

	/** The traffic around the position (traffic10 for the area), then one incident's details (details2). */
	@Test
	public void trafficAroundThePositionAndAnIncidentsDetails() throws Exception {
		BehindCheck.start();
		ScreenTexts.positionAt(48.2082f, 16.3738f);
		ShowTrafficActivity screen = BehindCheck.open(ShowTrafficActivity.class, intent(ShowTrafficActivity.class));

		// the three incidents in Vienna; the ones in Linz and Stockholm lie outside the area
		ListView list = list(screen);
		// getCount includes footer rows, which are not incidents, so they are subtracted before
		// comparing with the three incidents.
		assertEquals(3, list.getCount() - list.getFooterViewsCount());
		assertEquals(1001, ((se.pridatra.android.client.widget.TrafficItem) list.getItemAtPosition(0)).getMessage().messageId);
		// Checks only that a "3" appears somewhere in the screen's texts; the texts themselves
		// serve as the failure message.
		assertTrue(ScreenTexts.of(screen), ScreenTexts.of(screen).contains("3"));

		// The click goes through the list's click listener, and getNextStartedActivity then
		// returns the Intent that listener started, without running it.
		shadowOf(list).performItemClick(0);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(TrafficDetailsActivity.class.getName(), next.getComponent().getClassName());
		// The Intent from the click is reused, so the details screen gets whatever extras the list
		// put on it.
		TrafficDetailsActivity details = BehindCheck.open(TrafficDetailsActivity.class, next);
		String texts = ScreenTexts.of(details);
		assertTrue(texts, texts.contains("Accident, two lanes closed. Expect delays of 20 minutes."));
		assertTrue(texts, texts.contains("Linke Wienzeile 4, 1060 Wien"));
		assertTrue(texts, texts.contains("Wienzeile at Kettenbrueckengasse"));
	}

	/** A route asked with its traffic (tpv=10) brings the incidents along it; the traffic list shows them in route order. */
	@Test
	public void trafficAlongTheRouteListsTheIncidentsNearIt() throws Exception {
		BehindCheck.start();
		ScreenTexts.positionAt(48.2200f, 16.3598f);
		// a navigation link to a place: the route comes with its traffic
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=48.2012,16.3800"));
		BehindCheck.open(ShowMapActivity.class, link.setClass(RuntimeEnvironment.getApplication(), ShowMapActivity.class));
		NavigationService navigation = AppCore.getInstance().navigation;
		// The route arrives asynchronously, so up to five settle rounds are allowed for it to land
		// with an active profile; if it never does, the loop just ends and the count check below
		// fails.
		for (int i = 0; i < 5 && (navigation.getRoute() == null || !navigation.getRoute().hasActiveProfile()); i++) {
			BehindCheck.settle();
		}

		// south past the roadworks on the Guertel, then east past the accident, each with its slow stretch;
		// the rest lie off the route
		ShowTrafficActivity screen = BehindCheck.open(ShowTrafficActivity.class, intent(ShowTrafficActivity.class));
		ListView list = list(screen);
		// Ids are collected in list order, so the index comparison below tests the order on
		// screen.
		Vector<Integer> ids = new Vector<Integer>();
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
			ids.add(((se.pridatra.android.client.widget.TrafficItem) list.getItemAtPosition(i)).getMessage().messageId);
		}
		assertEquals(4, ids.size());
		// indexOf gives -1 for a missing id, so the first condition also requires 1002 to be
		// present; a missing 1001 fails the second condition.
		assertTrue(ids.toString(), ids.indexOf(1002) >= 0 && ids.indexOf(1002) < ids.indexOf(1001));
	}

	/** Avoid while guiding sends the detour request (avoidInfo), drops the avoided incident from the route's traffic and shows the detour. */
	@Test
	public void avoidWhileGuidingAsksForADetour() throws Exception {
		BehindCheck.start();
		ScreenTexts.positionAt(48.2082f, 16.3738f);
		ShowTrafficActivity screen = BehindCheck.open(ShowTrafficActivity.class, intent(ShowTrafficActivity.class));
		// Row 0 in this area is incident 1001, as the first test shows; its situation is the
		// TrafficSituation object that avoiding is expected to change.
		TrafficMessage accident = ((se.pridatra.android.client.widget.TrafficItem) list(screen).getItemAtPosition(0)).getMessage();
		TrafficSituation traffic = accident.situation;

		Page destination = new Page();
		destination.location = new GeoPoint(48.2185f, 16.3922f);
		Vector stops = new Vector();
		stops.addElement(destination);
		// A route with a single stop, the destination; setProfile then ties the list's
		// TrafficSituation to this route.
		DriveRoute route = new DriveRoute(destination, stops, 0, 1, 0, null, true, new Hashtable(), new Hashtable(), false, 0);
		route.setProfile(traffic);
		NavigationService navigation = AppCore.getInstance().navigation;
		// activeRoute is written by reflection, so the test has a route without a server round
		// trip; setActive(true) then marks guidance as running.
		Field active = NavigationService.class.getDeclaredField("activeRoute");
		active.setAccessible(true);
		active.set(navigation, route);
		navigation.setActive(true);

		// Id picks incident 1001, and fromRoute true marks the details as opened from the route's
		// traffic.
		Intent open = intent(TrafficDetailsActivity.class).putExtra("Id", 1001).putExtra("fromRoute", true);
		TrafficDetailsActivity details = BehindCheck.open(TrafficDetailsActivity.class, open);
		View avoid = details.findViewById(R.id.buttonText);
		// The view holding the button text may have no listener of its own, so the loop climbs to
		// the first ancestor that has one; if no ancestor has a listener, the walk ends in an
		// exception.
		while (!avoid.hasOnClickListeners()) {
			avoid = (View) avoid.getParent();
		}
		avoid.performClick();
		BehindCheck.settle();

		// Once 1001 is dropped, findMessageById returns null for it and two messages are left in
		// the situation.
		assertNull(traffic.findMessageById(1001));
		assertEquals(2, traffic.getMessageCount());
		// The detour round it is shown in the guidance overview.
		assertTrue(shadowOf(details).getNextStartedActivity().getBooleanExtra("detour", false));
	}
}

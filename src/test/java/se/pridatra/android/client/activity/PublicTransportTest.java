/*
 * Walks the public transport search under Robolectric: picking a start and a destination through
 * the picker screens, searching, and opening one journey's legs. A second test covers the server's
 * refusal when start and destination coincide. Each screen is opened with BehindCheck.open from
 * the intent the previous screen started. Picked results are fed back with back in the order the
 * platform would deliver them, innermost picker first.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.A1Navi.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import se.pridatra.android.client.BehindCheck;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.model.GeoPoint;
import se.pridatra.request.Favourites;
import se.pridatra.model.Page;
import se.pridatra.support.Services;

@RunWith(RobolectricTestRunner.class)
public class PublicTransportTest {

	/**
	 * Builds a named place at a float latitude and longitude, set directly on the public location
	 * field.
	 */
	private static Page place(String name, float latitude, float longitude) {
		Page page = new Page();
		page.setName(name);
		page.location = new GeoPoint(latitude, longitude);
		return page;
	}

	/** Opens the screen a row click started and returns it. */
	private static <T extends Activity> T follow(Activity from, Class<T> screen) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails early, naming the class, if the click started a different screen than expected.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return BehindCheck.open(screen, next);
	}

	/** Hands a finished picker's result to the screen that started it. */
	private static void back(Activity to, Activity picker) {
		// The picker must already have set its result. The screen that started it receives the
		// picker's own intent, result code and result intent.
		shadowOf(to).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** From a favourite to a searched place at 10:00 today: the journeys, then one journey's legs. */
	@Test
	public void searchFromAFavouriteToASearchedPlace() throws Exception {
		BehindCheck.start();
		// The favourite must be in the store before the favourites screen opens, so that it
		// appears as a row.
		Favourites.getStore().register(place("Office", 48.1752f, 16.3771f));
		Calendar ten = Calendar.getInstance();
		ten.set(Calendar.HOUR_OF_DAY, 10);
		ten.set(Calendar.MINUTE, 0);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), PublicTransportFindActivity.class);
		// The departure time goes into the intent as an ObjectRegistry id, not as the object
		// itself. Seconds keep whatever the current clock has.
		open.putExtra("deptTimeId", ObjectRegistry.register(Services.clock.fromMillis(ten.getTimeInMillis())));
		PublicTransportFindActivity find = BehindCheck.open(PublicTransportFindActivity.class, open);
		ListView rows = (ListView) find.findViewById(android.R.id.list);

		// From: the favourite, picked in the favourites list
		shadowOf(rows).performItemClick(0);
		GetDestinationActivity from = follow(find, GetDestinationActivity.class);
		// Row 1 of the destination picker opens the favourites list, as follow checks.
		shadowOf((ListView) from.findViewById(android.R.id.list)).performItemClick(1);
		FavouritesActivity favourites = follow(from, FavouritesActivity.class);
		ListView favouriteRows = (ListView) favourites.findViewById(android.R.id.list);
		int office = -1;
		for (int i = 0; i < favouriteRows.getCount(); i++) {
			// The row is found by title, so the test does not depend on the favourites' order; the
			// last match wins.
			if ("Office".equals(((CompositeAdapter.AdapterItem) favouriteRows.getItemAtPosition(i)).getTitle())) office = i;
		}
		shadowOf(favouriteRows).performItemClick(office);
		// Results are delivered from the inside out: favourites to the picker first, then the
		// picker to the find screen.
		back(from, favourites);
		back(find, from);

		// To: a place as the search screen hands back its hit
		shadowOf(rows).performItemClick(1);
		GetDestinationActivity to = follow(find, GetDestinationActivity.class);
		// Row 2 of the picker opens the search screen.
		shadowOf((ListView) to.findViewById(android.R.id.list)).performItemClick(2);
		FindActivity search = follow(to, FindActivity.class);
		// pickDestination is called directly, so no search needs to run.
		assertTrue(search.pickDestination(place("Wien Mitte", 48.2064f, 16.3849f)));
		ActivityIntents.finishWithResults(search);
		back(to, search);
		back(find, to);
		// Resuming the find screen makes it show the delivered start and destination. settle then
		// lets any server work finish before the texts are read.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(find);
		BehindCheck.settle();
		String texts = ScreenTexts.of(find);
		assertTrue(texts, texts.contains("Office") && texts.contains("Wien Mitte"));

		find.findViewById(R.id.publictransport_find_find).performClick();
		BehindCheck.settle();
		PublicTransportResultsActivity results = follow(find, PublicTransportResultsActivity.class);
		ListView journeys = (ListView) results.findViewById(android.R.id.list);
		// The server returns three journeys for this trip; the first one is opened below.
		assertEquals(3, journeys.getCount());
		texts = ScreenTexts.of(results);
		assertTrue(texts, texts.contains("Walk to Reumannplatz, U1 towards Leopoldau, Change at Karlsplatz, U4 towards Heiligenstadt, Walk to the destination"));

		shadowOf(journeys).performItemClick(0);
		PublicTransportDetailsActivity legs = follow(results, PublicTransportDetailsActivity.class);
		ListView legRows = (ListView) legs.findViewById(android.R.id.list);
		// walk, U1, U4, walk: the change is no leg of its own
		assertEquals(4, legRows.getCount());
		texts = ScreenTexts.of(legs);
		// The first journey's U1 leg is shown with its times and line, and the U4 leg with its
		// direction.
		assertTrue(texts, texts.contains("10:05 - 10:11  U1") && texts.contains("U4 towards Heiligenstadt"));
	}

	/** The same start and end: the server's refusal shows in the screen's own dialog. */
	@Test
	public void sameStartAndEnd() throws Exception {
		BehindCheck.start();
		PublicTransportFindActivity find = BehindCheck.open(PublicTransportFindActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PublicTransportFindActivity.class));
		// Find is pressed with neither place picked.
		find.findViewById(R.id.publictransport_find_find).performClick();
		BehindCheck.settle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("The start and the destination are too close together for a public transport trip.",
				String.valueOf(shadowOf(dialog).getMessage()));
		// The refusal keeps the user on the find screen: no results screen is started.
		assertEquals(null, shadowOf(find).getNextStartedActivity());
	}
}

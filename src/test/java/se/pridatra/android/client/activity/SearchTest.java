/*
 * Exercises the search screens under Robolectric against the server from BehindCheck.start, after
 * the start-up sync has settled. Most tests build a form intent with form, fill its editors with
 * fill and press find through search, which opens the DestinationSelectActivity the form started.
 * names and texts then read the result rows straight from the list adapter. Results come back as a
 * started screen, as a result intent holding ResultReceivers, or as an alert dialog when the input
 * or the server refuses.
 */
package se.pridatra.android.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.A1Navi.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import se.pridatra.android.client.BehindCheck;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.BundleUtils;
import se.pridatra.android.client.util.ResultReceiver;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Page;
import se.pridatra.request.Favourites;
import se.pridatra.standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search, behind the licence check, against the stand-in server and its places file: the forms of
 * FindGeneralActivity, the results in DestinationSelectActivity, local search and the place page.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * Started in setUp and stopped in tearDown, once for each test.
	 */
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = BehindCheck.start();
		// The start-up sync answers first, as before the user reaches a search: its country table
		// gives the person and company rows and the address form's rows.
		Favourites.startIfIdle(false);
		BehindCheck.settle();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void addressFromTheSearchMenuIsFoundAndPickedForTheWaitingScreen() throws Exception {
		Intent menu = new Intent(RuntimeEnvironment.getApplication(), FindActivity.class);
		// Public transport waits for a "to" place, as when it sends the user to search.
		PublicTransportFindActivity waiting = Robolectric.buildActivity(PublicTransportFindActivity.class).get();
		ActivityIntents.addReceiver(menu, new ResultReceiver(waiting, Page.class));
		FindActivity find = Robolectric.buildActivity(FindActivity.class, menu).setup().get();
		// The search menu rows in order. The clicks below use these positions: 1 for Address and 4
		// for Person.
		assertEquals("[Places, Address, Intersection, Position, Person, Company]", names(find));
		shadowOf(list(find)).performItemClick(1);
		// The street is typed without umlauts, with a house number and a city; the server matches
		// it to the spelling checked next.
		DestinationSelectActivity results = search(shadowOf(find).getNextStartedActivity(), "Karntner Strasse", "21", "Wien");

		assertEquals("[Kärntner Straße 21]", names(results));
		shadowOf(list(results)).performItemClick(0);
		assertTrue(results.isFinishing());
		// The result intent carries the receivers that came in with the menu intent. The first one
		// holds the picked destination in its extras.
		Intent back = shadowOf(results).getResultIntent();
		ArrayList<ResultReceiver> receivers = back.getParcelableArrayListExtra("com.pridatra.extra.RESULT_RECEIVER");
		Page picked = BundleUtils.getStreamable(receivers.get(0).getExtras(), "destination", Page.class);
		assertEquals("Kärntner Straße 21", picked.getName());
		// Number 21 of 1..51 lies two fifths along the street.
		assertEquals(new GeoPoint(4820546, 1637048).toString(), picked.location.toString());
	}

	@Test
	public void personFromTheSearchMenuIsFoundInTheAskedCity() throws Exception {
		// FindActivity is opened without an intent, so no screen is waiting for its result.
		FindActivity find = Robolectric.buildActivity(FindActivity.class).setup().get();
		shadowOf(list(find)).performItemClick(4);
		DestinationSelectActivity results = search(shadowOf(find).getNextStartedActivity(), "berger", null, "Graz");
		assertEquals("[Anna Berger]", names(results));
		// The row's texts include the person's street address in Graz.
		assertTrue(texts(results).contains("Annenstraße 30"));
	}

	@Test
	public void addressListSortsByNameOrDistance() throws Exception {
		// An empty street with only the city lists every street of Wien.
		DestinationSelectActivity results = search(form(5, 1), "", null, "Wien");
		// The spinner's first entry, Name, is chosen when the list comes.
		assertEquals("[Graben, Kärntner Ring, Kärntner Straße, Mariahilfer Straße, Neubaugasse, Praterstraße]", names(results));
		Spinner sort = (Spinner) results.findViewById(R.id.activity_destination_select_spinner);
		// idleMainLooper lets the spinner's selection callback run and re-sort the list before it
		// is read.
		sort.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals("Distance", sort.getSelectedItem());
		// Only the order changes; the same six streets remain.
		assertEquals("[Graben, Kärntner Straße, Kärntner Ring, Praterstraße, Neubaugasse, Mariahilfer Straße]", names(results));
	}

	@Test
	public void intersectionIsFound() throws Exception {
		// In the intersection form the first two editors take the two streets, and the result
		// names both, joined with a slash.
		DestinationSelectActivity results = search(form(7, 4), "Neubau", "mariahilfer", "Wien");
		assertEquals("[Mariahilfer Straße / Neubaugasse]", names(results));
	}

	@Test
	public void positionOpensThePlacePageOrIsRefusedByTheServer() throws Exception {
		// The latitude is given in degrees and decimal minutes with a hemisphere letter, the
		// longitude in decimal degrees. A valid position skips the result list and starts the
		// place page at once.
		DestinationSelectActivity results = search(form(9, 5), "48 12.49 N", "16.3738", null);
		Intent page = shadowOf(results).getNextStartedActivity();
		assertEquals(DestinationInfoActivity.class.getName(), page.getComponent().getClassName());
		Page place = ActivityIntents.getBinary(page, "com.pridatra.extra.destination", Page.class);
		assertEquals(new GeoPoint(4820817, 1637380).toString(), place.location.toString());

		// A latitude the server cannot read closes the results screen without starting anything.
		results = search(form(9, 5), "north", "16.3738", null);
		assertTrue(results.isFinishing());
		assertNull(shadowOf(results).getNextStartedActivity());
	}

	@Test
	public void companyFoundInSeveralCitiesIsPickedByCity() throws Exception {
		// An empty city searches every city, and the hits are first grouped by city.
		DestinationSelectActivity results = search(form(4, 3), "sonnenuhr", null, "");
		assertEquals("[Graz, Salzburg, Wien]", names(results));

		// Position 2 is Wien; clicking it opens a second result list for that city alone.
		shadowOf(list(results)).performItemClick(2);
		Intent inWien = shadowOf(results).getNextStartedActivity();
		DestinationSelectActivity sub = BehindCheck.open(DestinationSelectActivity.class, inWien);
		assertEquals("[Café Sonnenuhr]", names(sub));
		assertTrue(texts(sub).contains("Kärntner Straße 21"));
	}

	@Test
	public void localSearchByCategoryNearAPositionPagesThroughTheHits() throws Exception {
		// The search menu's places: the server's category tree, searched near the position.
		FindPlacesActivity places = BehindCheck.open(FindPlacesActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FindPlacesActivity.class));
		// The top level of the server's category tree; position 1 is restaurants and cafés.
		assertEquals("[Fuel, Restaurants and cafés, Parking, Hotels]", names(places));
		shadowOf(list(places)).performItemClick(1);
		DestinationSelectActivity results = BehindCheck.open(DestinationSelectActivity.class,
				shadowOf(places).getNextStartedActivity());

		// The three nearest restaurants in Wien, then "more results" for the fourth.
		assertEquals("[Café Sonnenuhr, Gasthaus Zum Graben, Pizzeria Stella]", names(results));
		// One footer row follows the three hits. Position 3 is that footer, and clicking it
		// fetches the next page, which settle lets arrive.
		assertEquals(1, list(results).getFooterViewsCount());
		shadowOf(list(results)).performItemClick(3);
		BehindCheck.settle();
		assertEquals("[Café Sonnenuhr, Gasthaus Zum Graben, Pizzeria Stella, Imbiss Westbahn]", names(results));
	}

	@Test
	public void placePageShowsTheServerDetailsAndReviews() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DestinationInfoActivity.class);
		// The page carries only a name and a point; the details checked below come from the server
		// for that point.
		DestinationInfoActivity.putPage(intent, new Page((byte) 3, "Café", null, new GeoPoint(4820580, 1637060)));
		DestinationInfoActivity info = BehindCheck.open(DestinationInfoActivity.class, intent);
		// settle waits for the server's answer before the text views are read.
		BehindCheck.settle();

		// The place at that point, as the server knows it: address, phone, rating and reviews.
		assertTrue(text(info, R.id.destination_info_address).startsWith("Kärntner Straße 21"));
		assertEquals("+43 1 5120021", text(info, R.id.destination_info_phone));
		assertEquals("★★★★★ (2)", text(info, R.id.destination_info_rating));
		String reviews = text(info, R.id.destination_info_reviews);
		// Each review shows its rating as stars and its title, then its author and text on the
		// next line.
		assertTrue(reviews, reviews.startsWith("★★★★★ Best coffee on the street\nMaria: Quiet corner"));
		assertTrue(reviews, reviews.contains("★★★★☆ Good but busy\nJosef: "));
		// The description's full text on a screen of its own.
		info.findViewById(R.id.destination_info_description).performClick();
		// Clicking the description starts ShowMoreInfoActivity, which must show the same text as
		// the place page.
		ShowMoreInfoActivity more = BehindCheck.open(ShowMoreInfoActivity.class, shadowOf(info).getNextStartedActivity());
		assertEquals(text(info, R.id.destination_info_description), text(more, R.id.TestTextView));
	}

	@Test
	public void addressThatMatchesNothingShowsTheServerMessageAndCloses() throws Exception {
		DestinationSelectActivity results = search(form(5, 1), "Hauptplatz", "", "Wien");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The server's message is shown unchanged.
		assertEquals("No address found for Hauptplatz, Wien.", shadowOf(dialog).getMessage().toString());
		// Confirming the dialog closes the results screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(results.isFinishing());
	}

	@Test
	public void emptyOrMalformedInputIsRefusedBeforeSearching() throws Exception {
		// Each case gives the type, context, first editor, second editor and city, which are
		// passed to form and fill; null skips that editor.
		String[][] cases = {
				// address with a wildcard, intersection without streets, position without latitude,
				// company without name, company with a wildcard city
				{ "5", "1", "Kärnt*", "", "Wien" }, { "7", "4", "", "", "Wien" }, { "9", "5", "", "16.37", null },
				{ "4", "3", "", null, "Wien" }, { "4", "3", "Café", null, "W?en" } };
		for (String[] c : cases) {
			FindGeneralActivity form = Robolectric.buildActivity(FindGeneralActivity.class,
					form(Integer.parseInt(c[0]), Integer.parseInt(c[1]))).setup().get();
			fill(form, c[2], c[3], c[4]);
			// onClickFind is called directly with no view, and the form must refuse before
			// starting any search.
			form.onClickFind(null);
			assertNull(c[2], shadowOf(form).getNextStartedActivity());
			assertNotNull(c[2], ShadowAlertDialog.getLatestAlertDialog());
			// Clears the recorded dialogs, so the next case cannot pass on this case's dialog.
			ShadowAlertDialog.reset();
		}
	}

	// ---- helpers ----

	/** The intent FindActivity makes for a form: search type and activity context. */
	private static Intent form(int type, int context) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindGeneralActivity.class);
		// The type and context are stored as given; fill later reads the context back to choose
		// its editors.
		BaseActivity.putActivityType(intent, type);
		ActivityIntents.setActivityContext(intent, context);
		return intent;
	}

	/** Opens the form, fills it, presses find and opens the result screen it starts. */
	private static DestinationSelectActivity search(Intent intent, String first, String second, String place)
			throws Exception {
		FindGeneralActivity form = Robolectric.buildActivity(FindGeneralActivity.class, intent).setup().get();
		fill(form, first, second, place);
		// button1 starts the search. The assertion after it fails when the form refused instead of
		// searching.
		form.findViewById(R.id.button1).performClick();
		Intent next = shadowOf(form).getNextStartedActivity();
		assertNotNull("no search started", next);
		return BehindCheck.open(DestinationSelectActivity.class, next);
	}

	/**
	 * Fills the rows of a form: the first editor, then the second (number, second street,
	 * longitude), then the city row, wherever the country's rows put them.
	 */
	private static void fill(FindGeneralActivity form, String first, String second, String place) {
		((EditText) form.findViewById(R.id.edit1)).setText(first);
		if (second != null) {
			// The address form's number row is the shared template row (edit4).
			int id = ActivityIntents.getActivityContext(form) == 1 ? R.id.edit4 : R.id.edit2;
			((EditText) form.findViewById(id)).setText(second);
		}
		if (place != null) {
			// Context 4 puts the city in edit3, because edit2 then holds the second street; every
			// other context has the city in edit2. With context 1, for example, the number goes to
			// edit4 and the city to edit2.
			int id = ActivityIntents.getActivityContext(form) == 4 ? R.id.edit3 : R.id.edit2;
			((EditText) form.findViewById(id)).setText(place);
		}
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** The first line of each list row. */
	private static String names(Activity activity) {
		ListView list = list(activity);
		List<String> names = new ArrayList<String>();
		// Footer rows are left out. Each row is built fresh from the adapter, so rows that would
		// not fit on the screen are included too.
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			names.add(firstText(row));
		}
		return names.toString();
	}

	private static String firstText(View view) {
		// Returns the first visible non-empty TextView in depth-first order, or null if there is
		// none.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
			return ((TextView) view).getText().toString();
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				String t = firstText(((android.view.ViewGroup) view).getChildAt(i));
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	private static String texts(Activity activity) {
		ListView list = list(activity);
		StringBuilder all = new StringBuilder();
		// Unlike names, this reads every TextView, hidden and empty ones included, each followed
		// by a newline, so contains can match any line of any row.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			collect(list.getAdapter().getView(i, null, list), all);
		}
		return all.toString();
	}

	private static void collect(View view, StringBuilder all) {
		if (view instanceof TextView) {
			all.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collect(((android.view.ViewGroup) view).getChildAt(i), all);
			}
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

}

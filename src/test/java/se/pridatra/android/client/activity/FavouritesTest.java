/*
 * Drives the favourites screens against a StandInServer: saving and editing places in
 * EditInfoActivity, and browsing, sorting, managing and picking them in FavouritesActivity. It
 * also covers syncing with another device of the account, a restart, and receiving a place. Before
 * each test, forgetFavourites drops the Favourites and AdvertisementList singletons so they are
 * read again from the file store, and BehindCheck.start brings up the server and a fresh core.
 * After each test, syncDone waits for a pending sync before the server stops. Helpers reach the
 * list through its adapter titles, and otherDevice posts a raw sync request to the server as a
 * second device of an account.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ViewSwitcher;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.A1Navi.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.pridatra.android.client.BehindCheck;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.BundleUtils;
import se.pridatra.android.client.util.CompositeAdapter.AdapterItem;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.android.client.util.ResultReceiver;
import se.pridatra.model.Advertisement;
import se.pridatra.model.AdvertisementList;
import se.pridatra.model.DestinationStore;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Page;
import se.pridatra.request.DataWriter;
import se.pridatra.request.Favourites;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.util.Util;
import se.pridatra.standin.StandInServer;
import se.pridatra.support.Services;

/** Favourites: saving, editing, deleting and moving places through the screens, sync and received places. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	private StandInServer server;

	@Before
	public void start() throws Exception {
		// forgetFavourites also clears delivered and the ad list, which BehindCheck.start leaves
		// set.
		forgetFavourites();
		server = BehindCheck.start();
	}

	@After
	public void stop() throws Exception {
		// Waiting first lets a sync that is still under way reach the server before it stops.
		syncDone();
		server.stop();
	}

	/** Lets the main looper run and waits (3 s at most) until no favourites sync is under way. */
	private static void syncDone() throws Exception {
		// pendingRequest is private, so it is read by reflection. The loop gives up silently after
		// 150 tries 20 ms apart, about 3 s, and a last idle runs whatever the finished request
		// posted.
		Field pending = Favourites.class.getDeclaredField("pendingRequest");
		pending.setAccessible(true);
		for (int i = 0; i < 150 && pending.get(Favourites.getInstance()) != null; i++) {
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	/**
	 * Unlike BehindCheck.open, this idles the main looper only once and does not sleep for
	 * background threads.
	 */
	private static <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The store singleton as a fresh start of the app finds it: read again from the file store. */
	private static void forgetFavourites() throws Exception {
		// the core keeps running: its request handler goes to the new singleton as the core's start gives it
		Field instance = Favourites.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Field handler = Favourites.class.getDeclaredField("handler");
		handler.setAccessible(true);
		Object before = instance.get(null);
		// Boolean fields go back to FALSE and the others to null, judged by each field's declared
		// type.
		for (String name : new String[] {"instance", "dataReady", "delivered"}) {
			Field f = Favourites.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, f.getType() == boolean.class ? (Object) Boolean.FALSE : null);
		}
		// getInstance makes the new singleton, which then takes the old one's handler; if there
		// was no old singleton, or Services.logger is null, nothing is copied.
		if (before != null && Services.logger != null) {
			handler.set(Favourites.getInstance(), handler.get(before));
		}
		// The ads singleton is dropped too, so ads added by an earlier test are gone.
		Field ads = AdvertisementList.class.getDeclaredField("instance");
		ads.setAccessible(true);
		ads.set(null, null);
	}

	private static Page place(String name, float lat, float lon) {
		// Pages made here have type 1; saved switches them to type 4 and gives them a group.
		return new Page((byte) 1, name, null, new GeoPoint(lat, lon));
	}

	private static Page saved(String name, String group, float lat, float lon) throws Exception {
		Page p = place(name, lat, lon);
		// A null group keeps the place at the root of the list.
		p.type = 4;
		p.group = group;
		Favourites.getInstance().addDestination(p);
		return p;
	}

	private static FavouritesActivity openFavourites(Intent intent) throws Exception {
		// null opens the root list; tests pass the intent that the previous screen started in
		// order to open a folder.
		if (intent == null) {
			intent = new Intent(RuntimeEnvironment.getApplication(), FavouritesActivity.class);
		}
		return open(FavouritesActivity.class, intent);
	}

	/** The rows of the list as "title|subtitle". */
	private static String rows(FavouritesActivity screen) {
		// Joins only the titles, in adapter order, separated by ", ", as in "Work, Gym".
		ListView list = screen.findViewById(android.R.id.list);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			AdapterItem item = (AdapterItem) list.getAdapter().getItem(i);
			b.append(b.length() > 0 ? ", " : "").append(item.getTitle());
		}
		return b.toString();
	}

	private static int row(FavouritesActivity screen, String title) {
		ListView list = screen.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(((AdapterItem) list.getAdapter().getItem(i)).getTitle())) {
				return i;
			}
		}
		// A missing title fails with the current rows in the message.
		throw new AssertionError(title + " not in " + rows(screen));
	}

	private static void tap(FavouritesActivity screen, String title) throws Exception {
		ListView list = screen.findViewById(android.R.id.list);
		int i = row(screen, title);
		// Clicks by adapter position with no view, passing the position as the id too.
		list.performItemClick(null, i, i);
		idle();
	}

	private static EditInfoActivity openEditor(Page page) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditInfoActivity.class);
		// The page goes through ObjectRegistry, and only its id travels in the intent, under
		// "Destination".
		intent.putExtra("Destination", ObjectRegistry.register(page));
		return open(EditInfoActivity.class, intent);
	}

	@Test
	public void foundPlaceIsSavedInANewFolderAndAnEmptyNameIsRefused() throws Exception {
		EditInfoActivity editor = openEditor(place("Harbour", 59.3f, 18.1f));
		EditText name = editor.findViewById(R.id.nameEdit);
		assertEquals("Harbour", name.getText().toString());

		// An empty name is refused with a message, and nothing is stored.
		name.setText("");
		editor.findViewById(R.id.saveButton).performClick();
		assertEquals(editor.getString(R.string.INFO_DESTINATION_SAVE_MISSING_NAME),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, Favourites.getStore().size());

		// a new folder needs a name too
		name.setText("Boat club");
		((Spinner) editor.findViewById(R.id.folderSpinner)).setSelection(0);
		// Spinner position 0 chose a new folder, so the save is refused until newFolderText has a
		// name.
		editor.findViewById(R.id.saveButton).performClick();
		assertEquals(editor.getString(R.string.INFO_DESTINATION_SAVE_MISSING_FOLDER_NAME),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, Favourites.getStore().size());

		((EditText) editor.findViewById(R.id.newFolderText)).setText("Boats");
		editor.findViewById(R.id.saveButton).performClick();

		assertTrue(editor.isFinishing());
		assertEquals(2, shadowOf(editor).getResultCode());
		DestinationStore store = Favourites.getStore();
		assertEquals(1, store.size());
		Page saved = store.getDestination(0);
		assertEquals("Boat club", saved.getName());
		assertEquals("Boats", saved.group);
		assertEquals(4, saved.type);
	}

	/**
	 * Another device of the account syncs with the stand-in, sending these pages; returns the
	 * answer's payload, unpacked.
	 */
	private byte[] otherDevice(String account, Page... pages) throws Exception {
		// The request body is two ints, an empty byte string, two empty short strings and a flag,
		// followed by the page count and each page in compact form.
		DataWriter body = new DataWriter();
		body.writeInt(0);
		body.writeInt(0);
		body.writeByteString(null);
		body.writeShortString((String) null);
		body.writeShortString((String) null);
		body.writeBoolean(true);
		body.writeShort(pages.length);
		for (Page p : pages) {
			p.writeCompact(body, 0, false);
		}
		// The user parameter is the account followed by a ten-character key other than
		// BehindCheck.SESSION_KEY, so the server sees a second device.
		URL url = new URL("http://localhost:" + server.getPort()
				+ "/navi/User?cmd=destSync25&compr=g&user=" + account + "OTHERDEV00");
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		http.setDoOutput(true);
		OutputStream out = http.getOutputStream();
		out.write(body.toByteArray());
		out.close();
		InputStream in = http.getInputStream();
		byte[] reply = in.readAllBytes();
		in.close();
		// sync bytes, status, key type, no key, status: then the gzip payload
		return new GZIPInputStream(new ByteArrayInputStream(reply, 8, reply.length - 8)).readAllBytes();
	}

	@Test
	public void syncSendsLocalChangesAndBringsChangesMadeElsewhere() throws Exception {
		Page home = saved("Home", null, 59.3f, 18.1f);
		Page gym = saved("Gym", null, 59.5f, 18.3f);
		Page pool = saved("Pool", null, 59.6f, 18.4f);
		DestinationStore store = Favourites.getStore();
		syncDone();
		assertTrue(store.isValid());
		// A page is found by its syncFlag; removing Pool before the other device reads leaves only
		// Home and Gym for it to see.
		store.remove(store.findById(pool.syncFlag));
		Favourites.getStore();
		syncDone();

		// the other device gets the list as this one left it, then renames, deletes and adds
		String seen = new String(otherDevice("12345678"), StandardCharsets.UTF_8);
		assertTrue(seen.contains("Home") && seen.contains("Gym") && !seen.contains("Pool"));
		Page renamed = new Page(home, (byte) 4);
		// Each copy keeps the original's syncFlag so the server applies it to that entry. The test
		// expects the copy sent with showWeather set to remove Gym, leaving two entries: Home,
		// renamed, and the new Office.
		renamed.syncFlag = home.syncFlag;
		renamed.setName("Home sweet home");
		Page deleted = new Page(gym, (byte) 4);
		deleted.syncFlag = gym.syncFlag;
		deleted.showWeather = true;
		Page office = place("Office", 59.4f, 18.2f);
		// A new id, by which the arriving page is found after the sync.
		office.syncFlag = 50;
		office.group = "Work";
		otherDevice("12345678", renamed, deleted, office);

		// Asks for the favourites again so the other device's changes come down; syncDone then
		// waits for that request.
		Favourites.getInstance().requestFavourites(true, false);
		syncDone();
		store = Favourites.getStore();
		assertEquals(2, store.size());
		assertEquals("Home sweet home", store.findById(home.syncFlag).getName());
		assertEquals("Work", store.findById(50).group);
	}

	@Test
	public void rootShowsRecentReceivedAndOwnFoldersAndSortsByNameOrDistance() throws Exception {
		saved("Alpha", null, 59.3f, 18.1f);
		saved("Zulu", null, 48.21f, 16.37f);
		saved("Office", "Work", 48.3f, 16.4f);
		saved("From Ann", "@@received", 48.3f, 16.5f).phoneInfoAtTop = false;
		Favourites.getInstance().addToCache(place("Station", 48.19f, 16.38f));
		Advertisement ad = new Advertisement();
		ad.setName("Lunch offer");
		ad.tag = "ad-7";
		AdvertisementList.getInstance().ads.add(ad);
		FavouritesActivity screen = openFavourites(null);
		// Folder rows come first, then root places by name. As the taps below and the last test
		// show, the rows titled by strings 665, 1035 and 663 open the recent places, the ads and
		// the @@received folder.
		String folders = Util.getString(665) + ", " + Util.getString(1035) + ", " + Util.getString(663) + ", Work";
		assertEquals(folders + ", Alpha, Zulu", rows(screen));

		// the sort chosen in a folder (distance from the last position, the configured default in
		// Vienna) goes back to the list it was opened from
		tap(screen, "Work");
		Intent folder = shadowOf(screen).getNextStartedActivity();
		FavouritesActivity work = openFavourites(folder);
		assertEquals("Office", rows(work));
		((Spinner) work.findViewById(R.id.activity_favourite_select_spinner)).setSelection(1);
		idle();
		// Spinner position 1 above sorts by distance. Back finishes the folder screen and its
		// result is handed to the root by hand, after which Zulu, in Vienna, comes before Alpha.
		work.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(work.isFinishing());
		shadowOf(screen).receiveResult(folder, shadowOf(work).getResultCode(), shadowOf(work).getResultIntent());
		idle();
		assertEquals(folders + ", Zulu, Alpha", rows(screen));

		tap(screen, Util.getString(665));
		// Station was only added to the cache, not saved, so it shows under the recent folder.
		assertEquals("Station", rows(openFavourites(shadowOf(screen).getNextStartedActivity())));
		tap(screen, Util.getString(1035));
		assertEquals("Lunch offer", rows(openFavourites(shadowOf(screen).getNextStartedActivity())));
	}

	@Test
	public void listAndMapSwitch() throws Exception {
		saved("Alpha", null, 59.3f, 18.1f);
		FavouritesActivity screen = openFavourites(null);
		ViewSwitcher switcher = screen.findViewById(R.id.view_switcher1);
		screen.findViewById(R.id.radio2).performClick();
		idle();
		// radio2 shows the switcher's second child and radio1 the first.
		assertEquals(1, switcher.getDisplayedChild());
		screen.findViewById(R.id.radio1).performClick();
		idle();
		assertEquals(0, switcher.getDisplayedChild());
	}

	@Test
	public void manageModeEditsMovesRenamesAndDeletes() throws Exception {
		saved("Alpha", null, 59.3f, 18.1f);
		saved("Gym", null, 59.5f, 18.3f);
		saved("Office", "Work", 48.3f, 16.4f);
		FavouritesActivity screen = openFavourites(null);
		// With the edit menu item on, a tap edits instead of opening: a place opens
		// EditInfoActivity and a folder opens a rename dialog.
		shadowOf(screen).clickMenuItem(R.id.menu_item_edit);

		// edit: rename the place and move it into the folder "Work"
		tap(screen, "Alpha");
		Intent edit = shadowOf(screen).getNextStartedActivity();
		EditInfoActivity editor = open(EditInfoActivity.class, edit);
		((EditText) editor.findViewById(R.id.nameEdit)).setText("Alpha Cafe");
		((Spinner) editor.findViewById(R.id.folderSpinner)).setSelection(2);
		// Spinner position 2 picks Work here; the root then shows only Work and Gym, since Alpha
		// moved.
		editor.findViewById(R.id.saveButton).performClick();
		// The editor's result is delivered to the list by hand, and the list shows the saved
		// toast.
		shadowOf(screen).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();
		assertEquals(screen.getString(R.string.INFO_YOUR_CHANGES_HAVE_BEEN_SAVED), ShadowToast.getTextOfLatestToast());
		assertEquals("Work, Gym", rows(screen));

		// rename the folder
		tap(screen, "Work");
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Office hours");
		// Renaming a folder regroups each place in it, so both Alpha Cafe and Office end up in
		// Office hours.
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Office hours, Gym", rows(screen));

		// delete a place with its delete button
		ListView list = screen.findViewById(android.R.id.list);
		// getChildAt counts visible rows, so it matches the adapter position only while the list
		// is unscrolled.
		list.getChildAt(row(screen, "Gym")).findViewById(R.id.buttonLayout1).performClick();
		// The delete button asks first, and the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Office hours", rows(screen));

		DestinationStore store = Favourites.getStore();
		assertEquals(2, store.size());
		assertEquals("Alpha Cafe", store.getDestination(0).getName());
		assertEquals("Office hours", store.getDestination(0).group);
		assertEquals("Office hours", store.getDestination(1).group);
	}

	@Test
	public void deletingTheAdFolderRemovesTheAdsAndKeepsThePlaces() throws Exception {
		saved("Alpha", null, 59.3f, 18.1f);
		Advertisement ad = new Advertisement();
		ad.setName("Lunch offer");
		AdvertisementList.getInstance().ads.add(ad);
		FavouritesActivity screen = openFavourites(null);
		shadowOf(screen).clickMenuItem(R.id.menu_item_edit);

		ListView list = screen.findViewById(android.R.id.list);
		// The ad folder's delete button, once confirmed, empties the ad list while Alpha stays.
		list.getChildAt(row(screen, Util.getString(1035))).findViewById(R.id.buttonLayout1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Alpha", rows(screen));
		assertEquals(0, AdvertisementList.getInstance().ads.size());
	}

	@Test
	public void pickedPlaceGoesBackToTheScreenWaitingForIt() throws Exception {
		saved("Alpha", null, 59.3f, 18.1f);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FavouritesActivity.class);
		// The receiver, bound to a PublicTransportFindActivity that waits for a Page, rides in the
		// intent; a tap then picks the place instead of opening it.
		ActivityIntents.addReceiver(intent, new ResultReceiver(
				Robolectric.buildActivity(PublicTransportFindActivity.class).get(), Page.class));
		FavouritesActivity screen = openFavourites(intent);
		tap(screen, "Alpha");

		assertTrue(screen.isFinishing());
		// The result intent carries the same receiver, with the picked page in its extras under
		// destination.
		ResultReceiver rr = ActivityIntents.peekReceiver(shadowOf(screen).getResultIntent());
		assertEquals("Alpha", BundleUtils.getStreamable(rr.getExtras(), "destination", Page.class).getName());
	}

	@Test
	public void savedAndRecentPlacesAreThereAfterARestart() throws Exception {
		saved("Office", "Work", 48.3f, 16.4f);
		Favourites.getInstance().addToCache(place("Station", 48.19f, 16.38f));
		// Drops the singletons as a new start would; the saved place and the cached one come back
		// from the file store.
		forgetFavourites();
		FavouritesActivity screen = openFavourites(null);
		assertEquals(Util.getString(665) + ", Work", rows(screen));
	}

	@Test
	public void placeSentToAnotherUserArrivesInTheirReceivedFolder() throws Exception {
		// The listener stores the answer's data. The loop below polls up to 2 s for it, and its
		// element 1 is the receiving account.
		final Object[][] answer = new Object[1][];
		Request.transferDest(new MessageListener() {
			public void onEvent(Request request, int type, Object data) {
				answer[0] = (Object[]) data;
			}
			public void onByteEvent(Request request, int type, byte code, Object data) {
			}
		}, place("Harbour", 59.3f, 18.1f), "87654321", "Meet here");
		for (int i = 0; i < 100 && answer[0] == null; i++) {
			Thread.sleep(20);
		}
		assertEquals("87654321", answer[0][1]);

		// the receiver's app: another account, its next sync
		se.pridatra.core.AppCore.getInstance().networkHandler.baseKey = "7387654321";
		// As BehindCheck's 7312345678 stands for account 12345678, this baseKey makes the app
		// account 87654321; startIfIdle begins that account's sync.
		Favourites.startIfIdle(false);
		syncDone();
		// the sync that brought it sends it on into the receiver's own list, for their other devices
		String seen = "";
		// Polls the other-device view, with no pages sent, up to 100 times until Harbour has been
		// passed on into the account's list.
		for (int i = 0; i < 100 && !seen.contains("Harbour"); i++) {
			Thread.sleep(20);
			seen = new String(otherDevice("87654321"), StandardCharsets.UTF_8);
		}
		assertTrue(seen.contains("Harbour"));
		FavouritesActivity screen = openFavourites(null);
		assertEquals(Util.getString(663), rows(screen));
		tap(screen, Util.getString(663));
		assertEquals("Harbour", rows(openFavourites(shadowOf(screen).getNextStartedActivity())));
		Page received = Favourites.getStore().getDestination(0);
		// A received place arrives with type 6 in the received folder and is the only one counted.
		assertEquals(6, received.type);
		assertEquals(1, Favourites.getInstance().getCount());
	}
}

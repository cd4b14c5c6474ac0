/*
 * Opens the More menu and the screens behind it through BehindCheck against a StandInServer, and
 * checks what they show of the server's answers: help and FAQ, service notices, invites, settings,
 * trips, map reports, the house ad and server popups. Most work on those screens finishes later,
 * so tests wait with await. await idles the main looper and sleeps until a condition holds, or
 * until a time-out that ends without failing, so the asserts that follow report what was not
 * reached. List contents are read either as rendered texts, once texts has laid the list out at a
 * fixed size, or as adapter subtitles through labels.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

import org.microemu.android.se.pridatra.lp.A1Navi.R;
import se.pridatra.android.client.BehindCheck;
import se.pridatra.android.client.ads.AdBanner;
import se.pridatra.android.client.ads.AdHost;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.report.ReportDataSource;
import se.pridatra.core.AppCore;
import se.pridatra.core.DataMiner;
import se.pridatra.core.Settings;
import se.pridatra.request.Request;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Report;
import se.pridatra.support.Services;
import se.pridatra.standin.StandInServer;
import se.pridatra.util.PersistenceStore;

/** The More menu and the screens it opens: help (FAQ from the stand-in), invite, trips. */
@RunWith(RobolectricTestRunner.class)
public class MoreServicesTest {

	/**
	 * A fresh server per test, started through BehindCheck and stopped after each one.
	 */
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = BehindCheck.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void moreRowOpensItsScreen() throws Exception {
		MoreActivity more = BehindCheck.open(MoreActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class));
		ListView menu = (ListView) more.findViewById(R.id.moreMenuListView);
		// The row is found by its text. The index doubles as the click position, which holds only
		// while each row view yields exactly one text.
		int help = texts(menu).indexOf(more.getString(R.string.BUTTON_HELP));
		assertTrue(texts(menu).toString(), help >= 0);
		menu.performItemClick(null, help, 0);
		assertEquals(FaqActivity.class.getName(),
				shadowOf(more).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serviceRowShowsTheServersAnswer() throws Exception {
		// Sets the position that the notice answer quotes; 59.3326, 18.0649 comes back with five
		// decimals.
		ScreenTexts.positionAt(59.3326f, 18.0649f);
		MoreActivity more = BehindCheck.open(MoreActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class));
		ListView menu = (ListView) more.findViewById(R.id.moreMenuListView);
		// The service rows come from the server, so the test waits for them before clicking.
		await(() -> texts(menu).contains("Traffic information is on"));
		menu.performItemClick(null, texts(menu).indexOf("Traffic information is on"), 0);
		// A click first shows a ProgressDialog; the wait ends once another dialog has replaced it.
		await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("Traffic information is on at 59.33260, 18.06490",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A type-2 notice's row dials its number.
		menu.performItemClick(null, texts(menu).indexOf("Report a speed camera"), 0);
		assertEquals("tel:+4315550100", shadowOf(more).getNextStartedActivity().getDataString());
	}

	@Test
	public void faqListedAndOneAnswerShown() throws Exception {
		FaqActivity faq = BehindCheck.open(FaqActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FaqActivity.class));
		final ListView list = (ListView) faq.findViewById(android.R.id.list);
		// The FAQ list is filled from the server; three entries are expected.
		await(() -> list.getCount() == 3);
		assertTrue(texts(list).toString(), texts(list).contains("Can I use the maps offline?"));
		list.performItemClick(null, 1, 1);
		FaqInfoActivity info = BehindCheck.open(FaqInfoActivity.class, shadowOf(faq).getNextStartedActivity());
		assertEquals("Can I use the maps offline?", text(info, R.id.faq_question));
		assertEquals("Download your region under More > My maps; the map then works without a connection.",
				text(info, R.id.faq_answer));
	}

	@Test
	public void inviteSentAndShared() throws Exception {
		InviteActivity invite = BehindCheck.open(InviteActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), InviteActivity.class));
		ListView list = (ListView) invite.findViewById(android.R.id.list);
		list.performItemClick(null, 4, 4); // E-mail, after the header
		// The share intent starts only after the invite link has come back, so the test waits for
		// it.
		await(() -> shadowOf(invite).peekNextStartedActivity() != null);
		Intent share = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("message/rfc822", share.getType());
		assertEquals("http://localhost/invite/1", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void settingChangedAndKeptAfterRestart() throws Exception {
		// Traffic and theme are kept so they can be restored for later tests. confirmExit starts
		// as false so that the click sets it.
		Settings now = Settings.getInstance();
		boolean traffic = now.showTraffic;
		int theme = now.uiTheme;
		now.confirmExit = false;
		SettingsActivity settings = BehindCheck.open(SettingsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
		// The map settings as a result list opens them, with the list's name; and the speed alert.
		SettingsMapActivity map = Robolectric.buildActivity(SettingsMapActivity.class,
				new Intent(settings, SettingsMapActivity.class).putExtra("listName", "Fuel")).setup().get();
		// The listName extra becomes the action bar's subtitle.
		assertEquals("Fuel", String.valueOf(map.getActionBar().getSubtitle()));
		Spinner alert = (Spinner) Robolectric.buildActivity(SettingsSpeedAlertsActivity.class).setup().get()
				.findViewById(R.id.speed_alert_spinner);
		// The speed alert spinner's fourth entry, position 3, is the +15 km/h step.
		assertEquals("+ 15 km/h", alert.getItemAtPosition(3));
		check(settings, R.string.SETTINGS_CONFIRM_EXIT);
		check(map, R.string.SETTINGS_SHOW_TRAFFIC);
		alert.setSelection(3);

		Constructor<Settings> c = Settings.class.getDeclaredConstructor();
		c.setAccessible(true);
		// The settings reach persistence block 4 some time after the clicks, so the test waits up
		// to 4 s for the block's bytes to change.
		final byte[] before = PersistenceStore.readBlock(4);
		await(() -> !Arrays.equals(before, PersistenceStore.readBlock(4)), 4000);
		now.showTraffic = traffic; // as the tests after this one expect
		now.uiTheme = theme;
		// A second Settings, built through the private constructor and loaded from config and then
		// from block 4, reads what a restarted app would find.
		Settings next = c.newInstance();
		next.loadConfig();
		next.loadFromBytes(PersistenceStore.readBlock(4));
		assertTrue(next.confirmExit);
		assertEquals(false, next.showTraffic);
		assertEquals(3, next.uiTheme);
	}

	/** Clicks the settings check box with that label. */
	private static void check(Activity screen, int label) {
		// Clicks every CheckBox in settings_container whose text equals the label. If none
		// matches, nothing is clicked and nothing fails.
		ViewGroup container = (ViewGroup) screen.findViewById(R.id.settings_container);
		for (int i = 0; i < container.getChildCount(); i++)
			if (container.getChildAt(i) instanceof CheckBox
					&& screen.getString(label).equals(((CheckBox) container.getChildAt(i)).getText().toString()))
				container.getChildAt(i).performClick();
	}

	@Test
	public void tripListedEditedAndDeleted() throws Exception {
		MyTripsActivity trips = openTrips();
		ListView list = (ListView) trips.findViewById(R.id.tripsView);
		// labels reads adapter subtitles, so only AdapterItem rows count; both trips come from the
		// server.
		assertEquals("[Shopping, To work]", String.valueOf(labels(list)));

		Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditTripActivity.class).putExtra("TripId", 1);
		EditTripActivity editor = BehindCheck.open(EditTripActivity.class, edit);
		await(() -> text(editor, R.id.tripreport_edit_comment).equals("Morning traffic"));
		((EditText) editor.findViewById(R.id.tripreport_edit_comment)).setText("Client visit");
		editor.findViewById(R.id.tripreport_save_comment).performClick();
		// Saving finishes the editor; opening the same TripId again shows the comment read back.
		await(editor::isFinishing);
		assertTrue(editor.isFinishing());
		EditTripActivity again = BehindCheck.open(EditTripActivity.class, edit);
		await(() -> text(again, R.id.tripreport_edit_comment).equals("Client visit"));
		assertEquals("Client visit", text(again, R.id.tripreport_edit_comment));
		list.performItemClick(null, 1, 1); // To work, shown again
		TripReportDetailActivity detail = Robolectric.buildActivity(TripReportDetailActivity.class,
				shadowOf(trips).getNextStartedActivity()).setup().get();
		await(() -> text(detail, R.id.tripreport_details_remarks).equals("Client visit"));
		assertEquals("Client visit", text(detail, R.id.tripreport_details_remarks));
		assertEquals("Home", text(detail, R.id.tripreport_details_from));
		// 2,210 m along the trip's points.
		assertEquals("2.2 km", text(detail, R.id.tripreport_details_distance));

		// confirmDelete is called directly with the first row, Shopping.
		trips.confirmDelete((CompositeAdapter.AdapterItem) list.getItemAtPosition(0));
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The Delete button is found by its text on either side of the dialog, so the test does
		// not depend on which side holds it.
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE })
			if (trips.getString(R.string.BUTTON_DELETE).equals(String.valueOf(confirm.getButton(which).getText())))
				confirm.getButton(which).performClick();
		// settle lets the delete finish; a freshly opened list then holds only To work.
		BehindCheck.settle();
		ListView after = (ListView) openTrips().findViewById(R.id.tripsView);
		assertEquals("[To work]", String.valueOf(labels(after)));
	}

	@Test
	public void mapReportStoredThenSent() throws Exception {
		// The report is saved locally first, so it counts as unsent before the screen opens.
		ReportDataSource reports = new ReportDataSource(RuntimeEnvironment.getApplication());
		reports.open();
		Report report = new Report(0, 2);
		report.setPosition(new GeoPoint(59.3344f, 18.0686f));
		report.setTimeStamp(Services.clock.fromMillis(System.currentTimeMillis()));
		report.setSubLabelIndex(1);
		report.setMessage("Road closed for good");
		reports.saveReport(report);
		assertEquals(1, reports.countUnsent());

		ReportActivity screen = BehindCheck.open(ReportActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class));
		final ListView list = (ListView) screen.findViewById(R.id.report_list);
		await(() -> list.getCount() == 1);
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		ReportDetailsActivity details = Robolectric.buildActivity(ReportDetailsActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		assertEquals("Road closed for good", text(details, R.id.report_details_comment));
		// confirmSend is called directly. Its positive button sends the report; afterwards the
		// list and the local unsent count are both empty, and a toast shows the server's count.
		screen.confirmSend((ReportActivity.ReportItem) list.getItemAtPosition(0));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> list.getCount() == 0);
		assertEquals(0, list.getCount());
		assertEquals(0, reports.countUnsent());
		assertEquals("1 reports received", ShadowToast.getTextOfLatestToast());
		reports.close();

		ReportActivity again = BehindCheck.open(ReportActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class));
		// A new screen fetches the account text; it is waited for until it ends with the mapper
		// name.
		await(() -> text(again, R.id.account_text).endsWith("mapper12345678"));
		assertTrue(text(again, R.id.account_text).startsWith("Logged in as"));
	}

	@Test
	public void houseAdShownAndItsClickReported() throws Exception {
		ScreenTexts.positionAt(59.3326f, 18.0649f);
		final MoreActivity screen = BehindCheck.open(MoreActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class));
		// AdBanner.host is static and points at the More screen, so the ad click starts its
		// activity there.
		AdBanner.host = new AdHost() {
			public void onAdLoaded() {}
			public void onAdStale() {}
			public Activity getActivity() { return screen; }
		};
		final List<Bitmap> shown = new ArrayList<Bitmap>();
		// Only messages whose what is 2406 are collected; each one carries the bitmap the banner
		// shows.
		AdBanner banner = new AdBanner(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == 2406)
					shown.add((Bitmap) msg.obj);
			}
		}, 0);
		banner.resume();
		await(() -> !shown.isEmpty());
		assertEquals("Live traffic", banner.getCurrentAd().getName());
		// The shown bitmap is as wide as the banner_width dimension.
		assertEquals(screen.getResources().getDimensionPixelSize(R.dimen.banner_width), shown.get(0).getWidth());

		// Short event 2403 opens the shop screen and adds a record to the data miner's private
		// records vector.
		banner.onShortEvent((short) 2403, null);
		Intent shop = shadowOf(screen).getNextStartedActivity();
		assertEquals(ShopProductActivity.class.getName(), shop.getComponent().getClassName());
		DataMiner miner = (DataMiner) AppCore.getInstance().dataMiner;
		Field records = DataMiner.class.getDeclaredField("records");
		records.setAccessible(true);
		assertTrue(!((Vector<?>) records.get(miner)).isEmpty());
		// Statistics go out once the client has been idle longer than the server's fallback time-out.
		// (Another request may start before the flush, which then waits for the next idle time.)
		await(() -> {
			if (Request.idleTime() > se.pridatra.core.Settings.getInstance().fallbackTimeout)
				miner.flush();
			// The lambda reads the field through get, because a BooleanSupplier cannot throw
			// IllegalAccessException.
			return ((Vector<?>) get(records, miner)).isEmpty();
		}, 10000);
		assertTrue(((Vector<?>) records.get(miner)).isEmpty());
	}

	@Test
	public void serverMessageShownAsPopup() throws Exception {
		MoreActivity screen = BehindCheck.open(MoreActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class));
		// The map screen asks for the news when it resumes; its answer goes to the screen in front.
		Request.popupMessage(new ShowMapActivity(), 1);
		// popupMessage gets a ShowMapActivity that was never started, yet the popup fragment
		// appears on the More screen.
		await(() -> screen.getSupportFragmentManager().findFragmentByTag("popupDialog") != null);
		DialogFragment popup = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("popupDialog");
		BehindCheck.settle();
		Button yes = (Button) popup.getView().findViewById(R.id.positiveButton);
		assertEquals("See the passes", yes.getText().toString());
		// This popup shows its checkbox row.
		assertEquals(View.VISIBLE, popup.getView().findViewById(R.id.checkboxView).getVisibility());

		yes.performClick();
		Intent shop = shadowOf(screen).getNextStartedActivity();
		assertEquals(ShopProductActivity.class.getName(), shop.getComponent().getClassName());
	}

	@Test
	public void serverNewsFetchedAndShownAsPopup() throws Exception {
		// syncId and the pending queue are reset, so the values checked after the FAQ request are
		// exact: syncId ends at 2 and the queue is empty.
		Request.syncId = 0;
		Request.pendingMessages.clear(); // none of an earlier run
		AppCore.getInstance().networkHandler.baseKey = "7300000042"; // the account the stand-in has messages for
		FaqActivity faq = BehindCheck.open(FaqActivity.class, new Intent(RuntimeEnvironment.getApplication(), FaqActivity.class));
		// The FAQ's answer says there is news (65); the client asks for it (message2) and shows it.
		await(() -> faq.getSupportFragmentManager().findFragmentByTag("popupDialog") != null);
		DialogFragment popup = (DialogFragment) faq.getSupportFragmentManager().findFragmentByTag("popupDialog");
		BehindCheck.settle();
		assertEquals(2, Request.syncId);
		assertTrue(Request.pendingMessages.isEmpty());
		Button yes = (Button) popup.getView().findViewById(R.id.positiveButton);
		assertEquals("Traffic passes", yes.getText().toString());
		assertEquals("Later", ((Button) popup.getView().findViewById(R.id.negativeButton)).getText().toString());

		yes.performClick();
		Intent shop = shadowOf(faq).getNextStartedActivity();
		assertEquals(ShopProductActivity.class.getName(), shop.getComponent().getClassName());

		// The second message follows once the first is closed; its OK closes it.
		await(() -> faq.getSupportFragmentManager().findFragmentByTag("popupDialog") != popup);
		DialogFragment next = (DialogFragment) faq.getSupportFragmentManager().findFragmentByTag("popupDialog");
		assertTrue("no second popup", next != null);
		BehindCheck.settle();
		// The second message is shown in a WebView, the first child of webViewContainer; its
		// loaded content contains "Welcome".
		WebView page = (WebView) ((ViewGroup) next.getView().findViewById(R.id.webViewContainer)).getChildAt(0);
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("Welcome"));
		((Button) next.getView().findViewById(R.id.positiveButton)).performClick();
		BehindCheck.settle();
		// Once both messages are closed, no popup fragment remains.
		assertEquals(null, faq.getSupportFragmentManager().findFragmentByTag("popupDialog"));
	}

	private static MyTripsActivity openTrips() throws Exception {
		MyTripsActivity trips = BehindCheck.open(MyTripsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyTripsActivity.class));
		final ListView list = (ListView) trips.findViewById(R.id.tripsView);
		// Returns once the list shows at least one trip, or after 5 s.
		await(() -> !labels(list).isEmpty());
		return trips;
	}

	private static List<String> labels(ListView list) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof CompositeAdapter.AdapterItem)
				labels.add(((CompositeAdapter.AdapterItem) list.getItemAtPosition(i)).getSubtitle());
		return labels;
	}

	/**
	 * Turns the checked IllegalAccessException into an AssertionError, so the call can be used
	 * inside a lambda.
	 */
	private static Object get(Field field, Object owner) {
		try {
			return field.get(owner);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static String text(android.app.Activity activity, int id) {
		// Fails with ClassCastException if the view is not a TextView, and with
		// NullPointerException if the id is not in the layout.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Lets the main looper and the request threads run until done holds, for at most 5 s. */
	static void await(BooleanSupplier done) throws InterruptedException {
		await(done, 5000);
	}

	static void await(BooleanSupplier done, int millis) throws InterruptedException {
		// Runs millis / 25 rounds of 25 ms, so 5000 gives 200 rounds. done is checked before each
		// round, so a condition that is already true costs no wait; on time-out the method just
		// returns.
		for (int i = 0; i < millis / 25 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
	}

	static List<String> texts(ListView list) {
		// Measuring and laying out at 480 by 1600 px makes the rows exist as child views; only
		// rows that fit in that height are read.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			ScreenTexts.collect(list.getChildAt(i), texts);
		return texts;
	}
}

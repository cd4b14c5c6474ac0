/*
 * Drives GuidanceActivity against StandInServer with simulated GPS fixes. Each test calls guide,
 * which opens the destination page for a point 900 north and 540 east of the start, in units of
 * 1e-5 degree. guide then sends a fix at the start and follows the navigate button into guidance.
 * drive feeds further fixes and waits until the core has taken them. Results are read from the
 * views, the Robolectric shadows, NavigationService and, by reflection, DataMiner's queue. setUp
 * gives each test its own server and core; tearDown restores the settings that tests change and
 * stops whichever server is current.
 */
package se.pridatra.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.activity.DestinationInfoActivity;
import se.pridatra.android.client.activity.DestinationSelectActivity;
import se.pridatra.android.client.activity.FindCategoryActivity;
import se.pridatra.android.client.activity.GuidanceActivity;
import se.pridatra.android.client.activity.ReportActivity;
import se.pridatra.android.client.activity.ScreenTexts;
import se.pridatra.android.client.activity.TravelPlanActivity;
import se.pridatra.android.client.opengl.NavigationGLEngine;
import se.pridatra.android.client.report.ReportCategory;
import se.pridatra.android.client.report.ReportDataSource;
import se.pridatra.android.client.widget.PridatraSlidingDrawer;
import se.pridatra.core.AppCore;
import se.pridatra.core.DataMiner;
import se.pridatra.core.NavigationService;
import se.pridatra.core.Settings;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Page;
import se.pridatra.model.TimedBlob;
import se.pridatra.route.TrafficSituation;
import se.pridatra.speech.DriveRoute;
import se.pridatra.standin.MoreKinds;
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
	/**
	 * 14.2858 degrees; the destination in guide, LON + 540, is at 14.2912.
	 */
	private static final int LON = 1428580;

	/**
	 * The report test replaces this with a new instance, so tearDown stops whichever one is
	 * current.
	 */
	private StandInServer server;
	private NavigationService navigation;
	/**
	 * Set by guide and kept so that the detour intent can be delivered to the same activity.
	 */
	private ActivityController<GuidanceActivity> screen;

	@Before
	public void setUp() throws Exception {
		server = BehindCheck.start();
		navigation = AppCore.getInstance().navigation;
	}

	@After
	public void tearDown() throws Exception {
		// Undoes what single tests change, so the next test starts with alerts shown, position
		// reports off and statistics flowing.
		Settings.getInstance().setShowAlerts(true);
		Settings.getInstance().routeTimeout = 0;
		holdStatistics(false);
		server.stop();
	}

	@Test
	public void anIncidentOnTheRouteShowsItsCardAndItsDelayUntilPassed() throws Exception {
		// One unit of latitude is about 1.11 m, so the drive to 300 puts the car about 333 m
		// north, some 445 m short of the accident at 778 m.
		GuidanceActivity guidance = guide();
		// Within 500 m of it.
		drive(300, 0, 10);
		BehindCheck.settle();

		View card = guidance.findViewById(R.id.frontNotificationPanel);
		assertEquals(View.VISIBLE, card.getVisibility());
		assertEquals("Accident on the bridge, right lane closed.", text(card, R.id.header));
		assertEquals("400 m - 600 m", text(card, R.id.text1));
		// The four steps round it (444 m) at walking pace instead of 50 km/h.
		assertEquals(288, navigation.getTrafficDelay(), 10);
		// The arrival time on the guidance panel must equal formatClock of the navigation's
		// remaining time.
		assertEquals(Util.formatClock(navigation.getRemainingTime(), true, 1), text(guidance.findViewById(R.id.guidance_panel), R.id.guidance_arrival_text));

		// Past the incident the card goes.
		drive(900, 0, 10);
		// The drive to 900 units, about 1 km north, has passed the accident.
		BehindCheck.settle();
		assertEquals(View.GONE, card.getVisibility());
		assertEquals(0, navigation.getTrafficDelay());
	}

	@Test
	public void avoidingTheIncidentBringsARouteRoundIt() throws Exception {
		GuidanceActivity guidance = guide();
		drive(300, 0, 10);
		BehindCheck.settle();
		DriveRoute first = navigation.getRoute();
		// Kept so the test can check afterwards that the avoided message is gone from this
		// profile.
		TrafficSituation traffic = first.getActiveProfile();

		guidance.findViewById(R.id.frontNotificationPanel).findViewById(R.id.avoid_button).performClick();
		BehindCheck.settle();
		assertNull(traffic.findMessageById(1004));
		// Avoiding starts an intent marked detour. newIntent hands it to the running guidance
		// activity, which then shows the panel for accepting the new route.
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
		// The first two points share a latitude, so a larger longitude for the second means the
		// first leg heads east.
		assertTrue(rerouted.getPoint(1).longitude > rerouted.getPoint(0).longitude);
	}

	@Test
	public void aSpeedOverTheLimitWarns() throws Exception {
		// No traffic on the route, whose card would come first.
		Settings.getInstance().setShowAlerts(false);
		// Alerts were turned off just above, and tearDown turns them back on.
		GuidanceActivity guidance = guide();
		View card = guidance.findViewById(R.id.frontNotificationPanel);
		// Fixes well within 1.2 s of each other (an older fix counts as lost), over the limit longer than the
		// 2.5 s that a new state needs.
		for (int dLat = 100; dLat <= 300 && card.getVisibility() != View.VISIBLE; dLat += 20) {
			// Up to eleven fixes, 100 to 300 units north at 25 m/s (90 km/h), roughly 500 ms apart
			// counting drive's own waits; the loop stops once the card shows.
			drive(dLat, 0, 25);
			Thread.sleep(400);
		}
		BehindCheck.settle();

		assertEquals(View.VISIBLE, card.getVisibility());
		// The header is the text of string 1089 from Util.
		assertEquals(Util.getString(1089), text(card, R.id.header));
	}

	@Test
	public void aMapErrorReportIsSentAndOneThatCannotBeIsStoredThenSent() throws Exception {
		GuidanceActivity guidance = guide();
		// Opened on the guidance context to count stored reports, and closed at the end.
		ReportDataSource reports = new ReportDataSource(guidance);
		reports.open();
		report(guidance, "Road closed for good");
		assertEquals(0, reports.countUnsent());
		assertNotSame(guidance.getString(R.string.SEND_REPORT_FAIL), ShadowToast.getTextOfLatestToast());

		// Kept so the new server listens on the port the settings already point at.
		int port = server.getPort();
		server.stop();
		// With the server stopped the send fails: the failure toast shows and the report stays
		// stored as unsent.
		report(guidance, "New roundabout");
		assertEquals(guidance.getString(R.string.SEND_REPORT_FAIL), ShadowToast.getTextOfLatestToast());
		assertEquals(1, reports.countUnsent());

		server = new StandInServer("navi");
		server.start(port);
		ReportActivity list = BehindCheck.open(ReportActivity.class, new Intent(guidance, ReportActivity.class));
		ListView unsent = (ListView) list.findViewById(R.id.report_list);
		assertEquals(1, unsent.getCount());
		// confirmSend only asks; the positive button of its dialog sends the stored report.
		list.confirmSend((ReportActivity.ReportItem) unsent.getItemAtPosition(0));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		BehindCheck.settle();
		assertEquals(0, reports.countUnsent());
		reports.close();
	}

	@Test
	public void sendStaysOnWhileTheCommentHasTextAndBackClosesTheReportDrawer() throws Exception {
		GuidanceActivity guidance = guide();
		View editor = reportEditor(guidance, ReportCategory.MAP_ISSUE);
		EditText comment = (EditText) editor.findViewById(R.id.issue_text_message);
		comment.setText("Bridge");
		// Deleting index 5 leaves "Bridg"; text remains, so send must stay enabled.
		comment.getText().delete(5, 6);
		assertTrue(editor.findViewById(R.id.send_button).isEnabled());

		// Back from the editor to the menu, then from the menu closes the drawer.
		for (int i = 0; i < 2; i++) {
			// The first back returns from the editor to the category menu, and the second closes
			// the drawer.
			guidance.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			BehindCheck.settle();
		}
		assertFalse(((PridatraSlidingDrawer) guidance.findViewById(R.id.report_drawer)).isOpened());
	}

	@Test
	public void aSpeedLimitReportFromTheDrawerIsKeptByTheServer() throws Exception {
		GuidanceActivity guidance = guide();
		reportEditor(guidance, ReportCategory.SPEED_LIMIT).findViewById(R.id.send_button).performClick();
		BehindCheck.settle();
		// MoreKinds reads the reports the server kept; exactly one arrived.
		assertEquals(1, MoreKinds.mapReports(server).size());
		// Sent, the drawer closes so the same report cannot be sent again.
		assertFalse(((PridatraSlidingDrawer) guidance.findViewById(R.id.report_drawer)).isOpened());
	}

	@Test
	public void theNearestFuelStopIsFoundNearThePosition() throws Exception {
		GuidanceActivity guidance = guide();
		// Opens the menu, then add destination; the list's first entry leads to the category
		// search.
		guidance.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ShadowDialog.getLatestDialog().findViewById(R.id.guidance_add_destination_button).performClick();
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.guidance_menu_list)).performItemClick(0);
		// Each screen's started intent is taken from its shadow and opened with BehindCheck.open,
		// which also settles.
		FindCategoryActivity find = BehindCheck.open(FindCategoryActivity.class, shadowOf(guidance).getNextStartedActivity());
		DestinationSelectActivity results = BehindCheck.open(DestinationSelectActivity.class, shadowOf(find).getNextStartedActivity());
		List<String> texts = new ArrayList<String>();
		ScreenTexts.collect(results.getWindow().getDecorView(), texts);
		// The collected texts serve as the failure message, so a miss shows what the results
		// screen held.
		assertTrue(texts.toString(), texts.contains("Tankstelle Landstraße"));
	}

	@Test
	public void aStopAddedFromTheMapChangesTheRoutesViaPoints() throws Exception {
		GuidanceActivity guidance = guide();
		drive(100, 0, 10);
		// Menu, add a stop, select from the map; a tap on the map opens the place's popup.
		guidance.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ShadowDialog.getLatestDialog().findViewById(R.id.guidance_add_destination_button).performClick();
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.guidance_menu_list);
		// Entry 5 is the option to select the stop from the map.
		shadowOf(options).performItemClick(5);
		// mapView is private, so the engine is reached by reflection and asked to show the popup
		// directly rather than through a tap.
		Field map = GuidanceActivity.class.getDeclaredField("mapView");
		map.setAccessible(true);
		// 500 units north and 300 west of the start.
		Page stop = new Page((byte) 3, "Cafe", null, new GeoPoint(LAT + 500, LON - 300));
		((NavigationGLEngine) map.get(guidance)).showLocationPopup(stop);
		BehindCheck.settle();
		click(guidance.findViewById(R.id.map_note_label), guidance.getString(R.string.BUTTON_ADD_STOP));
		AlertDialog where = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		click(where.getWindow().getDecorView(), guidance.getString(R.string.INFO_INTERMEDIATE));
		// Idled so the travel plan activity has been started before its intent is read.
		ShadowLooper.idleMainLooper();
		Intent plan = shadowOf(guidance).getNextStartedActivity();
		assertEquals(TravelPlanActivity.class.getName(), plan.getComponent().getClassName());
		BehindCheck.open(TravelPlanActivity.class, plan);
		BehindCheck.settle();

		DriveRoute route = navigation.getRoute();
		// There are two routes, and the first is named after the stop.
		assertEquals(2, route.getRouteCount());
		assertEquals("Cafe", route.getRoute(0).getName());
		// The route now turns west to the stop first.
		assertEquals((LON - 300) / 1e5, route.getPoint(route.getLinkIndex(0)).longitude, 2e-5);
	}

	@Test
	public void sharingWithFollowMeSendsTheLinkThenReportsProgress() throws Exception {
		GuidanceActivity guidance = guide();
		drive(100, 0, 10);
		// Held before sharing so the follow-me record stays queued long enough to be counted.
		holdStatistics(true);
		guidance.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ShadowDialog.getLatestDialog().findViewById(R.id.guidance_more_button).performClick();
		// Entry 2 of the more menu opens the share dialog.
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.guidance_menu_list)).performItemClick(2);
		AlertDialog share = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((CheckBox) share.findViewById(R.id.isFollowMe)).setChecked(true);
		share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		BehindCheck.settle();

		Intent chooser = shadowOf(guidance).getNextStartedActivity();
		// The chooser wraps the send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The text ends with the destination, (LAT + 900) / 1e5 and (LON + 540) / 1e5.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).endsWith("geo:48.309,14.2912"));
		assertTrue(navigation.followMe.enabled);

		// Five minutes on (the follow-me timer) and 200 m nearer: a follow-me record, sent with the next fix.
		drive(300, 0, 10);
		// The event is fired by hand instead of waiting out the five minutes.
		navigation.followMe.onShortEvent((short) 8578, null);
		// queued(2) counts the records whose first byte is 2.
		assertEquals(1, queued(2));
		holdStatistics(false);
		// Once released, the next fix sends the queue, leaving no record of that kind.
		drive(310, 0, 10);
		BehindCheck.settle();
		assertEquals(0, queued(2));
	}

	@Test
	public void theOverviewFromTheMenuShowsTheWholeRoute() throws Exception {
		GuidanceActivity guidance = guide();
		guidance.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ShadowDialog.getLatestDialog().findViewById(R.id.guidance_overview_button).performClick();

		// Overview mode shows the bottom bar and hides the guidance top bar.
		assertEquals(View.VISIBLE, guidance.findViewById(R.id.bottom_bar).getVisibility());
		assertEquals(View.GONE, guidance.findViewById(R.id.guidance_top_bar).getVisibility());
	}

	@Test
	public void positionReportsGoOutWhereTheServersSettingsTurnThemOn() throws Exception {
		guide();
		holdStatistics(true);
		drive(100, 0, 10);
		// routeTimeout is still 0 at this point, so no kind-0 record is queued.
		assertEquals(0, queued(0));

		// As the start-up answer sets them: a report every second, after 50 m.
		Settings.getInstance().routeTimeout = 1000;
		// The settings take effect from the next fix on.
		Settings.getInstance().routeTimeoutSec = 50;
		// Waits out the one-second interval before the next fix.
		Thread.sleep(1000);
		// From 100 to 200 is 100 units, about 111 m, beyond the 50 m set above.
		drive(200, 0, 10);
		assertEquals(1, queued(0));
		holdStatistics(false);
		drive(210, 0, 10);
		BehindCheck.settle();
		assertEquals(0, queued(0));
	}

	/** Keeps DataMiner's records queued (as while the client is busy) or lets them go. */
	private static void holdStatistics(boolean hold) {
		// Long.MAX_VALUE keeps records queued and 0 lets them go; tearDown always resets it to 0.
		Settings.getInstance().fallbackTimeout = hold ? Long.MAX_VALUE : 0;
	}

	/** DataMiner's queued records of a kind (their first byte). */
	private static int queued(int kind) throws Exception {
		// records is private, so it is read by reflection as a Vector of TimedBlob.
		Field records = DataMiner.class.getDeclaredField("records");
		records.setAccessible(true);
		int count = 0;
		for (Object record : (Vector<?>) records.get(AppCore.getInstance().dataMiner)) {
			count += ((TimedBlob) record).bytes[0] == kind ? 1 : 0;
		}
		return count;
	}

	/** Opens the report drawer, picks a general map error, writes the comment and sends it. */
	private static void report(GuidanceActivity guidance, String comment) throws InterruptedException {
		View editor = reportEditor(guidance, ReportCategory.MAP_ISSUE);
		((EditText) editor.findViewById(R.id.issue_text_message)).setText(comment);
		editor.findViewById(R.id.send_button).performClick();
		BehindCheck.settle();
	}

	/** Opens the report drawer and picks the category from its menu; the category's editor. */
	private static View reportEditor(GuidanceActivity guidance, ReportCategory category) throws InterruptedException {
		((PridatraSlidingDrawer) guidance.findViewById(R.id.report_drawer)).animateOpen();
		BehindCheck.settle();
		// The menu starts at the enum's second constant, so a category's row is its ordinal - 1.
		shadowOf((ListView) guidance.findViewById(R.id.report_list_portrait)).performItemClick(category.ordinal() - 1);
		// Once the editor is shown, it is found by the category's layout resource.
		return guidance.findViewById(category.getLayoutRes());
	}

	/** Clicks the view under root that shows the text. */
	private static void click(View root, String text) {
		// Searches depth-first and clicks every matching TextView, not just the first.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			root.performClick();
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				click(((ViewGroup) root).getChildAt(i), text);
			}
		}
	}

	/** From the place's page, "drive" with a fix at the start; the guidance screen that opens. */
	private GuidanceActivity guide() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DestinationInfoActivity.class);
		// 900 units north and 540 east of the start: about 1 km north and, at this latitude, about
		// 400 m east.
		DestinationInfoActivity.putPage(intent, new Page((byte) 3, "Home", null, new GeoPoint(LAT + 900, LON + 540)));
		DestinationInfoActivity info = BehindCheck.open(DestinationInfoActivity.class, intent);
		// The fix at the start comes before navigate so the route begins there.
		drive(0, 0, 10);
		info.findViewById(R.id.destination_info_navigate).performClick();
		BehindCheck.settle();
		Intent next = shadowOf(info).getNextStartedActivity();
		assertNotNull(next);
		// The controller is kept in screen; setup runs the activity through to resumed.
		screen = Robolectric.buildActivity(GuidanceActivity.class, next).setup();
		BehindCheck.settle();
		return screen.get();
	}

	/** A fix from the GPS provider at an offset (1e5 degrees) from the start, heading north at a speed in m/s. */
	private void drive(int dLat, int dLon, float speed) throws InterruptedException {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// Offsets are in units of 1e-5 degree, like LAT and LON.
		fix.setLatitude((LAT + dLat) / 1e5);
		fix.setLongitude((LON + dLon) / 1e5);
		fix.setAccuracy(5);
		fix.setSpeed(speed);
		fix.setBearing(0);
		// Stamped with the current time, since the speed test treats an older fix as lost.
		fix.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).simulateLocation(fix);
		// Waits up to 20 rounds of 25 ms until the map controller's last position is within 3e-4
		// degrees (about 33 m) of the fix; only latitude is compared.
		for (int i = 0; i < 20 && Math.abs(AppCore.getInstance().mapController.getLastPosition().latitude - fix.getLatitude()) > 3e-4; i++) {
			Thread.sleep(25);
		}
		// Four short rounds then let the main looper handle what the fix posted.
		for (int i = 0; i < 4; i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
	}

	private static String text(View parent, int id) {
		// The view under id must be a TextView, or the cast throws.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}

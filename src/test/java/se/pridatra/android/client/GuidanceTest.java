/*
 * Runs the guidance flow end to end under Robolectric. guide() opens a place's page, sends a fix
 * at the start, presses navigate and opens the guidance screen that gets started. drive() then
 * moves the vehicle by sending GPS fixes through the shadow LocationManager, waiting until the
 * core's last position is near each fix and then idling the main looper. All positions are
 * offsets, in 1e5-degree units, from LAT and LON. Each test starts the server in setUp and stops
 * it in tearDown, and tearDown also resets the shared statics that would otherwise leak into the
 * next test.
 */
package se.pridatra.android.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.DestinationInfoActivity;
import se.pridatra.android.client.activity.GuidanceActivity;
import se.pridatra.android.client.activity.LocationRecordingSelectActivity;
import se.pridatra.android.client.activity.TravelPlanActivity;
import se.pridatra.android.client.location.LocationHandler;
import se.pridatra.android.client.opengl.GLEngine;
import se.pridatra.android.client.opengl.GLSurfaceViewTouch;
import se.pridatra.android.client.opengl.GuidanceGLEngine;
import se.pridatra.android.client.opengl.NavigationGLEngine;
import se.pridatra.android.client.opengl.scene.RenderLayer;
import se.pridatra.android.client.opengl.scene.RouteGeometry;
import se.pridatra.android.client.opengl.scene.SpatialGroup;
import se.pridatra.android.client.opengl.scene.VectorMap;
import se.pridatra.android.client.util.audio.AssetFileUtils;
import se.pridatra.core.Sound;
import se.pridatra.speech.SpeechItem;
import se.pridatra.support.FrameSink;
import se.pridatra.core.AppCore;
import se.pridatra.core.NavigationService;
import se.pridatra.core.Settings;
import se.pridatra.model.Address;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Page;
import se.pridatra.model.Waypoint;
import se.pridatra.speech.DriveRoute;
import se.pridatra.standin.RouteKinds;
import se.pridatra.standin.StandInServer;
import se.pridatra.support.Services;
import se.pridatra.util.Util;

/**
 * From a place's page to turn-by-turn guidance: the route comes from the stand-in, fixes from
 * Android's location manager (or a recording) move the guidance on, and leaving the route, arriving
 * and stopping do what the screen says. The destination lies 1 km north and 300 m east of the
 * start: the route runs north, turns right and runs east.
 */
@RunWith(RobolectricTestRunner.class)
public class GuidanceTest {

	/** The start, 1e5 degrees. */
	private static final int LAT = 5930000;
	/**
	 * Longitude of the start, in the same units as LAT; every fix and destination is built as LAT
	 * or LON plus an offset.
	 */
	private static final int LON = 1800000;

	/**
	 * A fresh server for each test, started by BehindCheck.start and stopped in tearDown;
	 * RouteKinds.tripReports reads the reports it has received.
	 */
	private StandInServer server;
	/**
	 * The core singleton's navigation service, read once per test; assertions on route, state and
	 * distances go through it.
	 */
	private NavigationService navigation;
	/**
	 * Sound file names in play order, one for each byte given to the frame sink; filled only after
	 * listen() has been called.
	 */
	private final List<String> clips = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// A device whose storage is mounted: the recordings folder is on it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The server must be running before any screen asks for a route or sends a report.
		server = BehindCheck.start();
		navigation = AppCore.getInstance().navigation;
	}

	@After
	public void tearDown() throws Exception {
		// A global setting on a singleton, reset so a value set during a test cannot reach the
		// next one.
		Settings.getInstance().debugMode = false;
		server.stop();
		// This test's location thread would otherwise go on reporting a lost fix to the next core.
		Field intake = BaseActivity.class.getDeclaredField("locationHandler");
		intake.setAccessible(true);
		// Null when no screen in this test created a handler, so there is no thread to stop.
		if (intake.get(null) != null) {
			((LocationHandler) intake.get(null)).stopGpsThread();
		}
	}

	@Test
	public void routeFromAPlaceGuidesTurnByTurnWithPrompts() throws Exception {
		GuidanceActivity guidance = guide();
		DriveRoute route = navigation.getRoute();
		// Two special instructions, and a length of 1000 m north plus 300 m east, which is 1300 m
		// within 20 m.
		assertEquals(2, route.getSpecialCount());
		assertEquals(1300, route.totalDistance, 20);
		// Installed before the fix that triggers the prompt, otherwise its clips would not be
		// recorded.
		listen();
		// At 150 units per 166 m, 630 units north is about 697 m, which leaves about 303 m to the
		// turn at 1 km, shown as "300 m".
		drive(630, 0);
		assertEquals("Turn right", text(guidance, R.id.guidance_streetName));
		assertEquals("300 m", text(guidance, R.id.guidance_distanceString));
		// The turn's mid prompt, each clip in the assets.
		assertTrue(clips.toString(), clips.contains("/au/au_right.ogg"));
		// Every recorded clip must resolve to an asset, not only the right-turn one.
		for (String clip : clips) {
			assertNotNull(clip, AssetFileUtils.openAssetFd(guidance, clip));
		}

		// At 900 north and 180 east the vehicle is past the turn and on the east leg, so the next
		// instruction is the route's last special one.
		drive(900, 180);
		assertEquals(route.getLastSpecial(), navigation.getNextInstruction());
		assertEquals("Destination", text(guidance, R.id.guidance_streetName));

		// The itinerary lists the stop.
		Intent plan = new Intent(guidance, TravelPlanActivity.class).putExtra("BottomBar", true);
		// The itinerary screen is opened with the BottomBar extra, as the guidance screen would
		// open it.
		android.widget.ListView stops = (android.widget.ListView) BehindCheck.open(TravelPlanActivity.class, plan)
				.findViewById(android.R.id.list);
		assertEquals("1. Home", stops.getAdapter().getItem(0));
	}

	@Test
	public void mutedGuidanceQueuesNoPrompt() throws Exception {
		GuidanceActivity guidance = guide();
		listen();
		// The menu key opens the guidance dialog, which holds the mute button.
		guidance.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ShadowDialog.getLatestDialog().findViewById(R.id.guidance_mute_button).performClick();

		// The distance still updates after muting, so the empty clip list shows that prompts were
		// suppressed rather than that nothing happened.
		drive(630, 0);
		assertEquals("300 m", text(guidance, R.id.guidance_distanceString));
		assertTrue(clips.toString(), clips.isEmpty());
	}

	@Test
	public void aFixOffTheRouteBringsANewRouteFromThere() throws Exception {
		guide();
		DriveRoute first = navigation.getRoute();
		// 360 units west of the north leg, level with the turn, is well off the route; the same
		// fix is sent twice before settling.
		drive(900, -360);
		drive(900, -360);
		BehindCheck.settle();

		DriveRoute rerouted = navigation.getRoute();
		assertNotSame(first, rerouted);
		// The new route's first point lies within 3e-4 degrees of the off-route longitude, so it
		// starts where the vehicle left the route.
		assertEquals((LON - 360) / 1e5, rerouted.getPoint(0).longitude, 3e-4);
		assertEquals(3, navigation.getState());
	}

	@Test
	public void reachingTheDestinationEndsGuidanceAndSendsTheTripReport() throws Exception {
		GuidanceActivity guidance = guide();
		// The vehicle reaches the turn first and then the destination, so the recorded track
		// follows the route and is long enough to be reported.
		drive(900, 0);
		drive(900, 540);
		BehindCheck.settle();

		assertEquals(5, navigation.getState());
		AlertDialog reached = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(guidance.getString(R.string.DRIVEINSTRUCTION_YOUR_DESTINATION_IS_REACHED),
				shadowOf(reached).getMessage().toString());
		// Exactly one report: arriving sends it once.
		List<byte[]> reports = RouteKinds.tripReports(server);
		assertEquals(1, reports.size());
		DataInputStream report = new DataInputStream(new ByteArrayInputStream(reports.get(0)));
		// Time zone, 0, distance (shorter tracks are not sent), duration, start, count, kind, name.
		report.readInt();
		report.readInt();
		assertTrue(report.readInt() >= 70);
		// Duration, start, count and kind take 13 bytes and are not checked.
		report.skipBytes(13);
		// A name-length byte of 0xFF counts as no name; either way 8 more bytes follow before the
		// end point. For example, a length of 4 skips 12 bytes and 0xFF skips 8.
		int name = report.readUnsignedByte();
		report.skipBytes((name == 0xFF ? 0 : name) + 8);
		// Where the trip ended.
		assertEquals(LAT + 900, report.readInt(), 30);
		assertEquals(LON + 540, report.readInt(), 30);

		// Confirming the arrival dialog is what ends navigation and finishes the screen.
		reached.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(navigation.active);
		assertTrue(guidance.isFinishing());
	}

	@Test
	public void stopNavigationAsksAndStopsOnlyOnYes() throws Exception {
		GuidanceActivity guidance = guide();
		// Two fixes, so the vehicle has moved before the stop is asked for.
		drive(90, 0);
		drive(180, 0);

		guidance.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(guidance.getString(R.string.BUTTON_NO), ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		// No leaves navigation running and the screen open.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		BehindCheck.settle();
		assertTrue(navigation.active);
		assertFalse(guidance.isFinishing());

		guidance.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(guidance.getString(R.string.BUTTON_YES), ask.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		BehindCheck.settle();
		assertFalse(navigation.active);
		assertTrue(guidance.isFinishing());
		// Stopping partway still sends exactly one trip report.
		assertEquals(1, RouteKinds.tripReports(server).size());
	}

	@Test
	public void aRecordingPlayedBackDrivesTheGuidance() throws Exception {
		guide();
		// The recording must lie in the file store's base path, where the select screen looks; the
		// list is expected to hold just this one file.
		File recording = new File(Services.fileStore.getBasePath(), "android_gps_test.log");
		FileWriter out = new FileWriter(recording);
		long t = 1000000;
		// Five fixes, 30 to 150 units north on the start's longitude, 100 ms apart, one
		// semicolon-separated line each.
		for (int dLat = 30; dLat <= 150; dLat += 30) {
			out.write(t + ";LocationChange;" + t + ";gps;" + (LAT + dLat) / 1e5 + ";" + LON / 1e5
					+ ";true;5.0;false;0;true;0.0;true;10.0\n");
			t += 100;
		}
		out.close();

		LocationRecordingSelectActivity select = BehindCheck.open(LocationRecordingSelectActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LocationRecordingSelectActivity.class));
		android.widget.ListView list = (android.widget.ListView) select.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		// Picking the only entry plays the recording back in place of live fixes.
		shadowOf(list).performItemClick(0);
		BehindCheck.settle();

		assertEquals((LAT + 150) / 1e5, AppCore.getInstance().mapController.getLastPosition().latitude, 2e-4);
		// 150 units north is 166 m; the position takes the tracker's smoothing (about 10 m).
		assertEquals(166f, navigation.getTraveledDistance(), 15f);
		// The distance to the turn is what remains of the 1 km leg: about 1000 − 166 ≈ 833 m.
		assertEquals(833f, navigation.getDistanceToNext(), 15f);
	}

	@Test
	public void aRouteThatCannotBeHadLeavesAMessageAndNoGuidance() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DestinationInfoActivity.class);
		DestinationInfoActivity.putPage(intent, new Page((byte) 3, "Home", null, new GeoPoint(LAT + 900, LON + 540)));
		DestinationInfoActivity info = BehindCheck.open(DestinationInfoActivity.class, intent);
		// A start fix is given first, so the failure comes from the route request and not from a
		// missing position.
		drive(0, 0);
		// With the server stopped before navigate is pressed, the route request cannot succeed.
		server.stop();
		info.findViewById(R.id.destination_info_navigate).performClick();
		BehindCheck.settle();
		BehindCheck.settle();
		// A location thread reports the fix lost 1.2 s after it came (earlier runs' threads go on
		// too), and the route then waits for a usable position: fixes keep coming, as on the road.
		for (int i = 0; i < 10 && !Util.getString(427).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())); i++) {
			drive(0, 0);
			BehindCheck.settle();
		}
		// No guidance: the route's progress gives way to the message, and navigation stays idle.
		assertNull(shadowOf(info).getNextStartedActivity());
		assertEquals(Util.getString(427), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The state stays where it started before navigate was pressed.
		assertEquals(0, navigation.getState());
	}

	@Test
	public void theThreeDViewFollowsTheFixesAndTheOverviewShowsTheRoute() throws Exception {
		GuidanceActivity guidance = guide();
		GLEngine engine = engineOf(guidance);
		// The guidance screen's GL view draws the guidance engine singleton.
		assertSame(GuidanceGLEngine.getInstance(), engine);
		drive(300, 0);
		// The frames let the engine apply the fix and build its map before worldOffset is read as
		// the baseline.
		frames(engine);
		float y = GuidanceGLEngine.worldOffset.y;
		drive(630, 0);
		frames(engine);
		// 330 units north: the scene, with the road along the route in it, shifts 3.3 units back under the vehicle.
		assertEquals(y - 3.3f, GuidanceGLEngine.worldOffset.y, 0.2f);
		// The map node's first child must already be a built VectorMap after the frames.
		assertTrue(((SpatialGroup) field(GuidanceGLEngine.class, engine, "mapNode")).getChild(0) instanceof VectorMap);

		guidance.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ShadowDialog.getLatestDialog().findViewById(R.id.guidance_overview_button).performClick();
		// The overview button swaps the view's engine, so the engine field is read again and is
		// now a NavigationGLEngine.
		NavigationGLEngine overview = (NavigationGLEngine) engineOf(guidance);
		// One update is enough for the overview to pick up the current route.
		overview.update(0.05f);
		assertSame(navigation.getRoute(), overview.currentRoute);
		Map<?, ?> layers = (Map<?, ?>) field(NavigationGLEngine.class, overview, "layers");
		// The route layer holds the route's geometry as its first child.
		assertTrue(((SpatialGroup) layers.get(RenderLayer.ROUTE)).getChild(0) instanceof RouteGeometry);
	}

	@Test
	public void aTurnsLanesAndSignShowAheadOfIt() throws Exception {
		Address street = new Address();
		street.setStreet("Harbour Road");
		// The destination carries a street address, whose street name is expected on the sign.
		GuidanceActivity guidance = guide(new Page((byte) 3, "Home", street, new GeoPoint(LAT + 900, LON + 540)));
		ImageView lanes = (ImageView) guidance.findViewById(R.id.guidance_lanes);
		drive(300, 0);
		// At 300 units north, about 333 m, the turn is still more than 500 m ahead, so the lanes
		// are hidden.
		assertNotEquals(View.VISIBLE, lanes.getVisibility());
		assertEquals("Harbour Road", text(guidance, R.id.guidance_signInfo1String));

		// Within 500 m of the right turn: two lanes, the right one to take.
		drive(630, 0);
		// (the screen's update may come a little after the fix)
		for (int i = 0; i < 20 && lanes.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(View.VISIBLE, lanes.getVisibility());
		// The lane data comes straight from the navigation service, so the check does not depend
		// on the screen's redraw.
		assertArrayEquals(new byte[] {1, 0}, navigation.getLaneData());
	}

	/** Records what the voice is given on its way to the player. */
	private void listen() {
		// The previous sink is kept and every call is forwarded to it, so playback and the speech
		// queue behave as without the recorder.
		final FrameSink player = Services.frameSink;
		Services.frameSink = new FrameSink() {
			public void play(byte[] data, int length, SpeechItem item) {
				for (int i = 0; i < length; i++) {
					clips.add(Sound.getSoundFile(data[i], true));
				}
				player.play(data, length, item);
			}

			public boolean isPlaying() {
				// Delegating lets the speech queue see the real player's state.
				return player.isPlaying();
			}
		};
	}

	/** From the place's page, "drive" with a fix at the start; the guidance screen that opens. */
	private GuidanceActivity guide() throws Exception {
		// 900 north and 540 east of the start, with no address.
		return guide(new Page((byte) 3, "Home", null, new GeoPoint(LAT + 900, LON + 540)));
	}

	private GuidanceActivity guide(Page destination) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DestinationInfoActivity.class);
		DestinationInfoActivity.putPage(intent, destination);
		DestinationInfoActivity info = BehindCheck.open(DestinationInfoActivity.class, intent);
		// The start fix comes before navigate is pressed, so the route is planned from a known
		// position.
		drive(0, 0);
		info.findViewById(R.id.destination_info_navigate).performClick();
		// Up to 10 settles, stopping as soon as an activity is started; peek leaves the intent in
		// place for getNextStartedActivity below.
		for (int i = 0; i < 10 && shadowOf(info).peekNextStartedActivity() == null; i++) {
			BehindCheck.settle();
		}
		Intent next = shadowOf(info).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(GuidanceActivity.class.getName(), next.getComponent().getClassName());
		// The guidance screen is opened with the very intent the page started, so its extras are
		// the ones the page set.
		return BehindCheck.open(GuidanceActivity.class, next);
	}

	/** The engine the guidance screen's GL view draws. */
	private static GLEngine engineOf(GuidanceActivity guidance) throws Exception {
		// Read by reflection from the view's own class, since the current engine is kept in a
		// private field.
		return (GLEngine) field(GLSurfaceViewTouch.class, guidance.findViewById(R.id.guidance_view), "engine");
	}

	/**
	 * getDeclaredField finds only fields declared on the given type itself, so the type passed
	 * must be the declaring class.
	 */
	private static Object field(Class<?> type, Object owner, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Frames of the GL view, as its thread would draw them, with time for its map builder. */
	private static void frames(GLEngine engine) throws InterruptedException {
		// 40 updates of 0.05 s advance the scene by 2 s of frame time; the 10 ms sleeps, 0.4 s in
		// all, give the map builder's work time to land.
		for (int i = 0; i < 40; i++) {
			engine.update(0.05f);
			Thread.sleep(10);
		}
	}

	/** A fix from the GPS provider at an offset (1e5 degrees) from the start. */
	private void drive(int dLat, int dLon) throws InterruptedException {
		// A precise, moving GPS fix stamped with the current time, so the location thread passes
		// it on.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude((LAT + dLat) / 1e5);
		fix.setLongitude((LON + dLon) / 1e5);
		fix.setAccuracy(5);
		fix.setSpeed(10);
		fix.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).simulateLocation(fix);
		// Until the location thread has passed the fix on (well within its 1.2 s wait, after which it
		// reports the fix as lost), then the screen's updates.
		for (int i = 0; i < 20 && !near(AppCore.getInstance().mapController.getLastPosition(), fix); i++) {
			Thread.sleep(25);
		}
		// About 100 ms more, idling the main looper each time, so screen updates posted after the
		// fix are run.
		for (int i = 0; i < 4; i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Within the tracker's smoothing (some 20 m) of the fix. */
	private static boolean near(Waypoint position, Location fix) {
		// Both coordinates must be within 3e-4 degrees of the fix.
		return Math.abs(position.latitude - fix.getLatitude()) < 3e-4 && Math.abs(position.longitude - fix.getLongitude()) < 3e-4;
	}

	private static String text(GuidanceActivity guidance, int id) {
		// The view with this id must be a TextView.
		return ((TextView) guidance.findViewById(id)).getText().toString();
	}
}

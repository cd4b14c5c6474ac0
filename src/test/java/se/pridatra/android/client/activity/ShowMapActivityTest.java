/*
 * Exercises ShowMapActivity and its NavigationGLEngine under Robolectric with native graphics.
 * Before each test, start() brings up the server through BehindCheck and puts a new MapCache in
 * place. Tests open the activity and then poll with await, which drains the main looper, steps the
 * engine by one 0.05 s frame and sleeps until a condition holds, because sync, tile loading and
 * routing finish later. Tile checks take the expected tile indexes from tileX and tileY at the
 * engine's pixels per longitude and compare them with the cache and with the tiles4 URLs logged
 * under the AndroidRequest tag. Private engine fields are read by reflection to compare the marker
 * with the scene's root.
 */
package se.pridatra.android.client.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.view.Menu;
import android.view.MenuItem;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.BehindCheck;
import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.android.client.opengl.GLEngine;
import se.pridatra.android.client.opengl.NavigationGLEngine;
import se.pridatra.android.client.opengl.scene.Spatial;
import se.pridatra.core.AppCore;
import se.pridatra.core.Settings;
import se.pridatra.model.DestinationStore;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.MapCache;
import se.pridatra.model.MapTile;
import se.pridatra.model.Page;
import se.pridatra.model.TreeItem;
import se.pridatra.model.Waypoint;
import se.pridatra.request.Favourites;
import se.pridatra.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home map behind the licence check, on the stand-in server: the start-up sync, the tiles of
 * the view, the position, map links and the server's popup. There is no GL context here; the test
 * plays the GL thread by giving the engine its size and running its frames.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowMapActivityTest {

	@Before
	public void start() throws Exception {
		// the device's storage is there (the tile cache lives on it), and the run is a fresh one
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BehindCheck.start();
		// MapCache keeps its singleton in a static field named instance. A new cache is built
		// through the private constructor and stored there by reflection, so tiles cached by an
		// earlier test cannot satisfy this test's hasTile checks.
		Constructor<MapCache> cache = MapCache.class.getDeclaredConstructor();
		cache.setAccessible(true);
		Field instance = MapCache.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, cache.newInstance());
		// locationSettings belongs to the AppCore singleton, so the map layers are cleared here to
		// keep a layer choice from carrying over between tests.
		AppCore.getInstance().locationSettings.mapLayers = null;
	}

	/**
	 * Both open overloads go through BehindCheck.open. The one without arguments names
	 * ShowMapActivity explicitly from the application context.
	 */
	private static ShowMapActivity open(Intent intent) throws Exception {
		return BehindCheck.open(ShowMapActivity.class, intent);
	}

	private static ShowMapActivity open() throws Exception {
		return open(new Intent(RuntimeEnvironment.getApplication(), ShowMapActivity.class));
	}

	/** Runs the app's threads and the engine's frames until the condition holds (10 s at most). */
	private static void await(NavigationGLEngine map, Callable<Boolean> condition) throws Exception {
		// At most 200 rounds of 50 ms sleep, about 10 s plus each round's own work. The condition
		// is checked before every round, so a condition that already holds costs no round.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			ShadowLooper.idleMainLooper();
			// A null engine means only the looper is drained, for waits with no map, such as the
			// sync or a route.
			if (map != null) {
				map.update(0.05f);
			}
			Thread.sleep(50);
		}
		// The condition is checked once more after the loop, so a timeout fails the test instead
		// of returning quietly.
		assertTrue("condition not reached", condition.call());
	}

	private static void awaitSync() throws Exception {
		// The end of the start-up sync is detected by getTileRange(0) reaching 7. The tests that
		// read synced settings wait on this first.
		await(null, () -> AppCore.getInstance().locationSettings.getTileRange(0) == 7);
	}

	/** The map screen's engine over Stockholm in a 480x800 view, once the tile at its centre is cached. */
	private static NavigationGLEngine mapAtStockholm() throws Exception {
		NavigationGLEngine map = open().mapController;
		// The sync is awaited before the engine is placed. The size is set by hand because no GL
		// surface reports one. The final wait runs frames until the tile under the centre is in
		// the cache.
		awaitSync();
		map.setLastPosition(new GeoPoint(59.3293f, 18.0686f));
		map.setSize(480, 800);
		await(map, () -> MapCache.getInstance().hasTile(0, tileX(map, 18.0686f), tileY(map, 59.3293f), map.getPixelsPerLon()));
		return map;
	}

	private static int tileX(NavigationGLEngine map, float longitude) {
		// Longitude times pixels per degree of longitude gives a global pixel x, which is divided
		// by the 256-pixel tile width and floored. For example, at getPixelsPerLon() = 1000,
		// 18.0686 gives 18068.6 / 256 = 70.58, so column 70. Math.floor rounds negative values
		// down where a plain cast would round toward zero.
		return (int) Math.floor(longitude * map.getPixelsPerLon() / 256);
	}

	private static int tileY(NavigationGLEngine map, float latitude) {
		// Rows take the pixel y from MapTile.latToTileY at the same scale, then use the same
		// 256-pixel division and floor.
		return (int) Math.floor(MapTile.latToTileY(latitude, map.getPixelsPerLon()) / 256f);
	}

	/** The tiles4 requests sent so far (RequestLoader logs each URL). */
	private static List<String> tileRequests() {
		List<String> urls = new ArrayList<String>();
		// Keeps only the AndroidRequest messages that contain cmd=tiles4, so other logged requests
		// are not counted. Callers index the list in logging order.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidRequest")) {
			if (item.msg.contains("cmd=tiles4")) {
				urls.add(item.msg);
			}
		}
		return urls;
	}

	private static Spatial myPosition(NavigationGLEngine map) throws Exception {
		// The position marker is held in a private field of NavigationGLEngine, so it is read
		// reflectively.
		Field field = NavigationGLEngine.class.getDeclaredField("myPosition");
		field.setAccessible(true);
		return (Spatial) field.get(map);
	}

	private static Spatial root(NavigationGLEngine map) throws Exception {
		// rootNode is declared on the GLEngine superclass, and getDeclaredField does not see
		// inherited fields, so the lookup is made on GLEngine.
		Field field = GLEngine.class.getDeclaredField("rootNode");
		field.setAccessible(true);
		return (Spatial) field.get(map);
	}

	@Test
	public void startUpSyncAppliesTheServersConfigurationAndNumbersTheDestinations() throws Exception {
		// The destination is saved before the activity opens, so it already exists when the sync
		// runs. Afterwards it is expected at index 0 of the store with a non-zero syncFlag.
		Favourites.getInstance().addDestination(new Page((byte) 3, "Office", null, new GeoPoint(5933000, 1806000)));
		open();
		awaitSync();
		Settings settings = AppCore.getInstance().locationSettings;
		assertEquals(40000, settings.routeTimeout);
		assertEquals("supportEmail", settings.stringTable[0][0]);
		assertTrue(settings.hasTrafficInfo && settings.hasSpeedLimit && !settings.hasAltServer);
		assertEquals(3, TreeItem.version);
		assertEquals("All places", TreeItem.primary.getName());
		DestinationStore store = Favourites.getStore();
		Page office = store.getDestination(0);
		assertEquals("Office", office.getName());
		assertNotEquals(0, office.syncFlag);
	}

	@Test
	public void tilesOfTheViewAreRequestedCachedAndNotAskedAgain() throws Exception {
		NavigationGLEngine map = mapAtStockholm();
		// Exactly one tiles4 request covers the first view, and it has no &mt= parameter.
		assertEquals(1, tileRequests().size());
		assertFalse(tileRequests().get(0).contains("&mt="));

		// elsewhere: only the missing tiles are asked for; back again: all come from the cache
		map.setLastPosition(new GeoPoint(63.8258f, 20.2630f));
		// Both conditions are needed: a second request must have gone out, and the new centre's
		// tile must be cached.
		await(map, () -> tileRequests().size() == 2 && MapCache.getInstance().hasTile(0, tileX(map, 20.2630f), tileY(map, 63.8258f), map.getPixelsPerLon()));
		assertTrue(tileRequests().get(1).contains("&mt="));
		map.setLastPosition(new GeoPoint(59.3293f, 18.0686f));
		// One frame back at Stockholm, then BehindCheck.settle. The request count must still be 2,
		// because the first view's tiles come from the cache.
		map.update(0.05f);
		BehindCheck.settle();
		assertEquals(2, tileRequests().size());
	}

	@Test
	public void anExpiredTileIsCheckedAndAnUnchangedAnswerKeepsTheCachedImage() throws Exception {
		NavigationGLEngine map = mapAtStockholm();
		float ppl = map.getPixelsPerLon();
		int x = tileX(map, 18.0686f), y = tileY(map, 59.3293f);
		MapTile tile = MapCache.getInstance().loadTile(0, x, y, ppl);
		// Setting modifiedAt to 1 makes the cached tile the expired one. It is written back with
		// storeTile so the cache holds that state before the view moves.
		tile.modifiedAt = 1;
		MapCache.getInstance().storeTile(0, tile);
		BehindCheck.settle();

		// a small move: the same tiles, all cached; the expired one is checked with its version
		map.setLastPosition(new GeoPoint(59.3294f, 18.0687f));
		// (tiles of the first view still on their way may be asked for beside it)
		await(map, () -> tileRequests().stream().anyMatch(url -> url.contains("&ct=" + x + "," + y + "," + tile.createdAt)));
		// The check names the tile as x,y,createdAt after &ct=. The answer is taken to have
		// arrived once the tile's modifiedAt lies past the current time.
		await(map, () -> MapCache.getInstance().loadTile(0, x, y, ppl).modifiedAt > System.currentTimeMillis());
		MapTile kept = MapCache.getInstance().loadTile(0, x, y, ppl);
		// An unchanged createdAt and a non-null image show that the cached image was kept and not
		// replaced by a new download.
		assertEquals(tile.createdAt, kept.createdAt);
		assertNotNull(kept.image);
	}

	@Test
	public void theMapButtonsZoomAndOpenTheirScreens() throws Exception {
		ShowMapActivity m = open();
		float zoom = m.mapController.getZoomTarget();
		m.findViewById(R.id.zoom_in_button).performClick();
		// One press of zoom in doubles the zoom target, for example 4.0 to 8.0, within 0.001.
		assertEquals(2 * zoom, m.mapController.getZoomTarget(), 1e-3f);
		m.findViewById(R.id.map_layer_button).performClick();
		assertEquals(SettingsMapActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		shadowOf(m).clickMenuItem(R.id.menu_favourites);
		assertEquals(FavouritesActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachMenuEntryOpensItsScreen() throws Exception {
		ScreenTexts.positionAt(59.3293f, 18.0686f);
		ShowMapActivity m = open();
		awaitSync();
		Map<Integer, Class<?>> screens = new HashMap<Integer, Class<?>>();
		screens.put(R.id.menu_favourites, FavouritesActivity.class);
		screens.put(R.id.menu_more, MoreActivity.class);
		screens.put(R.id.menu_my_account, MyWisepilotActivity.class);
		screens.put(R.id.menu_shop, ShopActivity.class);
		screens.put(R.id.menu_reports, ReportActivity.class);
		screens.put(R.id.menu_weather, ShowWeatherActivity.class);
		screens.put(R.id.menu_register, RegisterActivity.class);
		Menu menu = shadowOf(m).getOptionsMenu();
		Map<Class<?>, Activity> opened = new HashMap<Class<?>, Activity>();
		int shown = 0;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Hidden items are skipped. A visible item with no entry in screens fails at
			// screens.get with a NullPointerException.
			if (!item.isVisible()) {
				continue;
			}
			shown++;
			assertTrue(item.getTitle().toString(), shadowOf(m).clickMenuItem(item.getItemId()));
			Intent next = shadowOf(m).getNextStartedActivity();
			assertEquals(item.getTitle().toString(), screens.get(item.getItemId()).getName(), next.getComponent().getClassName());
			// Each started screen is built and set up from the intent it received, must not finish
			// at once, and is kept by class for the check on the More rows.
			Activity screen = Robolectric.buildActivity(screens.get(item.getItemId()).asSubclass(Activity.class), next).setup().get();
			assertFalse(item.getTitle().toString(), screen.isFinishing());
			opened.put(screen.getClass(), screen);
		}
		// The count catches a mapped screen whose menu item stayed hidden.
		assertEquals(screens.size(), shown);

		// public transport: a row of More, as the server's start-up configuration offers it
		MoreActivity more = (MoreActivity) opened.get(MoreActivity.class);
		ListView rows = (ListView) more.findViewById(R.id.moreMenuListView);
		// Every row is scanned and only the MenuItem2 with BUTTON_PUBLIC_TRANSPORT is clicked. If
		// that row is missing, getNextStartedActivity returns null and the assertion after the
		// loop fails.
		for (int i = 0; i < rows.getCount(); i++) {
			Object row = rows.getItemAtPosition(i);
			if (row instanceof MoreActivity.MenuItem2 && ((MoreActivity.MenuItem2) row).getActionId() == R.string.BUTTON_PUBLIC_TRANSPORT) {
				shadowOf(rows).performItemClick(i);
			}
		}
		assertEquals(PublicTransportFindActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLocationFixMovesMyPositionAndMyPositionCentresOnIt() throws Exception {
		// Location permissions are granted before the activity opens, so the simulated GPS fix can
		// reach it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		ShowMapActivity m = open();
		NavigationGLEngine map = m.mapController;
		map.setSize(480, 800);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(57.7089);
		fix.setLongitude(11.9746);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) m.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		await(map, () -> {
			Waypoint last = AppCore.getInstance().mapController.getLastPosition();
			return last != null && Math.abs(last.latitude - 57.7089f) < 1e-4;
		});
		// One frame moves the marker to the fix. Its x is kept to show later that centring moves
		// the view and not the marker.
		map.update(0.05f);
		float markerX = myPosition(map).getTranslation().x;

		m.findViewById(R.id.myposition_button).performClick();
		map.update(0.05f);
		assertEquals(57.7089f, map.getCenterLatLon().latitude, 1e-4f);
		assertEquals(11.9746f, map.getCenterLatLon().longitude, 1e-4f);
		// the marker sits where the fix is, now in the middle of the view
		assertEquals(markerX, myPosition(map).getTranslation().x, 1e-6f);
		// Centring leaves the marker at minus the root node's translation on both the x and the z
		// axis, that is, in the middle of the view.
		assertEquals(-root(map).getTranslation().x, markerX, 1e-4f);
		assertEquals(-root(map).getTranslation().z, myPosition(map).getTranslation().z, 1e-4f);
	}

	@Test
	public void mapLinksOpenTheMapOnThatPlaceAndANavigationLinkDrivesThere() throws Exception {
		// geo:, a maps link's destination, a maps link's centre
		for (String uri : new String[] { "geo:59.8586,17.6389?z=14", "http://maps.google.com/maps?daddr=59.8586,17.6389",
				"http://maps.google.com/maps?ll=59.8586,17.6389" }) {
			// Three link forms, a geo URI with a zoom, a daddr link and an ll link, must all
			// centre the map on 59.8586, 17.6389 within 1e-4. Each link gets an explicit component
			// so it reaches ShowMapActivity.
			Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			link.setClass(RuntimeEnvironment.getApplication(), ShowMapActivity.class);
			NavigationGLEngine map = Robolectric.buildActivity(ShowMapActivity.class, link).setup().get().mapController;
			assertEquals(uri, 59.8586f, map.getCenterLatLon().latitude, 1e-4f);
			assertEquals(uri, 17.6389f, map.getCenterLatLon().longitude, 1e-4f);
		}

		// a navigation link: the route to that place, then guidance
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=59.8586,17.6389"));
		ShowMapActivity m = open(link.setClass(RuntimeEnvironment.getApplication(), ShowMapActivity.class));
		// The route arrives later, so it is polled. The location of its last part must be the
		// link's coordinates.
		await(null, () -> AppCore.getInstance().navigation.getRoute() != null);
		GeoPoint destination = AppCore.getInstance().navigation.getRoute().getLastRoute().location;
		assertEquals(59.8586f, destination.latitude, 1e-4f);
		assertEquals(17.6389f, destination.longitude, 1e-4f);
		// Once the work has settled, the activity is expected to have started guidance by itself.
		BehindCheck.settle();
		assertEquals(GuidanceActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRouteWithItsAlternativesShowsTheOverviewThenGuidance() throws Exception {
		ShowMapActivity m = open();
		awaitSync();
		// a fix of its own (the sync's network position would make it wait for one)
		ScreenTexts.positionAt(59.3293f, 18.0686f);
		// a route shown with its alternatives first (route kind 3)
		GuidanceDelegate.getInstance().routeTo(m, new Page((byte) 6, "Sveavaegen", null, new GeoPoint(59.3400f, 18.0600f)), false, 3);
		// Polls until the map screen has started its next activity after routeTo.
		await(null, () -> shadowOf(m).peekNextStartedActivity() != null);
		Intent next = shadowOf(m).getNextStartedActivity();
		assertTrue(next.getBooleanExtra("showAlternativeRouteOverview", false));

		// the panel: the route's time and length, then (the traffic known) its delay
		ShowMapActivity overview = open(next);
		assertEquals(View.VISIBLE, overview.findViewById(R.id.alternativeRoutesView).getVisibility());
		String texts = ScreenTexts.of(overview);
		// The panel text must hold the route's total time as Util.formatDuration formats it, then
		// the no-delay traffic string.
		assertTrue(texts, texts.contains(Util.formatDuration(AppCore.getInstance().navigation.getTotalTime())));
		assertTrue(texts, texts.contains(overview.getString(R.string.TRAFFIC_NO_TRAFFIC_DELAYS)));

		// Choosing the route starts guidance, leaves the route in mode zero and finishes the
		// overview.
		overview.findViewById(R.id.routeButton).performClick();
		assertEquals(GuidanceActivity.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
		assertTrue(AppCore.getInstance().navigation.getRoute().isModeZero());
		assertTrue(overview.isFinishing());
	}

	@Test
	public void theServersPopupIsShownOnce() throws Exception {
		open();
		// ShadowDialog counts every dialog shown in the test, so the popup is awaited as the only
		// one. Its web view is the first child of webViewContainer.
		await(null, () -> ShadowDialog.getShownDialogs().size() == 1);
		Dialog popup = ShadowDialog.getLatestDialog();
		// The popup shows the server's page in its web view.
		android.webkit.WebView page = (android.webkit.WebView) ((android.view.ViewGroup) popup.findViewById(R.id.webViewContainer)).getChildAt(0);
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("Welcome to the map"));
		// A second open plus settle must add no dialog, so the count stays at 1.
		open();
		BehindCheck.settle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}
}

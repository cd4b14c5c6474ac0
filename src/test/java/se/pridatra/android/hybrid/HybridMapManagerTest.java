/*
 * Runs the hybrid map code against a downloaded partition on a memory card set up by MapCard, with
 * the server started by BehindCheck. Before each test the partition is downloaded and hybrid mode
 * is switched on; after each test the manager is closed and only then is the card removed. Both
 * tests send their request through Services.routeFinder with one shared listener, which adds every
 * callback to events. The tests then poll that list through idle until the answer they wait for
 * shows up.
 */
package se.pridatra.android.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import se.pridatra.android.client.BehindCheck;
import se.pridatra.android.client.download.HybridMapDownloadHelper;
import se.pridatra.android.client.util.BitmapItem;
import se.pridatra.core.AppCore;
import se.pridatra.model.Address;
import se.pridatra.model.DownloadItem;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.ScaledTile;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.standin.StandInServer;
import se.pridatra.support.Services;

/**
 * The offline map in use: the stand-in's Stockholm partition downloaded through
 * HybridMapDownloadHelper, hybrid mode turned on, which holds while the server allows it (feature bit 15)
 * and the data is there, then a map-screen tile drawn from it and an address found by position in it, both asked
 * through the route finder (RoadChecker) as the map screen and the position lookup ask.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HybridMapManagerTest {

	private StandInServer server;
	/**
	 * Synchronized so the test thread can read the list while callbacks add to it.
	 */
	private final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());
	private final MessageListener listener = new MessageListener() {
		public void onEvent(Request request, int type, Object data) {
			// A null payload is recorded as "end <type>", so a test can wait for the end of a
			// request by looking for that string.
			events.add(data == null ? "end " + type : data);
		}

		public void onByteEvent(Request request, int type, byte code, Object data) {
			// Errors become strings, so they show up in events.toString() when an assertion fails.
			events.add("error " + type + " " + code);
		}
	};

	@Before
	public void downloadAndEnable() throws Exception {
		// The card has to exist before the server and the download, because the downloaded files
		// are written under its paths.
		MapCard.insert();
		server = BehindCheck.start();
		download("Stockholm");
		AppCore.getInstance().locationSettings.hasHighResBitmap = true;
		// "Use my maps", as My maps asks after a download
		HybridSettings.setEnabled(true);
		assertTrue(HybridSettings.isEnabled());
		// Waits for at most 200 idle rounds, at least 5 s of sleep, for the manager to report a
		// hybrid map.
		for (int i = 0; i < 200 && !HybridMapManager.getInstance().hasHybridMap(); i++)
			idle();
		assertTrue(HybridMapManager.getInstance().hasHybridMap());
	}

	@After
	public void close() throws Exception {
		// Waits for isReady to turn false after the close is started, so the card's files are
		// deleted only after the manager has let go of them.
		HybridMapManager.getInstance().startCloseThread();
		for (int i = 0; i < 200 && HybridMapManager.getInstance().isReady(); i++)
			idle();
		server.stop();
		MapCard.remove();
	}

	@Test
	public void drawsTheMapScreensTileFromTheDownloadedData() throws Exception {
		// 2560 px per degree: tile 180 spans lon 18.00-18.10, the whole partition
		Services.routeFinder.findRoute(new GeoPoint(59.325f, 18.06f), 2560f, 1, 1, null, listener);
		// Waits for the null-payload event of type 32, which the listener records as "end 32".
		for (int i = 0; i < 200 && !events.contains("end 32"); i++)
			idle();

		// If several ScaledTile events arrive, the last one is kept.
		ScaledTile tile = null;
		for (Object e : events)
			if (e instanceof ScaledTile)
				tile = (ScaledTile) e;
		assertNotNull(events.toString(), tile);
		// The tile is 0.1 degrees × 2560 px per degree = 256 px wide, so a pixel's x maps to lon
		// 18.00 + x / 2560.
		Bitmap bitmap = ((BitmapItem) tile.getTile()).getCachedBitmap().getBitmap();
		// Gotgatan at lon 18.06 (x 153.6), the Saltsjon strip east of lon 18.08 (x 204.8), the woodland
		// west of lon 18.02 (x 51.2)
		assertColor(230, 120, 60, bitmap.getPixel(153, 150));
		// x 230 gives lon 18.00 + 230 / 2560 ≈ 18.0898, which lies inside the strip east of 18.08.
		assertColor(150, 190, 230, bitmap.getPixel(230, 150));
		// x 20 gives lon ≈ 18.0078, which lies in the woodland west of 18.02.
		assertColor(190, 220, 170, bitmap.getPixel(20, 120));
	}

	@Test
	public void findsTheAddressAtAPosition() throws Exception {
		Services.routeFinder.applyRoute(new GeoPoint(59.3251f, 18.0601f), listener);
		// The position lookup's first event is expected to be the answer.
		for (int i = 0; i < 200 && events.isEmpty(); i++)
			idle();

		// If an error string arrives first, the cast throws ClassCastException instead of failing
		// the assertion.
		Address address = (Address) events.get(0);
		assertEquals("Gotgatan", address.getStreet());
		assertEquals("Stockholm", address.getCity());
	}

	/** The partition listed by the server, chosen and downloaded as the select screen does. */
	private void download(String name) throws Exception {
		// Gets "finished" or "error <code>" from the helper's callbacks.
		final List<String> done = Collections.synchronizedList(new ArrayList<String>());
		HybridMapDownloadHelper helper = new HybridMapDownloadHelper();
		helper.setListener(new HybridMapDownloadHelper.HybridDownloadListener() {
			public void onTaskEvent(Request task, int m, byte type, Object obj) {}
			public void onStarted() {}
			public void onError(int code, Exception e, String text) { done.add("error " + code); }
			public void onProgress(DownloadItem item, long bytes, long total) {}
			public void onPartitions(DownloadItem[] items) {}
			public void onFinished() { done.add("finished"); }
		});
		// The partition list is polled for after this call.
		helper.getCurrentTask();
		for (int i = 0; i < 200 && !helper.hasPartitions(); i++)
			idle();
		Vector<DownloadItem> chosen = new Vector<DownloadItem>();
		// Keeps every partition whose name matches; if none does, get(0) below throws.
		for (DownloadItem item : helper.getPartitions())
			if (item.getName().equals(name))
				chosen.add(item);
		// The chosen item is marked as running before it is handed to the helper.
		chosen.get(0).setRunning();
		helper.setRequestedPartitions(chosen);
		for (int i = 0; i < 200 && done.isEmpty(); i++)
			idle();
		// Passes only if exactly one "finished" arrived and no error came with it.
		assertEquals(List.of("finished"), done);
		helper.release();
	}

	private static void idle() throws InterruptedException {
		// Runs the main looper's pending tasks, then sleeps 25 ms to give background threads time
		// to work.
		ShadowLooper.idleMainLooper();
		Thread.sleep(25);
	}

	/** RGB 565 tiles: each channel within 8 of the style's colour. */
	private static void assertColor(int r, int g, int b, int pixel) {
		// A 5-bit channel moves in steps of about 8, so a tolerance of 8 covers rounding to RGB
		// 565.
		String expected = r + "," + g + "," + b, actual = Color.red(pixel) + "," + Color.green(pixel) + "," + Color.blue(pixel);
		assertTrue("expected " + expected + " but was " + actual, Math.abs(Color.red(pixel) - r) <= 8
				&& Math.abs(Color.green(pixel) - g) <= 8 && Math.abs(Color.blue(pixel) - b) <= 8);
	}
}

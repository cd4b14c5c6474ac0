/*
 * Drives the My maps screens under Robolectric against the server that BehindCheck.start returns,
 * on a map card that setUp inserts and tearDown removes. Each test reaches MyMapsActivity and acts
 * through its list rows, menus and dialogs. It then checks the files under the card's hybrid
 * folder byte for byte against what MapCard.served reports. Downloads and deletions finish
 * asynchronously, so the tests poll with await, which idles the main looper between sleeps, and
 * then assert again. The list helpers lay the ListView out before reading it, because its rows
 * exist only after layout.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import org.microemu.android.se.pridatra.lp.A1Navi.R;
import se.pridatra.android.client.BehindCheck;
import se.pridatra.android.hybrid.MapCard;
import se.pridatra.request.Favourites;
import se.pridatra.standin.StandInServer;

/**
 * My maps, reached from the More menu: the stand-in's partitions listed, one chosen on the select screen and downloaded into
 * myMaps/hybrid/ (each file checked against its Content-MD5), and a newer data version on the server
 * replacing the maps on the card.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMapsActivityTest {

	/**
	 * Paths of the two map files, relative to the hybrid folder. A partition file lists them as
	 * "path,size" pairs separated by semicolons, as the fixtures below write them.
	 */
	private static final String BASE = "Base0/1.rlib", ROADS = "Transportation0/1.rlib";

	private StandInServer server;
	/**
	 * Every test sets this, directly or through openMyMaps, because tearDown pauses, stops and
	 * destroys it without checking.
	 */
	private ActivityController<MyMapsActivity> controller;

	@Before
	public void setUp() throws Exception {
		MapCard.insert();
		server = BehindCheck.start();
	}

	@After
	public void tearDown() throws Exception {
		controller.pause().stop().destroy();
		server.stop();
		MapCard.remove();
	}

	@Test
	public void choosesAPartitionAndDownloadsIt() throws Exception {
		// The server allows offline maps (feature bit 15): My maps is in the More menu. The start-up sync answers
		// first, as before the user reaches the menu.
		Favourites.startIfIdle(false);
		// settle lets the start-up sync finish, so the More menu is built from the server's
		// answer.
		BehindCheck.settle();
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class)).setup().get();
		ListView menu = (ListView) more.findViewById(R.id.moreMenuListView);
		// My maps must be the first More menu row, because the click below uses index 0.
		assertEquals("My maps", texts(menu).get(0));
		menu.performItemClick(null, 0, 0);
		// The intent that the menu click started is replayed into a new controller, which tearDown
		// later closes.
		controller = Robolectric.buildActivity(MyMapsActivity.class, shadowOf(more).getNextStartedActivity()).setup();
		MyMapsActivity maps = controller.get();
		// DownloadMapsItem is matched by the list item's class name, not by its text. click throws
		// if no such row exists.
		click(maps, "DownloadMapsItem");
		Intent next = shadowOf(maps).getNextStartedActivity();
		MyMapsSelectActivity select = Robolectric.buildActivity(MyMapsSelectActivity.class, next).setup().get();
		final ListView list = (ListView) select.findViewById(android.R.id.list);
		// Four texts mean both partition rows have loaded, each with its name and its size as
		// visible TextViews.
		await(() -> texts(list).size() == 4);
		assertEquals(List.of("Stockholm", "2 kB", "Stockholm roads", "599 B"), texts(list));

		// Only the first row, Stockholm, is ticked. Its files include the roads file, but the
		// Stockholm roads partition itself is not chosen, as the last assertions check.
		find(list.getChildAt(0), CheckBox.class).performClick();
		select.findViewById(R.id.button1).performClick();
		// The select screen's button finishes it, and the download must then run on its own.
		assertTrue(select.isFinishing());
		// Pausing and resuming My maps brings it back to the front, as when the select screen
		// closes over it, so it lists the new map.
		controller.pause().resume();
		awaitListed(maps, "Stockholm");

		// Comparing with the served bytes shows each file arrived whole; a zero-filled or
		// truncated file would fail here.
		assertArrayEquals(MapCard.served(BASE), Files.readAllBytes(MapCard.hybrid(BASE).toPath()));
		assertArrayEquals(MapCard.served(ROADS), Files.readAllBytes(MapCard.hybrid(ROADS).toPath()));
		// The partition file records each downloaded file with its byte count: 1796 for the base
		// file and 599 for the roads file.
		assertEquals("Base0/1.rlib,1796;Transportation0/1.rlib,599", read(MapCard.hybrid("partitions/stockholm")));
		assertFalse(MapCard.hybrid("partitions/stockholm-roads").exists());
		// After the download, the version file holds the server's data version.
		assertEquals("2", read(MapCard.hybrid("version")));
	}

	@Test
	public void updateReplacesTheMapsOfAnOlderVersion() throws Exception {
		// Card state of an older data version: version 1, the Stockholm partition, and zero-filled
		// files of the recorded sizes. Only a real update can make these files match the served
		// bytes.
		write(MapCard.hybrid("version"), "1".getBytes(StandardCharsets.UTF_8));
		write(MapCard.hybrid("partitions/stockholm"), "Base0/1.rlib,1796;Transportation0/1.rlib,599"
				.getBytes(StandardCharsets.UTF_8));
		write(MapCard.hybrid(BASE), new byte[1796]);
		write(MapCard.hybrid(ROADS), new byte[599]);
		MyMapsActivity maps = openMyMaps();
		awaitListed(maps, "Stockholm");

		click(maps, "UpdateAllItem");
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(confirm);
		// The first dialog is answered with its negative button, and the flow then raises a second
		// dialog.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling lets the second dialog appear before getLatestDialog looks for it.
		ShadowLooper.idleMainLooper();
		// not on Wi-Fi: download over the mobile network
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The version file reaching 2 marks the end of the update. await does not fail on timeout,
		// so the next line asserts it.
		await(() -> "2".equals(read(MapCard.hybrid("version"))));
		assertEquals("2", read(MapCard.hybrid("version")));
		assertArrayEquals(MapCard.served(BASE), Files.readAllBytes(MapCard.hybrid(BASE).toPath()));
		assertArrayEquals(MapCard.served(ROADS), Files.readAllBytes(MapCard.hybrid(ROADS).toPath()));
		// Once the update is done, nothing of the base file may remain under myMaps/tmphybrid.
		assertFalse(new File(MapCard.ROOT, "myMaps/tmphybrid/" + BASE).exists());
	}

	@Test
	public void deleteKeepsTheFilesAnotherMapStillUses() throws Exception {
		// Both partitions list the roads file, so it is shared; only Stockholm lists the base
		// file.
		write(MapCard.hybrid("version"), "2".getBytes(StandardCharsets.UTF_8));
		write(MapCard.hybrid("partitions/stockholm"), "Base0/1.rlib,1796;Transportation0/1.rlib,599"
				.getBytes(StandardCharsets.UTF_8));
		write(MapCard.hybrid("partitions/stockholm-roads"), "Transportation0/1.rlib,599".getBytes(StandardCharsets.UTF_8));
		write(MapCard.hybrid(BASE), MapCard.served(BASE));
		write(MapCard.hybrid(ROADS), MapCard.served(ROADS));
		MyMapsActivity maps = openMyMaps();
		awaitListed(maps, "Stockholm roads");

		// The manage menu item shows each row's buttonLayout1, which the test then clicks to
		// delete. The await waits until it is shown.
		shadowOf(maps).clickMenuItem(R.id.menu_item_manage);
		final ListView list = (ListView) maps.findViewById(android.R.id.list);
		await(() -> row(list, "Stockholm") != null && row(list, "Stockholm").findViewById(R.id.buttonLayout1).isShown());
		row(list, "Stockholm").findViewById(R.id.buttonLayout1).performClick();
		// Idle so the confirmation dialog is showing before its positive button is clicked.
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The row disappears once the deletion has finished.
		await(() -> row(list, "Stockholm") == null);

		assertEquals(null, row(list, "Stockholm"));
		assertFalse(MapCard.hybrid("partitions/stockholm").exists());
		// The base file belonged only to Stockholm and is gone. The roads file is still listed by
		// stockholm-roads, so it stays with its bytes unchanged.
		assertFalse(MapCard.hybrid(BASE).exists());
		assertArrayEquals(MapCard.served(ROADS), Files.readAllBytes(MapCard.hybrid(ROADS).toPath()));
		assertTrue(MapCard.hybrid("partitions/stockholm-roads").exists());
	}

	/** The list row whose first text is the given one. */
	private static ViewGroup row(ListView list, String name) {
		// Called for its side effect: measuring and laying out the list creates the child rows
		// that the loop reads.
		texts(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> texts = new ArrayList<String>();
			collect(list.getChildAt(i), texts);
			// Rows without any visible text are skipped. The method returns null when no row
			// starts with the name.
			if (!texts.isEmpty() && texts.get(0).equals(name))
				return (ViewGroup) list.getChildAt(i);
		}
		return null;
	}

	private MyMapsActivity openMyMaps() throws Exception {
		controller = Robolectric.buildActivity(MyMapsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyMapsActivity.class)).setup();
		return controller.get();
	}

	/** Clicks the list row of the given kind. */
	private static void click(MyMapsActivity maps, String kind) {
		ListView list = (ListView) maps.findViewById(android.R.id.list);
		// getCount covers all adapter items, not only the laid-out rows. getItemAtPosition gives
		// the adapter's item, whose class name is compared.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item != null && item.getClass().getSimpleName().equals(kind)) {
				// A null view is enough here; the click reaches the list's item click listener
				// with position i.
				list.performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("no " + kind + " in the list");
	}

	private static void awaitListed(MyMapsActivity maps, String name) throws Exception {
		final ListView list = (ListView) maps.findViewById(android.R.id.list);
		await(() -> texts(list).contains(name));
		// Repeated after await because await returns silently when time runs out. The message
		// shows what the list held.
		assertTrue(texts(list).toString(), texts(list).contains(name));
	}

	/** Lets the main looper and the download threads run until done holds, for at most 5 s. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 25 ms give the 5 s limit. The condition is tested before each round, so a
		// condition that is already true returns at once.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
	}

	private static List<String> texts(ListView list) {
		// The list gets a fixed 480 by 800 size, and the ListView creates only the rows that fit,
		// so rows below that height are not read.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			collect(list.getChildAt(i), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Hidden or empty TextViews are skipped, but a ViewGroup is searched whatever its
		// visibility. Depth-first order keeps each row's texts together, such as a name followed
		// by its size.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE
				&& ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// The view itself counts. The search is depth-first and returns the first match, or null.
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private static String read(File file) {
		try {
			// A missing or unreadable file gives null, which the await conditions compare against
			// without throwing.
			return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			return null;
		}
	}

	private static void write(File file, byte[] data) throws Exception {
		// Creates missing folders such as partitions/ before writing. Files.write replaces any
		// existing file.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}
}

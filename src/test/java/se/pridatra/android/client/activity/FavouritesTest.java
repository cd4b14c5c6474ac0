package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import se.pridatra.android.client.BehindCheck;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.model.DestinationStore;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Page;
import se.pridatra.request.DataWriter;
import se.pridatra.request.Favourites;
import se.pridatra.standin.StandInServer;

/** Favourites: saving, editing, deleting and moving places through the screens, sync and received places. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	private StandInServer server;

	@Before
	public void start() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		forgetFavourites();
		server = BehindCheck.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The store singleton as a fresh start of the app finds it: read again from the file store. */
	private static void forgetFavourites() throws Exception {
		for (String name : new String[] {"instance", "dataReady", "delivered"}) {
			Field f = Favourites.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, f.getType() == boolean.class ? (Object) Boolean.FALSE : null);
		}
	}

	private static Page place(String name, float lat, float lon) {
		return new Page((byte) 1, name, null, new GeoPoint(lat, lon));
	}

	private static EditInfoActivity openEditor(Page page) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditInfoActivity.class);
		intent.putExtra("Destination", ObjectRegistry.register(page));
		return BehindCheck.open(EditInfoActivity.class, intent);
	}

	@Test
	public void foundPlaceIsSavedInANewFolderAndAnEmptyNameIsRefused() throws Exception {
		EditInfoActivity editor = openEditor(place("Harbour", 59.3f, 18.1f));
		EditText name = editor.findViewById(R.id.nameEdit);
		assertEquals("Harbour", name.getText().toString());

		name.setText("");
		editor.findViewById(R.id.saveButton).performClick();
		assertEquals(editor.getString(R.string.INFO_DESTINATION_SAVE_MISSING_NAME),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, Favourites.getStore().size());

		name.setText("Boat club");
		((Spinner) editor.findViewById(R.id.folderSpinner)).setSelection(0);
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
	 * Another device of the same account syncs with the stand-in, sending these pages; returns the
	 * answer's payload, unpacked.
	 */
	private byte[] otherDevice(Page... pages) throws Exception {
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
		URL url = new URL("http://localhost:" + server.getPort()
				+ "/navi/User?cmd=destSync25&compr=g&user=12345678OTHERDEV00");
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
		Favourites.getInstance().addDestination(place("Home", 59.3f, 18.1f));
		DestinationStore store = Favourites.getStore();
		BehindCheck.settle();
		assertTrue(store.isValid());
		assertTrue(store.getDestination(0).routeFrom);

		// the other device gets the whole list, with the place saved here, and adds one of its own
		Page office = place("Office", 59.4f, 18.2f);
		office.syncFlag = 50;
		office.group = "Work";
		office.touch();
		assertTrue(new String(otherDevice(office), StandardCharsets.UTF_8).contains("Home"));

		Favourites.getInstance().addDestination(place("Gym", 59.5f, 18.3f));
		store = Favourites.getStore();
		BehindCheck.settle();
		assertEquals(3, store.size());
		assertEquals("Work", store.findById(50).group);
	}
}

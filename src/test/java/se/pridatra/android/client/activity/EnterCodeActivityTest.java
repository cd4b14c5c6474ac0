package se.pridatra.android.client.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowDialog;

import se.pridatra.android.client.BehindCheck;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.core.AppCore;
import se.pridatra.model.JourneyLeg;
import se.pridatra.model.PoiEntry;
import se.pridatra.standin.StandInServer;

/**
 * Activation codes typed on the code screen (behind the check): UserManager.isValidCode turns a
 * malformed one down; a code that reaches register4 is refused by the stand-in and the refusal shows.
 */
@RunWith(RobolectricTestRunner.class)
public class EnterCodeActivityTest {

	private StandInServer server;
	private EnterCodeActivity screen;

	@Before
	public void open() throws Exception {
		server = BehindCheck.start();
		JourneyLeg leg = new JourneyLeg();
		PoiEntry item = new PoiEntry();
		item.code = "Extension";
		item.category = "Enter your code";
		leg.steps.addElement(item);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnterCodeActivity.class);
		intent.putExtra(ObjectRegistry.namespace, ObjectRegistry.register(leg));
		screen = BehindCheck.open(EnterCodeActivity.class, intent);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void malformedCodeIsReportedInvalid() throws Exception {
		((EditText) screen.findViewById(R.id.enterCodeField)).setText("ABCDE-FGHIJ-KLMNO-PQRST");
		screen.findViewById(R.id.submitButton).performClick();
		BehindCheck.settle();
		assertTrue(shownMessages().contains(screen.getString(R.string.INFO_SETUP_PANEL_VALID_REG_INFO)));
	}

	@Test
	public void codeSentToRegistrationIsRefused() throws Exception {
		// The test makes no code that passes isValidCode: the typed code goes straight to the
		// step a well-formed one goes to (register4), which the stand-in refuses.
		String typed = "12345 67890 ABCDE FGHIJ";
		((EditText) screen.findViewById(R.id.enterCodeField)).setText(typed);
		AppCore.getInstance().networkHandler.registerKey(typed);
		BehindCheck.settle();
		assertTrue(shownMessages().contains(screen.getString(R.string.INFO_SECURITY_WRONG_EXTENSION_CODE)));
	}

	@Test
	public void screenRestoredAfterTheAppWasStoppedCloses() throws Exception {
		// the saved id names a proposal that the stopped app's registry no longer holds
		int gone = ObjectRegistry.register(new JourneyLeg());
		ObjectRegistry.unregister(gone);
		Bundle saved = new Bundle();
		saved.putInt("Proposal", gone);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnterCodeActivity.class);
		assertTrue(Robolectric.buildActivity(EnterCodeActivity.class, intent).create(saved).get().isFinishing());
	}

	/** The messages of the dialogs shown (the screen's favourites refresh may add an error). */
	private static List<String> shownMessages() {
		List<String> messages = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
		}
		return messages;
	}
}

/*
 * Tests the account screens that lie behind the licence check. Each test starts a server through
 * BehindCheck and opens screens with it. The tests click the screens' buttons, settle so the
 * server's replies arrive, and read the results from the latest alert dialog. The server is
 * stopped after each test.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.BehindCheck;
import se.pridatra.core.AppCore;
import se.pridatra.request.UserListener;
import se.pridatra.standin.StandInServer;
import se.pridatra.util.Util;

/** The account screens behind the licence check, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * A fresh server for each test, stopped in stop().
	 */
	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = BehindCheck.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * The message of the most recently shown alert dialog; these screens report validation
	 * failures and server replies this way.
	 */
	private static String latestDialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void accountOverviewAndProfileShownAndChanged() throws Exception {
		MyWisepilotActivity account = BehindCheck.open(MyWisepilotActivity.class, new Intent());
		ListView menu = (ListView) account.findViewById(android.R.id.list);
		assertTrue(ShopTest.texts(menu).contains("Navigation"));
		// The first menu entry starts the profile screen; its intent carries the credentials text
		// with the customer number.
		shadowOf(menu).performItemClick(0);
		Intent profileIntent = shadowOf(account).getNextStartedActivity();
		assertTrue(profileIntent.getStringExtra("credentials"), profileIntent.getStringExtra("credentials").contains("Customer 12345678"));

		MyProfileActivity profile = BehindCheck.open(MyProfileActivity.class, profileIntent);
		EditText email = (EditText) profile.findViewById(R.id.email_edit);
		// "ann@" is turned down on the screen itself, before any request, so the dialog is checked
		// with no settle.
		email.setText("ann@");
		profile.findViewById(R.id.save_button).performClick();
		assertEquals(profile.getString(R.string.INFO_PLEASE_ENTER_A_VALID_EMAIL_ADRESS), latestDialog());
		email.setText("ann@example.org");
		profile.findViewById(R.id.save_button).performClick();
		// A valid address goes to the server, and the confirmation shows only after the reply has
		// been settled.
		BehindCheck.settle();
		assertEquals("Your e-mail address is now ann@example.org.", latestDialog());

		// Shown again from the server: the profile as the setup wizard opens it.
		Intent fetch = new Intent().putExtra("makeRequest", true);
		MyProfileActivity again = BehindCheck.open(MyProfileActivity.class, fetch);
		assertEquals("ann@example.org", ((EditText) again.findViewById(R.id.email_edit)).getText().toString());
		assertTrue(((TextView) again.findViewById(R.id.login_text)).getText().toString().contains("12345678"));
	}

	@Test
	public void registrationRefusedAndShopEventsBackAfterwards() throws Exception {
		// The delegate is kept before the register screen replaces it, to check that destroying
		// the screen puts it back.
		UserListener shopEvents = AppCore.getInstance().networkHandler.getDelegate();
		// Built through a controller so the test can later drive the screen to destroy.
		ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class, new Intent()).setup();
		RegisterActivity register = controller.get();
		((EditText) register.findViewById(R.id.licenseKeyEditText)).setText("12345-ABCDE-12345-ABCDE");
		register.findViewById(R.id.registerButton).performClick();
		BehindCheck.settle();
		// The stand-in refuses every registration with 68 (licence): the refusal shows.
		assertEquals(Util.describeCode((byte) 68, null), latestDialog());
		// Running pause, stop and destroy in order is what should give the delegate back to the
		// shop.
		controller.pause().stop().destroy();
		assertSame(shopEvents, AppCore.getInstance().networkHandler.getDelegate());
	}
}

/*
 * Drives the shop screens under Robolectric against the server that BehindCheck.start launches
 * before each test and stop shuts after it. One test walks the whole chain: ShopActivity,
 * ShopProductActivity, ShopPaymentActivity and then ShopPurchaseInProgressActivity. Each step
 * opens, through BehindCheck.open, the intent the previous screen started. The other test opens
 * ShopAdditionalInfoActivity directly, with a payment method handed over through ObjectRegistry.
 * Screen contents are compared as the visible strings that ScreenTexts.collect gathers.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.BehindCheck;
import se.pridatra.android.client.PurchaseManager;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.model.PoiEntry;
import se.pridatra.standin.StandInServer;

/** The shop behind the licence check: the catalogue from the stand-in, a product and its payment channels. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	/**
	 * Set by start() and used only by stop(), so every test's server is shut down after it.
	 */
	private StandInServer server;

	@Before
	public void start() throws Exception {
		// PurchaseManager is a singleton that outlives each test, so it is reset before the server
		// starts and each test begins from the same purchase state.
		PurchaseManager.getInstance().reset();
		server = BehindCheck.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Returns the strings in the order ScreenTexts.collect appends them. The channel check
	 * compares the list with assertEquals, so order counts there, while the other checks use
	 * containsAll.
	 */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		ScreenTexts.collect(view, texts);
		return texts;
	}

	@Test
	public void catalogueListedAndProductOpened() throws Exception {
		ShopActivity shop = BehindCheck.open(ShopActivity.class, new Intent());
		ListView products = (ListView) shop.findViewById(android.R.id.list);
		List<String> listed = texts(products);
		assertTrue(listed.toString(), listed.containsAll(Arrays.asList("Live traffic", "Speed cameras")));

		// Row 1 is expected to be Live traffic, as the confirmation text later asserts.
		shadowOf(products).performItemClick(1);
		ShopProductActivity product = BehindCheck.open(ShopProductActivity.class, shadowOf(shop).getNextStartedActivity());
		ListView offers = (ListView) product.findViewById(android.R.id.list);
		assertTrue(texts(offers).containsAll(Arrays.asList("1 month (7.00 EUR)", "12 months (72.00 EUR)")));

		// The channels the server allows here: its payment page and SMS (no Play or Amazon store on this device).
		shadowOf(offers).performItemClick(0);
		ShopPaymentActivity payment = BehindCheck.open(ShopPaymentActivity.class, shadowOf(product).getNextStartedActivity());
		ListView channels = (ListView) payment.findViewById(android.R.id.list);
		assertEquals(Arrays.asList("Card or bank (web page)", "SMS"), texts(channels));

		// Index 1 is SMS in the list just asserted. Its click raises a confirmation dialog instead
		// of starting an activity.
		shadowOf(channels).performItemClick(1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Buy Live traffic, 1 month, by SMS for 7.00 EUR?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs queued main-thread work, so anything the positive button posted has run before the
		// started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent buy = shadowOf(payment).getNextStartedActivity();
		assertEquals(ShopPurchaseInProgressActivity.class.getName(), buy.getComponent().getClassName());
		// The chosen channel travels as a PoiEntry under the key PaymentMethod, and the SMS choice
		// is expected to carry type 3.
		assertEquals(3, ActivityIntents.getBinary(buy, "PaymentMethod", PoiEntry.class).type);
	}

	@Test
	public void nationalPassTermsMustBeAcceptedBeforeBuying() throws Exception {
		PoiEntry pass = new PoiEntry();
		pass.type = 7;
		pass.description = "1MonthNational";
		pass.imageUrl = "9.90 EUR";
		// The activity receives the key that ObjectRegistry.register returns, in the
		// PaymentMethodKey extra, not the PoiEntry itself.
		Intent intent = new Intent().putExtra("PaymentMethodKey", ObjectRegistry.register(pass));
		ShopAdditionalInfoActivity terms = BehindCheck.open(ShopAdditionalInfoActivity.class, intent);
		assertTrue(texts(terms.findViewById(R.id.shop_inner)).toString().contains("Price: 9.90 EUR."));
		Button buy = (Button) terms.findViewById(R.id.button1);
		// With only the first box checked the buy button stays disabled. It turns on once both
		// boxes are checked.
		terms.findViewById(R.id.checkbox1).performClick();
		assertFalse(buy.isEnabled());
		terms.findViewById(R.id.checkbox2).performClick();
		assertTrue(buy.isEnabled());
		buy.performClick();
		// Confirms the dialog the buy button opens, then drains the looper as in the SMS purchase.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(terms).getNextStartedActivity();
		// The started intent carries the same pass, identified by its description.
		assertEquals("1MonthNational", ActivityIntents.getBinary(next, "PaymentMethod", PoiEntry.class).description);
	}
}

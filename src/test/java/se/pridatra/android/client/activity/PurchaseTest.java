/*
 * Runs each payment path of ShopPurchaseInProgressActivity and of PurchaseConsumer under
 * Robolectric. The server from BehindCheck.start decides through ShopKinds which purchases are
 * paid. buy turns a payment type and an offer into the PoiEntry the screen reads from its intent,
 * opens the screen and returns it. The tests then check the text it shows, its state field, and
 * whether ShopKinds records anything owned by USER. Static state is reset around each test: the
 * purchase manager before it, the paid flag of PurchasingManager after it.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.IInAppBillingService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.BehindCheck;
import se.pridatra.android.client.PurchaseManager;
import se.pridatra.android.client.amazon.AmazonPurchaseObserver;
import se.pridatra.android.client.iab.billing.Purchase;
import se.pridatra.android.client.iab.billing.PurchaseResult;
import se.pridatra.android.client.purchase.iab.PurchaseConsumer;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.model.PoiEntry;
import se.pridatra.standin.ShopKinds;
import se.pridatra.standin.StandInServer;

/**
 * Purchases behind the licence check: Play, Amazon and SMS payments against the billing stand-ins
 * and the stand-in server, which answer unpaid unless the test itself sets a purchase paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	/**
	 * The user id that purchases carry as developer payload, in the SMS text and as a URL
	 * parameter, and that ShopKinds is asked about.
	 */
	private static final String USER = "12345678";

	private StandInServer server;

	@Before
	public void start() throws Exception {
		// PurchaseManager is a singleton; resetting it keeps one test's purchases from reaching
		// the next.
		PurchaseManager.getInstance().reset();
		server = BehindCheck.start();
	}

	@After
	public void stop() {
		// The paid flag is static and amazonPurchaseEndsUnpaid sets it true, so it is cleared for
		// the tests that follow.
		PurchasingManager.setPaid(false);
		server.stop();
	}

	/** The Play store installed on the device: its billing service can be bound (it answers unpaid). */
	private static void installPlayStore() {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		// The service is registered in the package manager with a filter for the bind action, so
		// that the bind intent resolves to it.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
		shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter(bind.getAction()));
		// Binding with that intent then connects to a new Binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, store, new Binder());
	}

	/** A payment channel as the catalogue gives it and ShopPaymentActivity passes it on. */
	private static ShopPurchaseInProgressActivity buy(int type, String offer) throws Exception {
		PoiEntry method = new PoiEntry();
		method.type = type;
		method.description = offer;
		// Only type 8 carries the user in openingHours; all other types leave it null.
		method.openingHours = type == 8 ? USER : null;
		// Type 3 gets the number and text that the SMS test finds in the sent message: phone 72550
		// and, for offer traffic1m, "PAY traffic1m 12345678".
		if (type == 3) {
			method.phone = "72550";
			method.website = "PAY " + offer + " " + USER;
		}
		Intent intent = new Intent();
		// The method travels as a binary extra under the key PaymentMethod.
		ActivityIntents.putBinary(intent, "PaymentMethod", method);
		return BehindCheck.open(ShopPurchaseInProgressActivity.class, intent);
	}

	private static String shown(ShopPurchaseInProgressActivity screen) {
		return ((TextView) screen.findViewById(R.id.purchase_init_text)).getText().toString();
	}

	@Test
	public void playPurchaseEndsUnpaid() throws Exception {
		installPlayStore();
		ShopPurchaseInProgressActivity screen = buy(8, "traffic1m");
		assertTrue(shown(screen), shown(screen).startsWith("Unable to buy item"));
		// An unpaid store purchase leaves state 3, the same state as the refused extension in
		// subscriptionExtensionRefusedUnpaid.
		assertEquals(3, screen.state);
		assertTrue(ShopKinds.owned(USER).isEmpty());
	}

	@Test
	public void playPurchaseSetPaidIsVerifiedByTheScreen() throws Exception {
		installPlayStore();
		// The screen first runs its own purchase, which ends unpaid; the verified result is then
		// handed in directly.
		ShopPurchaseInProgressActivity screen = buy(8, "traffic1m");
		// The store's answer for a purchase it took, whose token the server has a payment for.
		ShopKinds.setPaid("t-2");
		// The purchase data names product traffic1m, token t-2 and USER as payload, and comes with
		// a result of 0 and OK.
		screen.onPurchaseResult(new Purchase("inapp", "{\"productId\":\"traffic1m\",\"purchaseToken\":\"t-2\",\"developerPayload\":\"" + USER + "\"}", ""), new PurchaseResult(0, "OK"));
		// settle lets the server's check of token t-2 finish before the state is read.
		BehindCheck.settle();
		assertEquals(2, screen.state);
		assertFalse(ShopKinds.owned(USER).isEmpty());
	}

	@Test
	public void purchaseSetPaidIsVerifiedConsumedAndOwned() throws Exception {
		installPlayStore();
		// The billing service already holds an owned purchase with token t-1, and the server has a
		// payment for t-1.
		IInAppBillingService.Stub.addOwned("inapp", "{\"productId\":\"traffic1m\",\"purchaseToken\":\"t-1\",\"developerPayload\":\"" + USER + "\"}");
		ShopKinds.setPaid("t-1");
		final List<String> results = new ArrayList<String>();
		// The callback only collects messages, so the list can be compared after settle.
		new PurchaseConsumer(RuntimeEnvironment.getApplication(), new PurchaseConsumer.ResultCallback() {
			@Override
			public void onResult(String msg) {
				results.add(msg);
			}
		}).start();
		BehindCheck.settle();
		// Exactly one message, naming the product as the server describes it.
		assertEquals("[Added to your account: Live traffic (1 month)]", results.toString());
		assertFalse(PurchaseConsumer.needsRefresh());
		// After consuming, the billing service reports no remaining inapp purchases.
		Bundle left = IInAppBillingService.Stub.asInterface(null).getPurchases(3, "", "inapp", null);
		assertTrue(left.getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
		MyServicesActivity services = BehindCheck.open(MyServicesActivity.class, new Intent());
		// The service bought above now shows on My services, read with ShopTest's text helper.
		assertTrue(ShopTest.texts(services.getWindow().getDecorView()).contains("Live traffic, 1 month"));
	}

	@Test
	public void smsPaymentSentThenPolledUnpaid() throws Exception {
		// A phone that can send SMS: the platform's SMS service (Robolectric's SmsManager records what is sent).
		Class<? extends IInterface> isms = Class.forName("com.android.internal.telephony.ISms").asSubclass(IInterface.class);
		// A dynamic proxy implements the ISms binder interface: int methods answer 1, boolean
		// methods false, asBinder a new Binder, and everything else null. That is enough for
		// SmsManager to send.
		ShadowServiceManager.addBinderService("isms", isms, (IInterface) Proxy.newProxyInstance(isms.getClassLoader(), new Class<?>[] { isms },
				(proxy, method, args) -> method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false : method.getName().equals("asBinder") ? new Binder() : null));
		ShopPurchaseInProgressActivity screen = buy(3, "traffic1m");
		// Robolectric's SmsManager shadow keeps the last multipart send, so the destination and
		// parts can be read back.
		org.robolectric.shadows.ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("72550", sms.getDestinationAddress());
		assertEquals("[PAY traffic1m " + USER + "]", sms.getParts().toString());
		// After sending, the screen shows the processing text from its resources instead of a
		// result.
		assertEquals(screen.getString(R.string.MOBILE_SHOP_YOUR_PURCHASE_IS_PROCESSED_CONFIRMATION_WHEN_PURCHASE_IS_FINISHED), shown(screen));
		// Polled with the shop's keyword (the activation's would be refused) and answered unpaid.
		assertEquals(1, ShopKinds.polls(USER));
		assertTrue(ShopKinds.owned(USER).isEmpty());
	}

	@Test
	public void amazonPurchaseEndsUnpaid() throws Exception {
		// The observer must be registered before the purchase, so that the store's answers reach
		// the screen.
		PurchasingManager.registerObserver(new AmazonPurchaseObserver(RuntimeEnvironment.getApplication()));
		ShopPurchaseInProgressActivity screen = buy(11, "traffic1m");
		// The store answers FAILED: the purchase stays open, nothing is verified.
		assertEquals(0, screen.state);
		assertTrue(ShopKinds.owned(USER).isEmpty());
		// A receipt the store calls paid but the server has no payment for: the server's refusal shows.
		PurchasingManager.setPaid(true);
		screen = buy(11, "traffic1m");
		assertEquals("The Amazon purchase could not be verified: no payment received.", shown(screen));
		assertTrue(ShopKinds.owned(USER).isEmpty());
	}

	@Test
	public void serverPaymentPageOpenedThenPolledUnpaid() throws Exception {
		ShopPurchaseInProgressActivity screen = buy(7, "traffic1m");
		// The screen hands the payment over to a browser through ACTION_VIEW on the server's own
		// page.
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The URL holds the server's actual port, the offer in the path and USER as a parameter.
		assertEquals("http://localhost:" + server.getPort() + "/pay/traffic1m?user=" + USER, page.getDataString());
		assertEquals(0, screen.state);
		assertTrue(ShopKinds.owned(USER).isEmpty());
		// A product the server does not sell on its page: its text shows instead.
		assertEquals("This product can't be bought here.", shown(buy(7, "traffic1mno")));
	}

	@Test
	public void subscriptionExtensionRefusedUnpaid() throws Exception {
		// Type 4 with a 12-month offer: the server finds no payment, and the screen shows its
		// refusal.
		ShopPurchaseInProgressActivity screen = buy(4, "traffic12m");
		assertEquals("No payment received: 12 months was not added.", shown(screen));
		assertEquals(3, screen.state);
	}
}

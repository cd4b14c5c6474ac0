/*
 * Runs one purchase for a payment method passed as a binary intent extra, showing progress and
 * then a receipt or error text. On a fresh start, a type-8 method off QNX sets up the in-app
 * billing helper. onSetupFinished launches the purchase flow, and onPurchaseResult passes the
 * product and token to Request.googleVerification with this activity as listener. Other methods go
 * to the network handler's handlePayment, and outcomes arrive through onShortEvent or onEvent. The
 * state field, title and message are saved so a recreated instance redraws the same screen instead
 * of repeating the purchase.
 */
package se.pridatra.android.client.activity;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.conversiontracking.AdWordsConversionReporter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.ShopEventHandler;
import se.pridatra.android.client.Tracker;
import se.pridatra.android.client.loader.TelephonyNetwork;
import se.pridatra.android.client.iab.billing.Purchase;
import se.pridatra.android.client.iab.billing.PurchaseManager;
import se.pridatra.android.client.iab.billing.PurchaseResult;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.core.AppCore;
import se.pridatra.model.PoiEntry;
import se.pridatra.request.Favourites;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.request.ShortMessageListener;
import se.pridatra.support.Services;

public class ShopPurchaseInProgressActivity extends BaseActivity
		implements ShortMessageListener, MessageListener, PurchaseManager.PurchaseListener,
				PurchaseManager.ConsumeListener, PurchaseManager.SetupListener {

	/**
	 * Screen code saved in the bundle. onCreate redraws 0 as processing and 1 as unavailable,
	 * while 2 (receipt) and 3 (error) redraw the saved title and message.
	 */
	public short state;
	public String title;
	public String message;

	/**
	 * Looked up reflectively in initReflection; a fixed fallback is used when the field cannot be
	 * read.
	 */
	public static int startNotSticky;
	private static Method startIntentSenderMethod;
	/**
	 * Sized to match the five parameter types in startIntentSenderArgs.
	 */
	private static Object[] reflectArgs = new Object[5];
	private static final Class[] startIntentSenderArgs = { IntentSender.class, Intent.class, int.class, int.class, int.class };
	static {
		// Runs once when the class loads, before any instance exists.
		initReflection();
	}

	private PurchaseManager iabHelper = null;
	private PoiEntry paymentMethod = null;
	private boolean subscription = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkReady()) {
			return;
		}

		setContentView(R.layout.activity_shop_purchase_in_progress);
		setTitle(getString(R.string.GENERAL_INFO));

		((ShopEventHandler)AppCore.getInstance().networkHandler.getDelegate()).setCurrentActivity((Activity)this);

		// Defaults to false when the intent has no extras.
		subscription = getIntent().getExtras() == null ? false : getIntent().getExtras().getBoolean("com.pridatra.extra.SUBSCRIPTION", false);
		try {
			paymentMethod = ActivityIntents.getBinary(getIntent(), "PaymentMethod", PoiEntry.class);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// The purchase starts only on a fresh launch; recreation just redraws the saved screen.
		if (savedInstanceState == null) {
			showProcessing();
			if (paymentMethod.type == 8 && !Application.isQnx) {
				state = 0;
				getIntent().putExtra("State", state);
				showProcessing();

				iabHelper = new PurchaseManager(this);
				// Setup reports back to onSetupFinished on this activity.
				iabHelper.startSetup(this);
			} else {
				AppCore.getInstance().networkHandler.handlePayment(paymentMethod);
			}
		} else {
			state = savedInstanceState.getShort("State");

			switch (state) {
				case 0:
					showProcessing();
					break;
				case 1:
					showUnavailable();
					break;
				case 2:
					restoreState(savedInstanceState);
					break;
				case 3:
					restoreState(savedInstanceState);
					break;
			}
		}

		((Button)findViewById(R.id.purchase_back_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent intent = ActivityIntents.createIntent(ShopPurchaseInProgressActivity.this, ShowMapActivity.class);
				// CLEAR_TOP with NEW_TASK returns to the map screen and drops the activities
				// stacked above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (restarting) {
			return;
		}

		if (!checkReady()) {
			return;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The helper lives for the whole activity because purchase results arrive through
		// onActivityResult.
		if (iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putShort("State", state);
		outState.putString("Title", title);
		outState.putString("Message", message);
		super.onSaveInstanceState(outState);
	}

	public void showError(final String message) {
		// state is set at once, before the posted runnable updates the views. A null message falls
		// back to a generic failure text.
		state = 3;

		final String newTitle = getString(R.string.GENERAL_INFO);
		final String newMessage = message != null ? message :
				getString(R.string.FAILED_TO_GET_SERVICES);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showResult(newTitle, newMessage);
			}
		});
	}

	public void showUnavailable() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Uses the current title, which is null unless a result was shown or restored
				// earlier.
				showResult(title, getString(R.string.INFO_SERVICE_TEMPORARILY_UNAVAILABLE));
			}
		});
	}

	public void showProcessing() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView)findViewById(R.id.purchase_init_text)).setText(
					R.string.MOBILE_SHOP_YOUR_PURCHASE_IS_PROCESSED_CONFIRMATION_WHEN_PURCHASE_IS_FINISHED);
				((ProgressBar)findViewById(R.id.purchase_progress_bar)).setVisibility(View.VISIBLE);
			}
		});
	}

	private void restoreState(final Bundle savedInstanceState) {
		title = savedInstanceState.getString("Title");
		message = savedInstanceState.getString("Message");
		showResult(title, message);
	}

	public void showResult(final String title, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Title and message are stored inside the runnable, so onSaveInstanceState sees
				// them only after it has run.
				ShopPurchaseInProgressActivity.this.title = title;
				ShopPurchaseInProgressActivity.this.message = message;
				setTitle(title);
				ProgressBar progressBar = (ProgressBar)findViewById(R.id.purchase_progress_bar);
				TextView textView = (TextView)findViewById(R.id.purchase_init_text);
				Button backButton = (Button)findViewById(R.id.purchase_back_button);
				progressBar.setVisibility(View.INVISIBLE);
				textView.setText(message);
				backButton.setText(R.string.BUTTON_DONE);
			}
		});
	}

	// Looks up APIs that may be missing on older platform versions
	private static void initReflection() {
		// Each lookup falls back separately, so a missing method does not affect the constant.
		try {
			startNotSticky = Service.class.getField("START_NOT_STICKY").getInt(null);
		} catch (Exception e) {
			startNotSticky = 2;
		}
		try {
			startIntentSenderMethod =
					Activity.class.getMethod("startIntentSender", startIntentSenderArgs);
		} catch (SecurityException e) {
			startIntentSenderMethod = null;
		} catch (NoSuchMethodException e) {
			startIntentSenderMethod = null;
		}
	}

	public void openUrl(final String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	public void reportPayment(final PoiEntry method) {
		((TelephonyNetwork)Services.network).authenticate(method.website, method.phone, 0);
	}

	@Override
	public void onShortEvent(final short event, final Object data) {
		switch (event) {
			// Only an instance of exactly this class, not of a subclass, saves favourites and
			// shows the receipt with the event data as text.
			case 177: {
				Class activityClass = getClass();
				if (ShopPurchaseInProgressActivity.class == activityClass) {
					Favourites.getInstance().save(true, false);
					state = 2;
					showResult(getString(R.string.GENERAL_RECEIPT), (String)data);
				}
				break;
			}
			// Shows the event data as an error message under the current title.
			case 217:
				state = 3;
				showResult(title, (String)data);
				break;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.d("ShopPurchaseInProgressA", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Without a billing helper the result is dropped without calling the superclass.
		if (iabHelper == null) {
			return;
		}

		// Pass on the activity result to the helper for handling
		if (!iabHelper.handleActivityResult(requestCode, resultCode, data, this)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d("ShopPurchaseInProgressA", "onActivityResult handled by iabHelper.");
		}
	}

	@Override
	public void onPurchaseResult(final Purchase purchase, final PurchaseResult result) {
		// On success the SKU and token are each wrapped in a one-element Vector for verification.
		if (!result.isSuccess()) {
			showError(result.getMessage());
			return;
		}

		Vector products = new Vector();
		products.addElement(purchase.getSku());

		Vector receipts = new Vector();
		receipts.addElement(purchase.getToken());

		Request.googleVerification(this, products, receipts);
	}

	@Override
	public void onPurchaseAvailable(final PurchaseResult result, final Purchase purchase) {
		if (!result.isSuccess()) {
			showError(result.getMessage());
			return;
		}

		// Only "inapp" purchases are consumed; "subs" purchases are left as they are.
		if (purchase.getItemType().equals("inapp")) {
			if (iabHelper != null) {
				iabHelper.consume(purchase, this);
			}
		}
	}

	@Override
	public void onSetupFinished(final PurchaseResult result) {
		if (!result.isSuccess()) {
			showError((String)null);
			return;
		}

		if (iabHelper != null) {
			// The subscription flag from the product screen picks the item type. Request code
			// 10001 is what handleActivityResult later matches.
			String itemType = subscription ? "subs" : "inapp";
			iabHelper.launchPurchaseFlow(this, paymentMethod.description, itemType, 10001, this,
					paymentMethod.openingHours);
		}
	}

	@Override
	public void onEvent(final Request request, final int type, final Object data) {
		// For types 74 and 75, args[0] is the success flag, args[1] the message and args[4] the
		// product id. The receipt screen is shown whether or not success is true.
		if (type == 74 || type == 75) {
			Object[] args = (Object[])data;

			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "Android Market");
			Tracker.logEventWithParams(this, "Purchase completed", params);

			boolean success = (Boolean)args[0];
			int productID = (Integer)args[4];

			// A conversion with a fixed value is reported only for the three listed product ids,
			// and only on success.
			if (success && productID == 402) {
				AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL_1", "12.70", true);
			} else if (success && productID == 401) {
				AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL_2", "7.00", true);
			} else if (success && productID == 403) {
				AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL_3", "72.00", true);
			}

			final String newMessage = (String)args[1];
			Favourites.getInstance().save(true, false);
			state = 2;
			showResult(getString(R.string.GENERAL_RECEIPT), newMessage);
		}
	}

}

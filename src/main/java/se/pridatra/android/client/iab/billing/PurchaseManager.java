/*
 * Wraps the Play billing service behind a bound connection. startSetup binds and checks support,
 * and only after it succeeds do queryPurchases, launchPurchaseFlow and the consume calls reach the
 * service. Queries and consumes each run on a new thread and post their results back through a
 * Handler made at construction. The purchase flow is split between launchPurchaseFlow and
 * handleActivityResult, which share the request code, item type and listener of the one pending
 * purchase. After dispose, checkReady fails and posted results are dropped, so listeners are not
 * told.
 */
package se.pridatra.android.client.iab.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Helper around the Google Play in-app billing service (version 3): setup, the owned purchases,
 * the purchase flow and consumption. Callbacks of the asynchronous operations run on the thread
 * that created the helper.
 */
public class PurchaseManager {

	/**
	 * Response codes the store returns; describeResponse names all of them except the general
	 * error.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * The helper's own codes are negative, so they never clash with the store's codes.
	 */
	public static final int IABHELPER_ERROR_BASE = -1000;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	public static final int IABHELPER_DISPOSED = -1010;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	/**
	 * Billing API version sent with every service call.
	 */
	private static final int API_VERSION = 3;

	/** Told when setup has finished. */
	public interface SetupListener {
		void onSetupFinished(PurchaseResult result);
	}

	/** Told when the owned purchases are known. */
	public interface QueryListener {
		void onQueryFinished(PurchaseResult result, Inventory inventory);
	}

	/** Told when a purchase flow has ended. */
	public interface PurchaseListener {
		void onPurchaseResult(Purchase purchase, PurchaseResult result);
	}

	/** Told when a single purchase has been consumed. */
	public interface ConsumeListener {
		void onPurchaseAvailable(PurchaseResult result, Purchase purchase);
	}

	/** Told when several purchases have been consumed; the lists run in parallel. */
	public interface PurchaseCallback {
		void onConsumeMultiFinished(List<Purchase> purchases, List<PurchaseResult> results);
	}

	private final Context context;
	/**
	 * Bound to the looper of the constructing thread, which therefore needs one; the worker
	 * threads post their results through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set when the connection comes up and cleared on disconnect and on dispose; checkReady
	 * requires it.
	 */
	private IInAppBillingService service;
	private ServiceConnection connection;
	private boolean setupDone = false;
	private boolean disposed = false;
	private boolean subscriptionsSupported = false;

	/**
	 * State of the single pending purchase flow, written by launchPurchaseFlow and read by
	 * handleActivityResult; a second launch overwrites it.
	 */
	private int requestCode;
	private String purchaseItemType;
	private PurchaseListener purchaseListener;

	public PurchaseManager(Context context) {
		// The application context is kept when there is one, so the helper does not hold on to an
		// activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static String describeResponse(int code) {
		switch (code) {
		case BILLING_RESPONSE_RESULT_OK:
			return "OK";
		case BILLING_RESPONSE_RESULT_USER_CANCELED:
			return "User canceled";
		case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
			return "Billing unavailable";
		case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
			return "Item unavailable";
		case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
			return "Item already owned";
		case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
			return "Item not owned";
		case IABHELPER_REMOTE_EXCEPTION:
			return "Remote exception during initialization";
		case IABHELPER_BAD_RESPONSE:
			return "Bad response received";
		case IABHELPER_USER_CANCELLED:
			return "User cancelled";
		case IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE:
			return "Subscriptions not available";
		case IABHELPER_DISPOSED:
			return "Billing helper disposed";
		default:
			// Unnamed codes come back as a number; for example 6 gives "Error 6".
			return "Error " + code;
		}
	}

	/**
	 * Connects to the Play billing service and checks that in-app billing (and subscriptions)
	 * work. The result is also kept in PurchaseSupport.
	 */
	public void startSetup(final SetupListener listener) {
		// A repeated call answers at once without binding again.
		if (setupDone) {
			listener.onSetupFinished(new PurchaseResult(BILLING_RESPONSE_RESULT_OK, "Setup already done."));
			return;
		}
		connection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// If dispose came first, nothing is checked and the listener is never told.
				if (disposed) {
					return;
				}
				service = IInAppBillingService.Stub.asInterface(binder);
				String packageName = context.getPackageName();
				try {
					int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					// Without in-app billing, setupDone stays false, so every later call reports
					// IABHELPER_DISPOSED.
					if (response != BILLING_RESPONSE_RESULT_OK) {
						PurchaseSupport.billingSupport = PurchaseSupport.BillingSupport.NOT_SUPPORTED;
						listener.onSetupFinished(new PurchaseResult(response, "Error checking for billing v3 support."));
						return;
					}
					PurchaseSupport.billingSupport = PurchaseSupport.BillingSupport.SUPPORTED;
					// Missing subscription support does not fail setup; it only blocks
					// subscription purchases and queries.
					response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
					subscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
					PurchaseSupport.subscriptionSupport = subscriptionsSupported ? PurchaseSupport.SubscriptionSupport.SUPPORTED
							: PurchaseSupport.SubscriptionSupport.NOT_SUPPORTED;
				} catch (RemoteException e) {
					// billingSupport may already read SUPPORTED here while setupDone stays false.
					listener.onSetupFinished(new PurchaseResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				// setupDone is set only after both checks, and before the listener learns of
				// success.
				setupDone = true;
				listener.onSetupFinished(new PurchaseResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		boolean bound = false;
		// Binding is tried only when some service answers the intent; a SecurityException counts
		// as not bound.
		if (!context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			try {
				bound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
			} catch (SecurityException e) {
				bound = false;
			}
		}
		// On failure the listener is told at once on the caller's thread. connection is cleared so
		// that dispose does not unbind it.
		if (!bound) {
			connection = null;
			PurchaseSupport.billingSupport = PurchaseSupport.BillingSupport.NOT_SUPPORTED;
			listener.onSetupFinished(new PurchaseResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Releases the connection to the billing service; the helper cannot be used afterwards.
	 */
	public void dispose() {
		// Work already running sees disposed on its next check, and the results it posts are then
		// dropped.
		setupDone = false;
		if (connection != null) {
			context.unbindService(connection);
		}
		disposed = true;
		connection = null;
		service = null;
		purchaseListener = null;
	}

	/**
	 * Lists the in-app purchases and subscriptions the user owns, on a worker thread.
	 */
	public void queryPurchases(final QueryListener listener) {
		// Without setup this answers synchronously with IABHELPER_DISPOSED, even if dispose was
		// never called.
		if (!checkReady()) {
			listener.onQueryFinished(new PurchaseResult(IABHELPER_DISPOSED, "Billing is not set up."), null);
			return;
		}
		// The service calls block, so the query runs on its own thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
				// Subscriptions are listed only after the in-app list succeeded; the code of the
				// last list decides the result.
				if (response == BILLING_RESPONSE_RESULT_OK && subscriptionsSupported) {
					response = queryPurchases(inventory, ITEM_TYPE_SUBS);
				}
				final PurchaseResult result = new PurchaseResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Inventory refresh successful." : "Error refreshing inventory.");
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!disposed) {
							// The inventory is handed out only on success and is null otherwise;
							// nothing is delivered after dispose.
							listener.onQueryFinished(result, result.isSuccess() ? inventory : null);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Reads one item type page by page into the given inventory, following the continuation token,
	 * and returns the first non-OK code. Pages read before a failure stay in the inventory.
	 */
	private int queryPurchases(Inventory inventory, String itemType) {
		String continueToken = null;
		try {
			do {
				Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, continueToken);
				// A bundle without RESPONSE_CODE counts as OK.
				int response = owned.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return response;
				}
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				if (data == null || signatures == null) {
					return IABHELPER_BAD_RESPONSE;
				}
				// The two lists run in parallel: signature i belongs to purchase i.
				for (int i = 0; i < data.size(); i++) {
					inventory.addPurchase(new Purchase(itemType, data.get(i), signatures.get(i)));
				}
				continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continueToken != null && continueToken.length() > 0);
		} catch (RemoteException e) {
			return IABHELPER_REMOTE_EXCEPTION;
		} catch (JSONException e) {
			// One purchase record that is not valid JSON fails the whole list.
			return IABHELPER_BAD_RESPONSE;
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Starts the store's purchase screen for the SKU; the result comes back through the activity's
	 * onActivityResult, which must pass it to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			PurchaseListener listener, String payload) {
		if (!checkReady()) {
			listener.onPurchaseResult(null, new PurchaseResult(IABHELPER_DISPOSED, "Billing is not set up."));
			return;
		}
		// A subscription is refused before the store is asked when setup found no subscription
		// support.
		if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
			listener.onPurchaseResult(null, new PurchaseResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
					"Subscriptions are not available."));
			return;
		}
		try {
			// The payload goes to the store unchanged with the buy request.
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, payload);
			int response = buyIntentBundle.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onPurchaseResult(null, new PurchaseResult(response, "Unable to buy item"));
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The pending state is stored only once a buy intent exists, so a failed launch leaves
			// any earlier pending state as it was.
			this.requestCode = requestCode;
			this.purchaseListener = listener;
			this.purchaseItemType = itemType;
			// The answer arrives in the activity's onActivityResult under this request code.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onPurchaseResult(null, new PurchaseResult(IABHELPER_UNKNOWN_ERROR, "Failed to send intent."));
		} catch (RemoteException e) {
			listener.onPurchaseResult(null, new PurchaseResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"));
		}
	}

	/**
	 * Takes the result of the store's purchase screen.
	 * @return false if the result was not for the purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data, PurchaseListener listener) {
		// Results for other request codes, or with no flow pending, are left to the caller.
		// Because the listener is cleared below, a second delivery also returns false.
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		// A listener passed here takes over from the one given at launch.
		PurchaseListener target = listener != null ? listener : purchaseListener;
		// Cleared before the listener runs, so the listener may start a new flow.
		purchaseListener = null;
		if (data == null) {
			target.onPurchaseResult(null, new PurchaseResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"));
			return true;
		}
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Success needs RESULT_OK, an OK store code and purchase data; a missing code counts as
		// OK.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
			try {
				target.onPurchaseResult(new Purchase(purchaseItemType, purchaseData, signature),
						new PurchaseResult(BILLING_RESPONSE_RESULT_OK, "Success"));
			} catch (JSONException e) {
				target.onPurchaseResult(null, new PurchaseResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."));
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			target.onPurchaseResult(null, new PurchaseResult(IABHELPER_USER_CANCELLED, "User canceled."));
		} else {
			// Any other outcome reports the store's code when it has one, and
			// IABHELPER_UNKNOWN_ERROR otherwise. For example, RESULT_OK with code 7 gives "Problem
			// purchasing item. (response: Item already owned)".
			target.onPurchaseResult(null, new PurchaseResult(response != BILLING_RESPONSE_RESULT_OK ? response
					: IABHELPER_UNKNOWN_ERROR, "Problem purchasing item."));
		}
		return true;
	}

	/**
	 * Consumes one purchase so that it can be bought again.
	 */
	public void consume(final Purchase purchase, final ConsumeListener listener) {
		// Runs the batch path with a single purchase and hands on its single result.
		final List<Purchase> purchases = new ArrayList<Purchase>();
		purchases.add(purchase);
		consumeAll(purchases, new PurchaseCallback() {
			@Override
			public void onConsumeMultiFinished(List<Purchase> consumed, List<PurchaseResult> results) {
				listener.onPurchaseAvailable(results.get(0), purchase);
			}
		});
	}

	/**
	 * Consumes the purchases on a worker thread; the results run parallel to the purchases.
	 */
	public void consumeAll(final List<Purchase> purchases, final PurchaseCallback callback) {
		// Purchases are consumed one after another on a new thread, and result i belongs to
		// purchase i.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<PurchaseResult> results = new ArrayList<PurchaseResult>();
				for (Purchase purchase : purchases) {
					results.add(consumePurchase(purchase));
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!disposed) {
							callback.onConsumeMultiFinished(purchases, results);
						}
					}
				});
			}
		}).start();
	}

	private PurchaseResult consumePurchase(Purchase purchase) {
		// Readiness is checked per purchase, so a dispose during the batch fails the remaining
		// ones.
		if (!checkReady()) {
			return new PurchaseResult(IABHELPER_DISPOSED, "Billing is not set up.");
		}
		// Only in-app items can be consumed; subscriptions are refused without asking the store.
		if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
			return new PurchaseResult(IABHELPER_BAD_RESPONSE, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
		}
		String token = purchase.getToken();
		// An empty token, as Purchase gives when the JSON has none, is refused before the call.
		if (token == null || token.length() == 0) {
			return new PurchaseResult(IABHELPER_BAD_RESPONSE, "PurchaseInfo is missing token for sku: " + purchase.getSku());
		}
		try {
			// The store's code is passed on as it is.
			int response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
			return new PurchaseResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku "
					+ purchase.getSku() : "Error consuming sku " + purchase.getSku());
		} catch (RemoteException e) {
			Log.w("PurchaseManager", "Consume failed", e);
			return new PurchaseResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
		}
	}

	/**
	 * All three must hold: setup finished, not disposed, and a live service connection.
	 */
	private boolean checkReady() {
		return setupDone && !disposed && service != null;
	}
}

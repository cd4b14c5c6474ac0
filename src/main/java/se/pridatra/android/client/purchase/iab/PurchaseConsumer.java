/*
 * Consumes Google Play in-app purchases that are still owned and has the server verify them. start
 * runs once per instance: it stamps the time and starts billing setup. On success, setup queries
 * the owned purchases and consumes all of them. The SKUs and tokens that consumed successfully are
 * then sent to the server, whose reply arrives in onEvent or onByteEvent. Each branch that ends
 * the flow disposes the PurchaseManager, and most of them also pass a message to the optional
 * ResultCallback. Favourites are requested again after a failed query, an empty inventory and a
 * type 74 or 75 server reply.
 */
package se.pridatra.android.client.purchase.iab;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.ads.conversiontracking.AdWordsConversionReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import se.pridatra.android.client.Tracker;
import se.pridatra.android.client.config.AppConfig;
import se.pridatra.android.client.iab.billing.Inventory;
import se.pridatra.android.client.iab.billing.Purchase;
import se.pridatra.android.client.iab.billing.PurchaseManager;
import se.pridatra.android.client.iab.billing.PurchaseResult;
import se.pridatra.request.Favourites;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;

public class PurchaseConsumer implements MessageListener,
			PurchaseManager.SetupListener,
			PurchaseManager.PurchaseCallback,
			PurchaseManager.QueryListener {


	public interface ResultCallback {
		public void onResult(String msg);
	}

	private final Handler handler = new Handler();
	private Context context;
	private PurchaseManager purchaseManager;
	/**
	 * Static, so it is shared by all instances; -1 means no instance has started yet.
	 */
	private static long lastCheck = -1;
	private ResultCallback callback;
	private boolean started = false;

	public PurchaseConsumer(Context context, ResultCallback callback) {
		this.context = context;
		this.callback = callback;
		purchaseManager = new PurchaseManager(context);
	}

	public static boolean needsRefresh() {
		// True if nothing has started yet or the last start was over an hour (3,600,000 ms) ago.
		// For example, a start 59 minutes ago returns false.
		return lastCheck == -1 || System.currentTimeMillis()-lastCheck > 60 * 60 * 1000;
	}

	public void start() {
		// A second call is ignored even after the flow has ended, so running it again needs a new
		// instance.
		if (started) {
			return;
		}
		started = true;
		// The time is stamped on start rather than on success, so a failed run also keeps
		// needsRefresh false for an hour.
		lastCheck = System.currentTimeMillis();

		purchaseManager.startSetup(this);
	}

	@Override	
	public void onSetupFinished(PurchaseResult result) {
		logDebug("Iab Setup ready");
		if (result.isSuccess()) {
			logDebug("Iab setup successful");
			purchaseManager.queryPurchases(this);
		} else {	
			report(result.getMessage());
			logWarning("Iab Setup failed " + result.getMessage());				
			// An IllegalArgumentException from dispose is logged and not propagated.
			try {
				purchaseManager.dispose();
			} catch (IllegalArgumentException e) {
				logWarning("Failed to dispose " + e.getMessage());
			}
		}
	}

	@Override
	public void onQueryFinished(PurchaseResult result, Inventory inventory) {
		logDebug("Query ready");
		if (result.isSuccess()) {
			logDebug("Query successful, nof purchases = " + ((inventory!=null && inventory.purchaseMap != null) ? inventory.purchaseMap.size() : "N/A"));			
			// A null inventory counts as having nothing to consume.
			if (inventory == null || inventory.purchaseMap.isEmpty()) {
				Favourites.getInstance().requestFavourites(true, false);
				report("No items to consume");
				purchaseManager.dispose();
			} else {
				List<Purchase> purchases = new ArrayList<Purchase>();
				purchases.addAll(inventory.purchaseMap.values());
				// Consumption results come back to onConsumeMultiFinished.
				purchaseManager.consumeAll(purchases, this);
			}
		} else {
			Favourites.getInstance().requestFavourites(true, false);
			report(result.getMessage());
			logWarning("Query failed: " + result.getMessage());						
			purchaseManager.dispose();
		}
	}

	@Override
	public void onConsumeMultiFinished(List<Purchase> purchases,
			List<PurchaseResult> results) {

		logDebug("ConsumeMultiFinished purchases size: " + purchases.size() + " results size: " + results.size());
		int length = purchases.size();
		Vector<String> contents = new Vector<String>();
		Vector<String> tokens = new Vector<String>();
		// Purchases and results are paired by index over purchases.size(), so results must be at
		// least that long.
		for (int i=0; i<length; i++) {
			if (results.get(i).isSuccess()) {
				contents.addElement(purchases.get(i).getSku());
				tokens.addElement(purchases.get(i).getToken());
			} else {
				logWarning("ConsumeMultiFinished purchase: " + i + " failed with message: " + results.get(i).getMessage());	
			}
		}		
		logDebug("ConsumeMultiFinished content size: " + contents.size());
		if (contents.size() > 0) {
			// Element i of contents and element i of tokens come from the same purchase; the
			// server reply arrives in onEvent or onByteEvent.
			Request.googleVerification(this, contents, tokens);
		} else {
			report("No unconsumed products found.");
			purchaseManager.dispose();
		}
	}

	@Override
	public void onByteEvent(Request request, int type, byte data, Object arg) {
		// Any byte event is treated as a failed server call.
		logWarning("Consumption request failed " + data);
		report("Failed to contact server. Please try again later");	
		purchaseManager.dispose();
	}

	@Override
	public void onEvent(Request request, int type, Object data) {
		logDebug("Consumption data delivered");
		// Only types 74 and 75 carry the result array; every other type just disposes without a
		// report.
		if (type == 74 || type == 75) {

			Object[] arr = (Object[]) data;

			// Log the purchase event
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "Android Market");
			// Logged before success is checked, so a failed verification is also logged under this
			// event name.
			Tracker.logEventWithParams(context, "Purchase completed", params);

			final boolean success = (Boolean) arr[0];
			int nrVerifiedItems = (Integer) arr[4];

			logDebug("Consumption successful? " + success);
			// Report a conversion to AdWords when the purchase was consumed successfully
			if (success && nrVerifiedItems == 402) {
				AdWordsConversionReporter.reportWithConversionId(context, "CONVERSION_ID", "CONVERSION_LABEL_1", "12.70", true);
			} else if (success && nrVerifiedItems == 401){
				AdWordsConversionReporter.reportWithConversionId(context, "CONVERSION_ID", "CONVERSION_LABEL_2", "7.00", true);
			} else if (success && nrVerifiedItems == 403){
				AdWordsConversionReporter.reportWithConversionId(context, "CONVERSION_ID", "CONVERSION_LABEL_3", "72.00", true);
			}

			final String message = (String) arr[1];

			Favourites.getInstance().requestFavourites(true, false);

			report(message);
			// The toast appears only when no callback is set, and it is posted through the handler
			// bound to the thread that constructed this object. Success shows fixed text, and
			// failure shows the server's message.
			if (callback == null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (success) {
								Toast.makeText(context, "Purchased products have been added to your account.", Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(context, message, Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							Log.e("ConsumerHelper", "Failed to show toast.", e);
						}
					}
				});
			}
		} 
		// Runs for every event type, whether or not a result was reported.
		purchaseManager.dispose();
	}

	private void logDebug(String msg) {
		// Both log helpers are silent unless AppConfig.debug is set.
		if (AppConfig.debug) {
			Log.d("ConsumerHelper", msg);
		}
	}
	private void logWarning(String msg) {
		if (AppConfig.debug) {
			Log.w("ConsumerHelper", msg);
		}
	}

	private void report(String msg) {
		// Without a callback, messages are dropped.
		if (callback != null) {
			callback.onResult(msg);
		}
	}
}

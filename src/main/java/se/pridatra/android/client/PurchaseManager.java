/*
 * Keeps one shared subscription-info request and its Journey result across screens. start records
 * the calling activity and listener, then either replays a cached result at once, creates a
 * request with itself as the MessageListener and shows progress for it, or shows progress again
 * for the request already running. onEvent caches the result and hands it to the listener,
 * onByteEvent drops the request and reports failure, and reset clears both so the next start asks
 * the server again. start, reset and both callbacks are synchronized on the shared instance.
 */
package se.pridatra.android.client;

import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.amazon.AmazonPurchaseObserver;
import se.pridatra.android.client.iab.billing.PurchaseSupport;
import se.pridatra.android.common.Constants;
import se.pridatra.core.AppCore;
import se.pridatra.model.Journey;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.support.Services;
import se.pridatra.util.Util;

/**
 * Process-wide holder for one subscription-info request, so a restarting screen can reuse a request
 * still running or a cached result.
 */
public class PurchaseManager implements MessageListener {
	
	/**
	 * Both are replaced by every start call, so callbacks always go to the screen that called
	 * start last.
	 */
	private BaseActivity activity = null;
	private PurchaseResultListener listener = null;
	
	private Request request = null;
	private Journey result = null;
	
	private static PurchaseManager instance  = null;
	
	public static PurchaseManager getInstance() {
		if (instance == null) {
			instance = new PurchaseManager();
		}
		return instance;
	}
	
	public static Request createPurchaseRequest(BaseActivity activity, int onFailEvent, MessageListener listener) {
		// Gathers the device's billing capabilities (betarix billing, Amazon, QNX build, route
		// finder, subscription support) and sends them with the subscription-info request.
		boolean betarix = PurchaseSupport.billingSupport == PurchaseSupport.BillingSupport.SUPPORTED;
		boolean amazon = AmazonPurchaseObserver.supportsAmazon(activity);
		boolean qnx = Application.isQnx;
		boolean routeFinder = (Services.routeFinder != null && Services.routeFinder.isAvailable());
		boolean subscriptionSupport = PurchaseSupport.subscriptionSupport == PurchaseSupport.SubscriptionSupport.SUPPORTED;
	    return Request.subscriptionInfo(onFailEvent, Constants.values[64], routeFinder, betarix, subscriptionSupport, qnx, amazon, listener);
	}
	
	
	public synchronized void start(BaseActivity activity, PurchaseResultListener listener) {
		this.activity = activity;
		this.listener = listener;
		
		if (result != null) {
			notifyResult(result);
		} else if (request == null) {
			// start passes -1 as the fail event and this manager as listener, so the answer
			// arrives in onEvent or onByteEvent below.
			request = createPurchaseRequest(activity, -1, this);
			activity.showProgress(null, Util.getString(326), request);
		} else {
			// A request is still running, so no second one is sent; the new screen only shows
			// progress tied to it.
			activity.showProgress(null, Util.getString(326), request);
		}
	}
	
	private void notifyResult(Journey result) {
		listener.onResult(result);
	}

	@Override
	public synchronized void onByteEvent(Request r, int event, byte code, Object obj) {
		// Clearing the request lets the next start send a new one; result stays null, so a retry
		// goes back to the server.
		request = null;
		listener.onFailed();	
		activity.hideProgress();

		// The failure code and payload are also passed on to AppCore's global listener.
		AppCore.getInstance().notifyListener(code, obj);
	}

	@Override
	public synchronized void onEvent(Request r, int event, Object obj) {
		activity.hideProgress();		

		request = null;
		// Cached until reset, so later start calls answer at once without a request.
		result = (Journey) obj;
		notifyResult(result);
	}

	public synchronized void reset () {
		request = null;
		result = null;
	}

}

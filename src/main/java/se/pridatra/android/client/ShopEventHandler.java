/*
 * Routes callbacks from shop, setup and account requests to whichever activity was last registered
 * with setCurrentActivity, choosing the reaction by that activity's type: SetupActivity,
 * EnterCodeActivity, ShopPurchaseInProgressActivity or, in a few handlers, a generic BaseActivity.
 * Several events that no screen handles are passed to AppCore's notifyListener instead. For shop
 * purchases it sets the activity's state field (0 with showProcessing, 1 with showUnavailable, 2
 * with showResult), copies it into the intent extra "State", and starts "mobileShopPolling"
 * through the network handler. Amazon purchase responses become a verification request with this
 * handler as its listener.
 */
package se.pridatra.android.client;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.core.AppCore;
import se.pridatra.model.PoiEntry;
import se.pridatra.request.Favourites;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.request.ShortMessageListener;
import se.pridatra.request.UserListener;
import se.pridatra.request.UserManager;
import se.pridatra.support.Services;
import se.pridatra.util.PersistenceStore;
import se.pridatra.util.Util;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.EnterCodeActivity;
import se.pridatra.android.client.activity.SetupActivity;
import se.pridatra.android.client.activity.ShopPurchaseInProgressActivity;
import se.pridatra.android.client.util.ClientUtils;

/**
 * Callback implementation for shop, setup and activation events, forwarded to the current activity.
 */
public class ShopEventHandler implements MessageListener, UserListener {
	/**
	 * Screen that receives callbacks; while it is null, every handler that checks its type does
	 * nothing.
	 */
	private Activity currentActivity;
	/**
	 * Listener handed over by onPendingRequest; it is only stored here.
	 */
	private ShortMessageListener callback = null;
	/**
	 * Used for string resources in handlers that build text without asking the activity, such as
	 * the receipt title.
	 */
	private Context context;


    public ShopEventHandler(Context context) {
        this.context = context;
    }

    /**
     * Called by a screen to become the target of later callbacks.
     */
    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }
    /**
     * Clears only when the given activity is the current one, so an older screen finishing after a
     * newer one registered leaves the newer one in place.
     */
    public void clearActivity(Activity activity) {
        if (currentActivity != null) {
            if (currentActivity.equals(activity)) {
                this.currentActivity = null;
            }
        }
    }

    /**
     * An error occurred, the text contains a message about what happened.
     */
    @Override
    public void onFailure(byte type, Object req) {

        // Type 60 wipes persisted blocks 257, 1, 258, 8 and 3 and reloads favourites before the
        // failure is shown. A SetupActivity is restarting instead of showing the message.
        if (type == 60) {
            byte[] b = PersistenceStore.readBlock(257);
            if (b != null && b.length == 1) {
                byte v = b[0];
            }

            // Reset the stored blocks and reload favourites
            try {
                // Each block is overwritten with a single zero byte rather than removed.
                byte[] empty = {0};

                PersistenceStore.writeBlock(257, empty, true);
                PersistenceStore.writeBlock(1, empty, true);
                PersistenceStore.writeBlock(258, empty, true);
                PersistenceStore.writeBlock(8, empty, true);
                PersistenceStore.writeBlock(3, empty, true);
                Application.networkReady = false;
                
                Favourites.getInstance().reload();
            } catch (Throwable tr) {}
            if (currentActivity instanceof SetupActivity) {
                ((SetupActivity) currentActivity).resetToStart();
                return;
            }
        }
        // For type 60 this is reached only when the current screen is not a SetupActivity, and
        // then nothing is shown; req is expected to be the message text.
        if (currentActivity instanceof SetupActivity) {
            ((SetupActivity) currentActivity).onError((String) req);
        }

    }


    @Override
    public void onHeaderReceived(String s, String s1, boolean b, String s2, String s3) {
        // A setup screen gets s and s1, a code entry screen gets s2 and s3, and any other screen
        // is treated as a BaseActivity that hides progress and shows s1 in a dialog; b is not
        // used.
        if (currentActivity instanceof SetupActivity) {
            // The registration answer carries the terms (long string) and the product code.
            ((SetupActivity) currentActivity).onEulaReceived(s, s1);
        } else if (currentActivity instanceof EnterCodeActivity) {
            ((EnterCodeActivity) currentActivity).showDialog(s2, s3);
        } else {
        	BaseActivity bAct = (BaseActivity) currentActivity;
        	bAct.hideProgress();
        	bAct.showDialog(null, s1);
        }

    }

    @Override
    public void onReady() {
        if (currentActivity instanceof SetupActivity) {
            ((SetupActivity) currentActivity).startRegistering();
        }
    }


    /**
     * @param eula_text the text that the user shall approve
     */
    @Override
    public void onEulaReceived(String eula_text) {
        // Only a setup screen shows the terms; on other screens the text is dropped.
        if (currentActivity instanceof SetupActivity) {
            ((SetupActivity) currentActivity).showEula(eula_text);
        }
    }

    @Override
    public void onEulaFailed(byte error_code, Object error_message) {
        // error_code is not used; the message object is expected to be a String.
        if (currentActivity instanceof SetupActivity) {
            ((SetupActivity) currentActivity).onSetupFailed((String) error_message);
        }
    }

    @Override
    public void onActivationFailed(String url) {
        // The url is not passed on; the setup screen only learns that the SMS step failed.
        if (currentActivity instanceof SetupActivity) {
            ((SetupActivity) currentActivity).onSmsFailed();
        }
    }

    @Override
    public void onActivated() {
    	// Only the activation time is recorded; no screen is told.
    	Application.lastStartTime = System.currentTimeMillis();
    }

    @Override
    public void onByteEvent(Request r, int cmd, byte code, Object data)  {
        String error = null;
        // Only command 70 carries a server-supplied error string; for any other command error
        // stays null.
        switch (cmd) {
            case 70:
                error = (String) data;                
                break;
        }
        
        // Called even when error is null, in which case a purchase screen shows the generic
        // failed-to-get-services text.
        showServicesError(error);
        // The global listener is told only when no text was taken from the event, that is for
        // commands other than 70 or a null payload.
        if (error == null) {
        	AppCore.getInstance().notifyListener(code, data);
        }
        
    }

    @Override
    public void onEvent(Request r, int cmd, Object data) {
        String message;
        // The payload is cast to Object[] for every command, before the switch picks one.
        Object[] list = (Object[]) data;
        switch (cmd) {

            // Command 70 logs an Amazon purchase, refreshes favourites and, on a purchase screen,
            // moves to state 2 and shows list[0] under the receipt title.
            case 70:
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "Amazon Purchase");
                Tracker.logEventWithParams(currentActivity, "Purchase completed", params);
                
                message = (String) list[0];
                Favourites.getInstance().requestFavourites(true, false);
                if (currentActivity instanceof ShopPurchaseInProgressActivity) {
                    ShopPurchaseInProgressActivity currentActivityTmp = (ShopPurchaseInProgressActivity) currentActivity;
                    currentActivityTmp.state = 2;
                    currentActivityTmp.showResult(context.getString(R.string.GENERAL_RECEIPT), message);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onSubscriptionExtension(String message, String smsNumber, String smsMessage, boolean complete) {
        // smsNumber, smsMessage and complete are only logged; they do not change what is shown.
        Services.logger.log("deliverSubscriptionExtension message:" + message +
                " smsNumber:" + smsNumber + " smsMessage:" + smsMessage + " showPopup:" +
                complete + " currentActivity:" + currentActivity);
        Favourites.getInstance().requestFavourites(true, false);

        // The code entry screen gets the message; a purchase screen moves to state 2 and shows it
        // under a string-table title.
        if (currentActivity instanceof EnterCodeActivity) {
            ((EnterCodeActivity) currentActivity).onMessage(message);
        } else if (currentActivity instanceof ShopPurchaseInProgressActivity) {
            ((ShopPurchaseInProgressActivity) currentActivity).state = 2;
            ((ShopPurchaseInProgressActivity) currentActivity).title = Services.stringTable.getString(126);
            ((ShopPurchaseInProgressActivity) currentActivity).message = message;
            ((ShopPurchaseInProgressActivity) currentActivity).showResult(((ShopPurchaseInProgressActivity) currentActivity).title, ((ShopPurchaseInProgressActivity) currentActivity).message);
        }
    }

    @Override
    public boolean shouldRetry(UserManager userManager) {
        // Always answers false, whatever the manager asks about.
        return false;
    }

    @Override
    public int getPreferredTransport(UserManager userManager) {
        return 0;
    }

    @Override
    public void onPendingRequest(ShortMessageListener listener) {
        this.callback = listener;
    }

    @Override
    public void onRequestError(byte code, Object req) {
        // A setup screen gets the text and the method returns; a code entry screen gets the raw
        // req object; any other screen gets a fixed wrong-extension-code dialog and req is
        // ignored.
        if (currentActivity instanceof SetupActivity) {
            ((SetupActivity) currentActivity).onError((String) req);
            return;
        } else if (currentActivity instanceof EnterCodeActivity) {
            ((EnterCodeActivity) currentActivity).showWrongCodeError(req);
        } else {
        	BaseActivity bAct = (BaseActivity) currentActivity;
        	bAct.hideProgress();
        	bAct.showDialog(null, bAct.getString(R.string.INFO_SECURITY_WRONG_EXTENSION_CODE));
        }
    }

    @Override
    public void onSocketError(byte code, Object e) {
        // A refused account request (licence codes 61, 68) ends the setup with the refusal.
        if (currentActivity instanceof SetupActivity) {
            ((SetupActivity) currentActivity).onError(Util.describeCode(code, e));
        } else {
            // Outside setup the raw code and payload go to AppCore's global listener, without
            // Util.describeCode.
            AppCore.getInstance().notifyListener(code, e);
        }
    }

    @Override
    public void onConnectionFailed(byte code, Object data) {
        // Not used
    }

    @Override
    public void onDisconnect() {
        // Not used
    }


    @Override
    public void onInvalidKey(String text) {
        // Only a code entry screen reacts, handing the text to its onRegistered.
        if (currentActivity instanceof EnterCodeActivity) {
            ((EnterCodeActivity) currentActivity).onRegistered(text);
        }
    }

    @Override
    public void onLogoutRequested(String message) {
        // Not used
    }

    @Override
    public void onSmsSent(String title, String message) {
        // On a setup screen this counts as the product step succeeding; anywhere else it is
        // treated as completed purchase polling.
        if (currentActivity instanceof SetupActivity) {
            ((SetupActivity) currentActivity).onProductsSuccessful(title, message);
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", "Purchase polling OK");
            Tracker.logEventWithParams(currentActivity, "Purchase completed", params);

            // The account is checked again; on QNX with the device's hardware serial.
            if (Application.isQnx) {
                String device = android.os.Build.SERIAL;
                AppCore.getInstance().networkHandler.checkAccountForDevice(device);
            } else {
                AppCore.getInstance().networkHandler.checkAccount();
            }

            // The account check is started first, then a purchase screen moves to state 2 and
            // shows the given title and message.
            if (currentActivity instanceof ShopPurchaseInProgressActivity) {
                ShopPurchaseInProgressActivity currentActivityTmp = (ShopPurchaseInProgressActivity) currentActivity;
                currentActivityTmp.state = 2;
                currentActivityTmp.title = title;
                currentActivityTmp.message = message;
                currentActivityTmp.showResult(currentActivityTmp.title, currentActivityTmp.message);
            }
        }
    }

    @Override
    public void onAckReceived(final Object[] data, Integer requestType) {
        if (currentActivity instanceof ShopPurchaseInProgressActivity) {
            final ShopPurchaseInProgressActivity currentActivityTmp = (ShopPurchaseInProgressActivity) currentActivity;
            // requestType 0 continues the purchase: with network the screen enters state 0, opens
            // the URL in data[1] and polling starts; without network it enters state 1. Any other
            // value shows data[1] as plain text.
            int state = requestType.intValue();
            if (state == 0) {
                if (ClientUtils.isNetworkAvailable(currentActivityTmp)) {
                    currentActivityTmp.state = 0;
                    // Copied into the intent so code reading the "State" extra sees the same value
                    // as the field.
                    currentActivityTmp.getIntent().putExtra("State", currentActivityTmp.state);
                    currentActivityTmp.showProcessing();
                    currentActivityTmp.openUrl((String) data[1]);
                    AppCore.getInstance().networkHandler.startPolling("mobileShopPolling", (ShopPurchaseInProgressActivity) currentActivity);
                } else {
                    currentActivityTmp.state = 1;
                    currentActivityTmp.getIntent().putExtra("State", currentActivityTmp.state);
                    currentActivityTmp.showUnavailable();
                }
            } else {
                // The ack arrives on the request thread, so the views change on the UI thread.
                currentActivityTmp.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentActivityTmp.setTitle(R.string.GENERAL_INFO);
                        ProgressBar progress = (ProgressBar) currentActivityTmp.findViewById(R.id.purchase_progress_bar);
                        TextView titleView = (TextView) currentActivityTmp.findViewById(R.id.purchase_init_text);

                        // The progress bar is hidden and the text replaces the initial purchase
                        // text.
                        progress.setVisibility(ProgressBar.INVISIBLE);
                        currentActivityTmp.message = (String) data[1];
                        titleView.setText(currentActivityTmp.message);
                    }
                });
            }

        }

    }

    @Override
    public void onRedirect(final Object data, MessageListener listener) {
        PoiEntry payment = (PoiEntry) data;
        // The upgrade request is sent for every redirect, with payment.description and
        // payment.openingHours and the given listener; polling starts only when openingHours is
        // set and a purchase screen is current.
        Request.upgradeRequest(payment.description, listener, payment.openingHours);
        if (payment.openingHours != null) {
            if (currentActivity instanceof ShopPurchaseInProgressActivity) {
                ShopPurchaseInProgressActivity currentActivityTmp = (ShopPurchaseInProgressActivity) currentActivity;
                AppCore.getInstance().networkHandler.startPolling("mobileShopPolling", currentActivityTmp);
            }
        }
    }

    @Override
    public void onRejected(Object data) {
        if (currentActivity instanceof ShopPurchaseInProgressActivity) {
            ShopPurchaseInProgressActivity currentActivityTmp = (ShopPurchaseInProgressActivity) currentActivity;
            PoiEntry payment = (PoiEntry) data;

            // Same flow as an acknowledgement with requestType 0, but the URL comes from
            // payment.subCategory.
            if (ClientUtils.isNetworkAvailable(currentActivityTmp)) {
                currentActivityTmp.state = 0;
                currentActivityTmp.getIntent().putExtra("State", currentActivityTmp.state);
                currentActivityTmp.showProcessing();
                currentActivityTmp.openUrl(payment.subCategory);
                AppCore.getInstance().networkHandler.startPolling("mobileShopPolling", (ShopPurchaseInProgressActivity) currentActivity);
            } else {
                currentActivityTmp.state = 1;
                currentActivityTmp.getIntent().putExtra("State", currentActivityTmp.state);
                currentActivityTmp.showUnavailable();
            }
        }
    }

    @Override
    public void onAuthFailed(Object data) {
        if (currentActivity instanceof ShopPurchaseInProgressActivity) {
            ShopPurchaseInProgressActivity currentActivityTmp = (ShopPurchaseInProgressActivity) currentActivity;
            PoiEntry payment = (PoiEntry) data;

            // A non-null payment starts an Amazon in-app purchase for the SKU in
            // payment.description; a null payment leaves the screen unchanged.
            if (payment != null) {
                currentActivityTmp.state = 0;
                currentActivityTmp.getIntent().putExtra("State", currentActivityTmp.state);
                currentActivityTmp.showProcessing();

                try {
                    PurchasingManager.initiatePurchaseRequest(payment.description);

                    // Remote logging only before 1 October 2013
                    Calendar c = Calendar.getInstance();
                    c.clear();
                    c.set(2013, 9, 1);
                    final Date endDate = c.getTime();
                    Date currentDate = new Date();
                    if (currentDate.before(endDate)) {
                        ClientUtils.logRemotely(getClass().getName(),
                                "jdoe: amazonsku: " + payment.description + " introText: " + payment.name);
                    }

                } catch (Exception ex) {
                    // If starting the purchase throws, the screen gets short event 217 with the
                    // temporarily-unavailable text, called directly on this thread.
                    currentActivityTmp.onShortEvent((short) 217, (Object) context.getResources().getString(R.string.INFO_SERVICE_TEMPORARILY_UNAVAILABLE));
                }
            }
        }
    }

    @Override
    public void onQuotaExceeded(Object data) {
        // Only QNX builds react, with the same message as a rejected response; other builds ignore
        // it.
        if (Application.isQnx) {
            onResponseRejected(data);
        }
    }

    @Override
    public void onResponseRejected(Object data) {
        if (currentActivity instanceof ShopPurchaseInProgressActivity) {
            ShopPurchaseInProgressActivity currentActivityTmp = (ShopPurchaseInProgressActivity) currentActivity;

            // The text is a fixed English string, not a resource, so it is shown untranslated.
            currentActivityTmp.showError("Purchase method not supported, please contact support.");
        }
    }

    @Override
    public void onServerMessage(Object data) {
        if (currentActivity instanceof ShopPurchaseInProgressActivity) {
            ShopPurchaseInProgressActivity currentActivityTmp = (ShopPurchaseInProgressActivity) currentActivity;
            PoiEntry payment = (PoiEntry) data;

            // A payment moves the screen to state 0, updates the last-active time, reports the
            // payment and then starts polling; a null payment is only logged.
            if (payment != null) {
                currentActivityTmp.state = 0;
                currentActivityTmp.getIntent().putExtra("State", currentActivityTmp.state);
                currentActivityTmp.showProcessing();
                Application.lastActiveTime = System.currentTimeMillis();
                currentActivityTmp.reportPayment(payment);

                AppCore.getInstance().networkHandler.startPolling("mobileShopPolling", (ShopPurchaseInProgressActivity) currentActivity);
            } else {
                Log.e("AndroidUserManager", "PaymentMethod was null in purchaseProduct_TYPE_SMS");
            }
        }
    }

    /**
     * Shows the given error, or the failed-to-get-services text when it is null, as an info result
     * on a purchase screen; any other screen ignores it.
     */
    public void showServicesError(String error) {
        if (currentActivity instanceof ShopPurchaseInProgressActivity) {
            ShopPurchaseInProgressActivity currentActivityTmp = (ShopPurchaseInProgressActivity) currentActivity;
            if (error == null) {
                error = context.getString(R.string.FAILED_TO_GET_SERVICES);
            }
            currentActivityTmp.showResult(context.getString(R.string.GENERAL_INFO), error);
        }
    }

    public void handlePurchaseResponse(PurchaseResponse data) {
        // Passes the user id, request id, receipt SKU and purchase token for verification with
        // this handler as listener; the response must carry a receipt.
        Request.amazonVerification(this, data.getUserId(), data.getRequestId(),
                                   data.getReceipt().getSku(), data.getReceipt().getPurchaseToken());
    }

    @Override
    public void onDataFailed(final byte cmd, final Object data)   {
        // A purchase screen gets event 217 with the raw data, posted through runOnUiThread; any
        // other screen hands cmd and data to AppCore's global listener.
        if (currentActivity instanceof ShopPurchaseInProgressActivity) {
            final ShopPurchaseInProgressActivity activity = (ShopPurchaseInProgressActivity) currentActivity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.onShortEvent((short) 217, (Object) data);
                }
            });
        } else {
            AppCore.getInstance().notifyListener(cmd, data);
        }
    }

}

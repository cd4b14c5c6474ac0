/*
 * Routes request callbacks to whichever single Activity is currently registered, choosing the
 * callback by the Activity's type. A SetupActivity gets fixed setup event codes. A BaseActivity is
 * told when a request fails. Byte events with tag -1 are posted as messages to
 * BaseActivity.eventHandler, and all other byte events go to the AppCore listener.
 */
package se.pridatra.android.client;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Message;

import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.SetupActivity;
import se.pridatra.core.AppCore;
import se.pridatra.request.Request;
import se.pridatra.request.RequestHandler;

/**
 * Forwards request callbacks to the currently registered Activity.
 */
public class ActivityDelegate implements RequestHandler {
	
	/**
	 * The only registered target; it is null after a matching release, and then request callbacks
	 * that need an Activity do nothing.
	 */
	private Activity activity;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Clears the target only if the caller is the one registered, so a late release from an old
	 * screen does not remove a newer one.
	 */
	public void releaseActivity(Activity activity) {
		if (this.activity != null && this.activity.equals(activity)) {
			this.activity = null;
		}
	}

	@Override
	public int getTimeout() {
		// Scaled by screen density, e.g. density 2.0 gives 64; getRetryLimit uses the same
		// formula.
		return (int) (Resources.getSystem()
				.getDisplayMetrics().density * 32);

	}

	@Override
	public int getRetryLimit() {
		return (int) (Resources.getSystem()
				.getDisplayMetrics().density * 32);
	}

	@Override
	public void handleRequest(Request request) {
		// SetupActivity is checked first, so a setup screen never gets the generic failure
		// callback.
		if (activity != null && activity instanceof SetupActivity) {
			((SetupActivity) activity).onSetupEvent((short) 134);
		} else if (activity != null && activity instanceof BaseActivity) {
			((BaseActivity) activity).onRequestFailed();
		}
	}

	@Override
	public void handleByte(byte tag, Object data) {
		// A SetupActivity takes every byte event whatever the tag; otherwise tag -1 goes to the UI
		// handler when it exists, else to AppCore.
		if (activity != null && activity instanceof SetupActivity) {
			((SetupActivity) activity).onSetupEvent((short) 135);
		} else if (BaseActivity.eventHandler != null && tag == -1) {
			// create the message
			Message msg = new Message();
			msg.what = 8;
			msg.obj = data;
			msg.arg2 = tag;
			// send the message
			BaseActivity.eventHandler.sendMessage(msg);
		} else {
			// Also reached for tag -1 when BaseActivity.eventHandler is null.
			AppCore.getInstance().notifyListener(tag, data);
		}
	}

	@Override
	public void handleResult(Request r, boolean flagForSetupCanceledShort,
			boolean flagForTermsNotOK) {
	}
}

/*
 * Every method is an empty static hook, so session, event, message and error calls made through it
 * do nothing.
 */
package se.pridatra.android.client;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class Tracker {
    public static void startSession(Activity activity) {
    }

    public static void logEvent(Context context, String name) {
    }

    public static void logEventWithParams(Context context, String name, Map<String, String> params) {
    }

    public static void logMessage(String message) {
    }

    public static void endSession(Activity activity) {
    }

	public static void logError(Context context, String message) {
	}

	public static void logErrorWithParams(Context context, String message, Map<String, String> params) {
	}
}

/*
 * Passes state between activities through Intent extras. A list of ResultReceiver objects, newest
 * first, lives in one parcelable extra: createIntent and finishWithResults carry a copy forward or
 * back, addReceiver pushes, peek and pop read the head, and the find methods search the whole
 * list. It also stores an integer activity context, and writes RouteProvider values as byte-array
 * extras through DataWriter, which are read back through BundleUtils.
 */
package se.pridatra.android.client.util;

import android.app.Activity;
import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataWriter;

public class ActivityIntents {

	public static Intent createIntent(Activity activity, Class<?> cls) {
		Intent intent = new Intent(activity, cls);
		ActivityIntents.copyReceivers(activity.getIntent(), intent);
		return intent;
	}

	public static void startActivity(Activity activity, Intent intent) {
		// Every launch made here uses request code 0.
		activity.startActivityForResult(intent, 0);
	}

	public static void startActivityForRequest(Activity activity, Intent intent, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
	}

	private static void copyReceivers(Intent src, Intent dst) {
		ArrayList<ResultReceiver> l = getReceivers(src);

		if (l != null) {
			// Shallow copy: the receivers are shared, but each intent gets its own list, so a
			// later push onto one list is not seen in the other.
			setReceivers(dst, (ArrayList<ResultReceiver>) l.clone());
		}
	}

	private static ArrayList<ResultReceiver> getReceivers(Intent i) {
		if (i == null) {
			return null;
		}

		return i.getParcelableArrayListExtra("com.pridatra.extra.RESULT_RECEIVER");
	}

	private static void setReceivers(Intent i, ArrayList<ResultReceiver> l) {
		i.putParcelableArrayListExtra("com.pridatra.extra.RESULT_RECEIVER", l);
	}

	public static void addReceiver(Intent i, ResultReceiver rr) {
		ArrayList<ResultReceiver> l = getReceivers(i);

		if (l == null) {
			l = new ArrayList<ResultReceiver>();
		}

		// Index 0 is the head, so the list works as a stack; writing it back also covers the case
		// where no list existed before.
		l.add(0, rr);
		setReceivers(i, l);
	}

	public static ResultReceiver peekReceiver(Intent i) {
		ArrayList<ResultReceiver> l = getReceivers(i);

		return l == null || l.size() == 0 ? null : (ResultReceiver) l.get(0);
	}

	public static ResultReceiver popReceiver(Intent i) {
		ArrayList<ResultReceiver> l = getReceivers(i);

		return l == null || l.size() == 0 ? null : (ResultReceiver) l.remove(0);
	}

	public static boolean notifyReceiver(Intent i, Activity serv) {
		ResultReceiver rr = peekReceiver(i);

		// Only the head receiver is checked; when there is no receiver the result is false.
		return rr != null ? rr.matches(serv) : false;
	}

	public static boolean hasReceiver(Intent i) {
		return peekReceiver(i) != null;
	}

	public static ResultReceiver getReceiver(Activity a, Class<?> type) {
		return findReceiver(a.getIntent(), a.getClass(), type);
	}

	/**
	 * Scans from the head and returns the first receiver that matches type and, when c1 is
	 * non-null, also matches class c1; getReceiver passes the activity's own class as c1.
	 */
	public static ResultReceiver findReceiver(Intent i, Class<?> c1, Class<?> type) {
		ArrayList<ResultReceiver> l = getReceivers(i);

		if (l == null) {
			return null;
		} else {
			for (ResultReceiver rr : l) {
				if (rr.matchesAny(type)) {
					if (c1 == null || rr.matchesClass(c1)) {
						return rr;
					}
				}
			}
		}

		return null;
	}

	public static ResultReceiver[] findReceivers(Intent i, Class<?> type) {
		ArrayList<ResultReceiver> l = getReceivers(i);

		if (l == null) {
			// A missing list gives an empty array, never null.
			return new ResultReceiver[0];
		} else {
			ArrayList<ResultReceiver> matches = new ArrayList<ResultReceiver>();

			for (ResultReceiver rr : l) {
				if (rr.matchesAny(type)) {
					matches.add(rr);
				}
			}

			ResultReceiver[] results = new ResultReceiver[matches.size()];
			matches.toArray(results);
			return results;
		}
	}

	/**
	 * Replies with RESULT_OK and a fresh intent that holds a copy of this activity's receiver
	 * list.
	 */
	public static void finishWithResults(Activity serv) {
		Intent intent = new Intent();
		copyReceivers(serv.getIntent(), intent);
		finishWithResult(serv, intent);
	}

	public static void finishWithResult(Activity serv, Intent intent) {
		serv.setResult(Activity.RESULT_OK, intent);
		serv.finish();
	}

	public static void setActivityContext(Intent i, int context) {
		i.putExtra("com.pridatra.extra.ACTIVITY_CONTEXT", context);
	}

	public static int getActivityContext(Activity serv) {
		// A missing extra reads as 0.
		return serv.getIntent().getIntExtra("com.pridatra.extra.ACTIVITY_CONTEXT", 0);
	}

	public static boolean isActivityContext(Activity serv, int context) {
		return (serv.getIntent().getIntExtra("com.pridatra.extra.ACTIVITY_CONTEXT", 0) == context);
	}

	public static boolean isActivityContextIn(Activity serv, int ... contexts) {
		int activityContext = serv.getIntent().getIntExtra("com.pridatra.extra.ACTIVITY_CONTEXT", 0);
		for (int i = 0; i < contexts.length; i++) {
			if (activityContext == contexts[i]) {
				return true;
			}
		}
		return false;
	}

	public static void putBinary(Intent i, String key, RouteProvider value) throws IOException {
		DataWriter writer = new DataWriter();
		// A null value still stores the key, with the bytes of a writer that nothing was visited
		// into.
		if (value != null) {
			value.visit(writer);
		}
		i.putExtra(key, writer.toByteArray());
	}

	public static <T> T getBinary(Intent i, String key, Class<T> cls) throws IOException {
		if (i.getExtras() == null) {
			return null;
		}
		return BundleUtils.getStreamable(i.getExtras(), key, cls);
	}

	public static void putBinaryArray(Intent i, String key, RouteProvider[] value) throws IOException {
		if (value != null && value.length > 0) {
			// Each element goes under the key plus its index, so key route with three values
			// writes route0, route1 and route2; a null or empty array writes nothing.
			for (int j = 0; j < value.length; j++) {
				putBinary(i, key + j, value[j]);
			}
		}
	}

	public static <T> T[] getBinaryArray(Intent i, String key, Class<T> cls) throws IOException {
		if (i.getExtras() == null) {
			return null;
		}
		return BundleUtils.getStreamableArray(i.getExtras(), key, cls);
	}
}

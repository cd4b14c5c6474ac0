/*
 * Test helpers shared by the activity tests: they collect the texts a screen shows and place the
 * core's last known position. Both work on live objects; the second uses reflection on a private
 * field.
 */
package se.pridatra.android.client.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import se.pridatra.core.AppCore;
import se.pridatra.model.Waypoint;

/** Test support: the texts a screen shows, and the position the core starts from. */
public final class ScreenTexts {

	private ScreenTexts() {
	}

	/**
	 * Returns the title followed by every visible non-empty text of the window, in depth-first
	 * order, as a list string such as "[Title, Office, Wien Mitte]". Callers test it with
	 * contains.
	 */
	static String of(Activity activity) {
		List<String> texts = new ArrayList<String>();
		texts.add(String.valueOf(activity.getTitle()));
		collect(activity.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	public static void collect(View view, List<String> texts) {
		// An invisible view hides its whole subtree, so no text inside a hidden group is ever
		// added.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Puts the last known position where a test needs it. */
	static void positionAt(float latitude, float longitude) throws Exception {
		// The field is looked up on the map controller's runtime class and must be declared there,
		// because getDeclaredField does not search superclasses.
		Field last = AppCore.getInstance().mapController.getClass().getDeclaredField("lastPosition");
		last.setAccessible(true);
		// The field is written directly, so no position update is sent to anything that listens
		// for one.
		last.set(AppCore.getInstance().mapController, new Waypoint(latitude, longitude, 0));
	}
}

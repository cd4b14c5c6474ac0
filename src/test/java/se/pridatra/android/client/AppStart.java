/*
 * Walks through the app's launch one screen at a time. start builds each activity, settle waits
 * for it to start the next one, and show records what the screen displays before the next activity
 * is built from the started intent. The walk ends at the first screen that starts nothing within
 * about five seconds, or after ten screens.
 */
package se.pridatra.android.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import se.pridatra.android.client.activity.MainActivity;
import se.pridatra.android.client.activity.ScreenTexts;
import se.pridatra.standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start, with Robolectric as host: runs the stand-in server on the configured port,
 * launches the launcher activity, follows each screen that gets started, prints its texts and saves
 * a PNG of it under target/start/. Run with: mvn -B -ntp verify -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandInServer.main(new String[0]);
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int screen = 1; screen <= 10; screen++) {
			// settle runs before show so the screen's posted work is done before it is captured;
			// the last screen is shown as well.
			Intent next = settle(activity);
			show(screen, activity);
			if (next == null) {
				break;
			}
			// The next class comes from the intent's component, and the intent itself is passed on
			// so its extras reach the new screen.
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	/** Lets the main looper and the app's threads run until the screen starts another or goes quiet. */
	static Intent settle(Activity activity) throws InterruptedException {
		// Up to 100 rounds of 50 ms, returning as soon as an activity has been started.
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		return null;
	}

	public static void show(int screen, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		ScreenTexts.collect(root, texts);
		System.out.println("== Screen " + screen + ": " + activity.getClass().getSimpleName() + " " + texts);
		int w = 480, h = 800;
		// The decor view is measured and laid out at exactly 480 by 800 before drawing, so the PNG
		// always has that size.
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/start");
		dir.mkdirs();
		// Files are named by screen number and class, so a new run overwrites the last run's
		// files.
		FileOutputStream out = new FileOutputStream(new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}

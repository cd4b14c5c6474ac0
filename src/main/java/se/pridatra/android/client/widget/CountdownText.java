/*
 * A main-thread Handler reposts the tick Runnable once a second while running is true. Each tick
 * counts remaining down by one and redraws. When remaining reaches zero the countdown stops and
 * calls the listener once. configure sets the length and colours, and startCountdown must be
 * called to begin.
 */
package se.pridatra.android.client.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Counts down whole seconds and tells its listener when it reaches zero. The number is shown in
 * a filled circle; the last three seconds swap to the warning colours.
 */
public class CountdownText extends TextView {

	public interface CountdownListener {
		void onCountdownFinished();
	}

	/**
	 * Posts to the main looper, so ticks change the view on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CountdownListener listener;
	/**
	 * The configured length; remaining is the value shown, reset from it on every start.
	 */
	private int seconds = 10;
	private int remaining = 10;
	private int textColor = 0xFFF9F9F9;
	private int backgroundColor = 0xFF808080;
	private int warningBackgroundColor = 0xFF808080;
	private int warningTextColor = 0xFFF9F9F9;
	/**
	 * Cleared by stopCountdown and on finish, so a tick still in the queue does nothing.
	 */
	private boolean running = false;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			// The first tick comes one second after start; with 5 seconds the view shows 5, then
			// 4, 3 (warning), 2, 1, 0, and the listener fires at the fifth tick.
			remaining--;
			show();
			// <= 0 also ends a countdown configured with 0 or fewer seconds on its first tick,
			// showing 0.
			if (remaining <= 0) {
				running = false;
				if (listener != null) {
					listener.onCountdownFinished();
				}
			} else {
				handler.postDelayed(this, 1000);
			}
		}
	};

	public CountdownText(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
	}

	public CountdownText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	public void setListener(CountdownListener listener) {
		this.listener = listener;
	}

	/**
	 * @param seconds the length of the countdown
	 * @param textColor colour of the number
	 * @param backgroundColor colour of the circle
	 * @param warningBackgroundColor colour of the circle in the last three seconds
	 * @param warningTextColor colour of the number in the last three seconds
	 */
	public void configure(int seconds, int textColor, int backgroundColor, int warningBackgroundColor, int warningTextColor) {
		this.seconds = seconds;
		this.remaining = seconds;
		this.textColor = textColor;
		this.backgroundColor = backgroundColor;
		this.warningBackgroundColor = warningBackgroundColor;
		this.warningTextColor = warningTextColor;
		// Shows the new length at once; configure does not start counting.
		show();
	}

	public void startCountdown() {
		// Removing any queued tick first keeps a restart from running two tick chains.
		handler.removeCallbacks(tick);
		remaining = seconds;
		running = true;
		show();
		handler.postDelayed(tick, 1000);
	}

	public void stopCountdown() {
		running = false;
		handler.removeCallbacks(tick);
	}

	private void show() {
		// The warning colours also apply before starting when the length is 3 or less.
		boolean warning = remaining <= 3;
		// Clamped so a negative remaining shows 0.
		setText(Integer.toString(Math.max(remaining, 0)));
		setTextColor(warning ? warningTextColor : textColor);
		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(warning ? warningBackgroundColor : backgroundColor);
		// A new oval is built on each redraw, so colour changes take effect at once.
		setBackgroundDrawable(circle);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops posting once the view leaves the window, so the listener is not called afterwards.
		stopCountdown();
		super.onDetachedFromWindow();
	}
}

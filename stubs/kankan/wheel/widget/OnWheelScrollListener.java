/*
 * Stand-in for the third-party "android-wheel" widget (package kankan.wheel.widget, used in an
 * obfuscated build): OnWheelScrollListener. Written from its callers in this app; not the
 * library's code.
 */
package kankan.wheel.widget;

/**
 * Told when the user starts and stops scrolling a wheel.
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}

/*
 * Stand-in for the third-party "android-wheel" widget (package kankan.wheel.widget, used in an
 * obfuscated build): NumericWheelAdapter. Written from its callers in this app; not the library's
 * code.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Wheel adapter over the integers from min to max.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

	private final int min;
	private final int max;

	/**
	 * The library can also format items with a format string, but this stub cannot.
	 */
	public NumericWheelAdapter(Context context, int min, int max) {
		super(context);
		this.min = min;
		this.max = max;
	}

	@Override
	public int getItemsCount() {
		return max - min + 1;
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index >= 0 && index < getItemsCount()) {
			return Integer.toString(min + index);
		}
		return null;
	}
}

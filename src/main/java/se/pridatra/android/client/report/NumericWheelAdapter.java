/*
 * Wheel adapter whose items are multiples of a fixed step, counting from zero up to a maximum.
 */
package se.pridatra.android.client.report;

import android.content.Context;
import org.microemu.android.se.pridatra.lp.A1Navi.R;

public class NumericWheelAdapter extends kankan.wheel.widget.adapters.NumericWheelAdapter
{

	private int step;

	public NumericWheelAdapter(final Context context, final int maxValue, final int step, final int currentValue)
	{
		// Items are indexes 0 to maxValue / step, so step must be nonzero; maxValue 125 with step
		// 10 gives indexes 0 to 12.
		super(context, 0, maxValue / step);
		this.step = step;
		setItemResource(currentValue);
		setItemTextResource(R.id.text);

	}

	@Override
	public CharSequence getItemText(final int index)
	{
		if (index >= 0 && index < getItemsCount())
		{
			// The index is scaled back to a value: index 3 with step 10 shows "3" × 10 = "30".
			return Integer.toString(index * step);
		}
		return null;
	}

}

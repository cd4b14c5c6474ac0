/*
 * Stand-in for the third-party "android-wheel" widget (package kankan.wheel.widget, used in an
 * obfuscated build): AbstractWheelTextAdapter. Written from its callers in this app; not the
 * library's code.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the text adapters of a WheelView: each item is a text, shown in the item layout (if one
 * is set, in its TextView of the given id) or in a plain TextView.
 */
public abstract class AbstractWheelTextAdapter {

	protected final Context context;
	/**
	 * 0 gives a plain TextView here; in the library 0 means no view at all, and its one-argument
	 * constructor defaults to its own TextView resource instead.
	 */
	private int itemResource = 0;
	private int itemTextResource = 0;
	private int textColor = 0xFF101010;
	private int textSize = 24;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	/** The layout of an item. */
	public void setItemResource(int itemResource) {
		this.itemResource = itemResource;
	}

	/** The id of the TextView in the item layout. */
	public void setItemTextResource(int itemTextResource) {
		this.itemTextResource = itemTextResource;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	/** The text size, in sp. */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public abstract int getItemsCount();

	public abstract CharSequence getItemText(int index);

	/** The view of an item, reusing convertView when given. */
	public View getItem(int index, View convertView, ViewGroup parent) {
		// The library returns null for an index out of range, but this stub builds the view for
		// any index.
		View view = convertView;
		if (view == null) {
			if (itemResource != 0) {
				view = LayoutInflater.from(context).inflate(itemResource, parent, false);
			} else {
				TextView text = new TextView(context);
				text.setTextColor(textColor);
				text.setTextSize(textSize);
				text.setGravity(android.view.Gravity.CENTER);
				view = text;
			}
		}
		TextView text = null;
		if (itemTextResource != 0) {
			text = (TextView) view.findViewById(itemTextResource);
		} else if (view instanceof TextView) {
			text = (TextView) view;
		}
		if (text != null) {
			if (itemResource == 0 || itemTextResource == 0) {
				text.setTextColor(textColor);
				text.setTextSize(textSize);
			}
			text.setText(getItemText(index));
		}
		return view;
	}
}

/*
 * Arranges its buttons horizontally, and RadioGroup keeps only one checked at a time.
 */
package se.pridatra.android.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * The tab bar at the bottom of a screen: a horizontal group of BottomBarButtons of which one is
 * checked.
 */
public class BottomBar extends RadioGroup {

	public BottomBar(Context context) {
		super(context);
		// Only the code constructor forces horizontal; the XML constructor takes the orientation
		// from its attributes.
		setOrientation(HORIZONTAL);
	}

	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

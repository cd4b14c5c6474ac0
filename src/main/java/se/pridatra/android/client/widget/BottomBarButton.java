/*
 * A single init, shared by both constructors, restyles the radio button as a tab.
 */
package se.pridatra.android.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

/**
 * A tab of the BottomBar: a radio button without the radio circle, its text centred, its
 * background telling checked and pressed apart.
 */
public class BottomBarButton extends RadioButton {

	public BottomBarButton(Context context) {
		super(context);
		init();
	}

	public BottomBarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// A null button drawable removes the radio circle.
		setButtonDrawable(null);
		setGravity(Gravity.CENTER);
		// The checked and pressed looks come from this drawable resource.
		setBackgroundResource(org.microemu.android.se.pridatra.lp.A1Navi.R.drawable.composite_list_menu_item_background);
	}
}

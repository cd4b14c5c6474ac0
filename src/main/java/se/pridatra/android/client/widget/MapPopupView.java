/*
 * Built in code as a vertical panel with the title, the text and a horizontal action row.
 * setContent fills the texts, and clearActions with addAction rebuilds the row. Each action is a
 * Button, and all of them share the row's width equally.
 */
package se.pridatra.android.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The popup of the map: the title and text of the selected object and a row of action buttons.
 * Its layout holds the list icon (listIcon); the texts and the button row are added below it.
 */
public class MapPopupView extends LinearLayout {

	private TextView titleView;
	private TextView textView;
	private LinearLayout actions;

	public MapPopupView(Context context) {
		super(context);
		init();
	}

	public MapPopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		setBackgroundResource(org.microemu.android.se.pridatra.lp.A1Navi.R.drawable.part2_panel_bg);
		// 8 dp padding in pixels, e.g. 16 px at density 2.
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		titleView = new TextView(getContext());
		titleView.setTextColor(0xFF202020);
		// Fake bold draws a bolder title without needing a bold typeface.
		titleView.getPaint().setFakeBoldText(true);
		textView = new TextView(getContext());
		textView.setTextColor(0xFF404040);
		actions = new LinearLayout(getContext());
		actions.setOrientation(HORIZONTAL);
		// Buttons are centred in the row.
		actions.setGravity(Gravity.CENTER_HORIZONTAL);
		// Views are added in this order, which fixes their order from top to bottom.
		addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(actions, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Sets the texts; a null text is hidden.
	 */
	public void setContent(String title, String text) {
		titleView.setText(title);
		// Only null hides a view; an empty string still takes up its line.
		titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
		textView.setText(text);
		textView.setVisibility(text != null ? View.VISIBLE : View.GONE);
	}

	/**
	 * addAction only appends, so calling this first is what keeps old buttons from piling up.
	 */
	public void clearActions() {
		actions.removeAllViews();
	}

	public void addAction(String label, View.OnClickListener listener) {
		Button button = new Button(getContext());
		button.setText(label);
		button.setOnClickListener(listener);
		// A width of 0 with weight 1 gives every button the same share of the row.
		actions.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
	}
}

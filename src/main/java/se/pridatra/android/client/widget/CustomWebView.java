/*
 * Lets WebView measure itself, then cuts the measured height down to the cap when it is taller.
 */
package se.pridatra.android.client.widget;

import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView whose measured height is capped at a maximum (in dp); 0 means no cap.
 */
public class CustomWebView extends WebView {

	private int maxHeight = 0;

	public CustomWebView(Context context) {
		super(context);
	}

	public void setMaxHeight(int maxHeightDp) {
		this.maxHeight = maxHeightDp;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Converts dp to pixels: 200 dp at density 2 gives 400 px; a maxHeight of 0 gives 0, which
		// skips the cap.
		int cap = (int) (maxHeight * getResources().getDisplayMetrics().density);
		if (cap > 0 && getMeasuredHeight() > cap) {
			// The width WebView measured is kept; only the height is capped.
			setMeasuredDimension(getMeasuredWidth(), cap);
		}
	}
}

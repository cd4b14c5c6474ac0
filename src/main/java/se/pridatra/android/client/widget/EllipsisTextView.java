/*
 * After every layout, scans each line of the Layout for an ellipsis. It calls the listener only
 * when the result differs from the last one reported.
 */
package se.pridatra.android.client.widget;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that tells its listener whether its text is cut with an ellipsis after each layout.
 */
public class EllipsisTextView extends TextView {

	public interface OnEllipsisListener {
		void onEllipsisChanged(boolean ellipsised);
	}

	private OnEllipsisListener listener;
	/**
	 * null means nothing has been reported yet, so the next layout always reports.
	 */
	private Boolean lastEllipsised = null;

	public EllipsisTextView(Context context) {
		super(context);
	}

	public EllipsisTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnEllipsisListener(OnEllipsisListener listener) {
		this.listener = listener;
		// Reset so a new listener gets the current state on the next layout.
		lastEllipsised = null;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		boolean ellipsised = false;
		Layout layout = getLayout();
		if (layout != null) {
			for (int i = 0; i < layout.getLineCount(); i++) {
				// One ellipsised line is enough; the loop stops there.
				if (layout.getEllipsisCount(i) > 0) {
					ellipsised = true;
					break;
				}
			}
		}
		// Reporting only changes avoids a callback on every layout pass.
		if (listener != null && (lastEllipsised == null || lastEllipsised.booleanValue() != ellipsised)) {
			lastEllipsised = Boolean.valueOf(ellipsised);
			listener.onEllipsisChanged(ellipsised);
		}
	}
}

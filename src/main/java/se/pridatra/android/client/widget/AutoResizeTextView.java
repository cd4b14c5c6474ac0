/*
 * Fits the text by measuring it with a copy of the view's paint. It starts from maxTextSize and
 * steps down one pixel at a time until the text fits or the minimum is reached. The fit runs again
 * whenever the width or the text changes.
 */
package se.pridatra.android.client.widget;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A single-line TextView that shrinks its text size until the text fits its width, never below
 * a minimum; it grows back to the size it was given when the text is shorter.
 */
public class AutoResizeTextView extends TextView {

	private static final float MIN_TEXT_SIZE_SP = 10f;
	/**
	 * The text size in pixels at construction, taken as the upper bound; later size changes made
	 * through fit do not move it.
	 */
	private float maxTextSize;

	public AutoResizeTextView(Context context) {
		super(context);
		maxTextSize = getTextSize();
		setSingleLine(true);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
		setSingleLine(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit(w);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		// Before layout getWidth() is 0, so fit returns at once and the first fit happens in
		// onSizeChanged.
		fit(getWidth());
	}

	private void fit(int width) {
		int available = width - getPaddingLeft() - getPaddingRight();
		if (available <= 0 || maxTextSize <= 0) {
			return;
		}
		// 10 sp in pixels; at density 3 with default font scale this is 30 px.
		float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
		// Measuring uses a copy, so changing its size does not touch the view's own paint.
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		String text = getText().toString();
		paint.setTextSize(size);
		// For example, with a 40 px start and a 30 px minimum, text that first fits at 34 px stops
		// there; text that never fits stops at 30.
		while (size > minSize && paint.measureText(text) > available) {
			size -= 1f;
			paint.setTextSize(size);
		}
		// Skips setTextSize when nothing changed, since that call would request a new layout.
		if (size != getTextSize()) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}

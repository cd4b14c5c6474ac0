/*
 * Draws a scale marker over the ImageView's content: a vertical line indicatorLength from the
 * right edge, a horizontal tick from it to the right edge at half height, and a vertical line
 * flush with the right edge. Sizes come from the layout params, so the view needs an explicit
 * pixel width and height; MATCH_PARENT and WRAP_CONTENT are negative constants and would put the
 * lines in the wrong place.
 */
package se.pridatra.android.client.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

public class MapRulerView extends ImageView {

	private Paint rulerPaint;
	private int indicatorLength;
	private float strokeWidth;

	public MapRulerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context);
	}

	public MapRulerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint(context);
	}

	private void initPaint(Context context) {
		// The stroke is 1.5 dp, for example 3 px at density 2.0.
		this.strokeWidth = context.getResources().getDisplayMetrics().density * 1.5f;
		rulerPaint = new Paint();
		rulerPaint.setColor(Color.BLACK);
		rulerPaint.setStrokeWidth(strokeWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		int width = layoutParams.width;
		int height = layoutParams.height;

		canvas.drawLine(width - indicatorLength, 0, width - indicatorLength, height, rulerPaint);
		canvas.drawLine(width - indicatorLength, height / 2, width, height / 2, rulerPaint);
		// Offset by half the stroke width so the whole right-hand line stays inside the view.
		canvas.drawLine(width - strokeWidth / 2, 0, width - strokeWidth / 2, height, rulerPaint);
	}
	
	/**
	 * The new length is used on the next onDraw; this method does not invalidate the view.
	 */
	public void setIndicatorLength(int indicatorLength) {
		this.indicatorLength = indicatorLength;
	}

	@Override
  public boolean isInEditMode() {
		return true;
	}
}

/*
 * Animates a view's layout height by rewriting its layout params each frame and requesting a new
 * layout. The end height is read when the animation is built, so the view must have been measured
 * by then.
 */
package se.pridatra.android.client.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a view's layout height from a start height to the height it was last measured at.
 */
public class HeightAnimation extends Animation {

	private final View view;
	private final int startHeight;
	private final int targetHeight;

	public HeightAnimation(View view, int startHeight) {
		this.view = view;
		this.startHeight = startHeight;
		this.targetHeight = view.getMeasuredHeight();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			// Example: start 0, target 200, time 0.5 gives 100 px. The last frame sets
			// WRAP_CONTENT, so later content changes still resize the view.
			params.height = interpolatedTime >= 1f ? ViewGroup.LayoutParams.WRAP_CONTENT
					: (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
			view.requestLayout();
		}
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}

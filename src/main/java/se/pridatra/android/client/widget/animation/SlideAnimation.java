/*
 * Only the vertical offset changes; X stays at 0.
 */
package se.pridatra.android.client.widget.animation;

import android.view.View;
import android.view.animation.TranslateAnimation;

/**
 * Slides a view vertically from one offset to another (in pixels, relative to its place); the
 * view keeps the end offset when the animation ends.
 */
public class SlideAnimation extends TranslateAnimation {

	public SlideAnimation(View view, int fromY, int toY) {
		super(0, 0, fromY, toY);
		// Fill-after keeps the view drawn at the end offset; the view's real position and touch
		// area stay where they were.
		setFillAfter(true);
	}
}

/*
 * Turns touch gestures into horizontal moves of a DiagramView; the vertical part of every gesture
 * is ignored. Drags and pinches read the view's visible range (getVisibleX, getVisibleW) and its
 * pixel width, then ask the view to scroll or zoom. Flings only hand a velocity to the view, and a
 * new touch resets it to zero.
 */
package se.pridatra.android.client.payd;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Pans a diagram with a drag or a fling and zooms it with a pinch around the pinch centre.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener implements
		ScaleGestureDetector.OnScaleGestureListener {

	private final DiagramView view;

	public GestureListener(DiagramView view) {
		this.view = view;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// A touch stops a running fling.
		view.setFling(0.0f);
		// Returning true claims the gesture, so the detector goes on to deliver scroll and fling
		// events.
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// distanceX is in pixels and is scaled to diagram units by visibleW / visiblePixelW; for
		// example, 100 units over 1000 px turns a 50 px drag into 5 units.
		return view.scrollTo(view.getVisibleX() + distanceX * view.getVisibleW() / view.getVisiblePixelW());
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		view.setFling(velocityX);
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float focusX = detector.getFocusX();
		float anchor = view.fromPixelX(focusX);
		float width = view.getVisibleW() / detector.getScaleFactor();
		// Keeps the point under the fingers fixed: with scale 2, width 100 becomes 50, and a focus
		// 400 px right of the left edge over 1000 px gives left = anchor - 400 * 50 / 1000 =
		// anchor - 20.
		float left = anchor - (focusX - view.toPixelX(view.getVisibleX())) * width / view.getVisiblePixelW();
		view.zoomTo(left, width);
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Accepting the start is what lets onScale receive the rest of the pinch.
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}
}

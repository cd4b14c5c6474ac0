/*
 * Keeps the handle's left edge in handleX and places both children from it in onLayout. A
 * ValueAnimator moves handleX and requests a layout on every frame, and at most one animator runs
 * at a time. opened changes only when an open or close animation finishes without being cancelled,
 * and that is when the listeners fire. A touch listener on the handle turns a short tap into a
 * click or a toggle. Content stays GONE while closed.
 */
package se.pridatra.android.client.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A drawer that slides in from the right edge. Its first child is the handle, its second the
 * content. Closed, only the handle shows at the right edge; open, the handle stands at the top
 * offset (counted from the left edge) and the content fills the rest to the right. The offset may
 * be moved while open (animateToOffset). A tap on the handle runs its click listener, or without
 * one opens or closes the drawer.
 */
public class PridatraSlidingDrawer extends ViewGroup {

	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	private static final int ANIMATION_MILLIS = 250;

	private View handle;
	private View content;
	/**
	 * Despite its name, this is a horizontal position: the handle's left edge when open.
	 */
	private int topOffset = 0;
	/**
	 * The handle's y position; content always starts at y 0.
	 */
	private int handleTopOffset = 0;
	private boolean opened = false;
	/** Left edge of the handle; -1 until laid out. */
	private float handleX = -1;
	/**
	 * The only running animation; starting a new one cancels it.
	 */
	private ValueAnimator animator;
	private OnDrawerOpenListener openListener;
	private OnDrawerCloseListener closeListener;
	/**
	 * Where the current touch began, used to tell a tap from a drag.
	 */
	private float downX;
	private float downY;

	public PridatraSlidingDrawer(Context context) {
		super(context);
	}

	public PridatraSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Both children are required; this throws an IllegalStateException when they are missing.
		if (getChildCount() < 2) {
			throw new IllegalStateException("PridatraSlidingDrawer needs a handle and a content child");
		}
		handle = getChildAt(0);
		content = getChildAt(1);
		// Starts closed, so the content is hidden.
		content.setVisibility(View.GONE);
		handle.setClickable(true);
		handle.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The listener consumes every handle touch, so the handle's own click handling
				// never sees them.
				return onHandleTouch(event);
			}
		});
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
		this.openListener = listener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
		this.closeListener = listener;
	}

	/**
	 * Where the handle stands when the drawer is open, in pixels from the left edge.
	 */
	public void setTopOffset(int offset) {
		this.topOffset = offset;
		// While open and idle the handle jumps to the new offset; a running animation keeps its
		// own target.
		if (opened && (animator == null || !animator.isRunning())) {
			handleX = offset;
		}
		requestLayout();
	}

	/**
	 * Moves the handle down from the top edge.
	 */
	public void setHandleTopOffset(int offset) {
		this.handleTopOffset = offset;
		requestLayout();
	}

	public boolean isOpened() {
		return opened;
	}

	public void animateOpen() {
		// content is null before inflation finishes, so opening earlier does nothing.
		if (content == null) {
			return;
		}
		// Shown before the slide starts so it moves in with the handle.
		content.setVisibility(View.VISIBLE);
		animateHandleTo(topOffset, new Runnable() {
			@Override
			public void run() {
				// The guard keeps a repeated open from notifying the listener again.
				if (!opened) {
					opened = true;
					if (openListener != null) {
						openListener.onDrawerOpened();
					}
				}
			}
		});
	}

	public void animateClose() {
		if (content == null) {
			return;
		}
		animateHandleTo(closedX(), new Runnable() {
			@Override
			public void run() {
				// The content is hidden only after the handle has reached the edge.
				content.setVisibility(View.GONE);
				if (opened) {
					opened = false;
					if (closeListener != null) {
						closeListener.onDrawerClosed();
					}
				}
			}
		});
	}

	/**
	 * Moves an open drawer's handle to a new offset from the left edge, which becomes its top offset.
	 */
	public void animateToOffset(int offset) {
		// Stored while closed as well, so the next open goes to this offset.
		topOffset = offset;
		if (opened) {
			animateHandleTo(offset, null);
		}
	}

	private int closedX() {
		// Before the first layout getWidth() is 0, so the measured width is used.
		int w = getWidth() > 0 ? getWidth() : getMeasuredWidth();
		return w - (handle != null ? handle.getMeasuredWidth() : 0);
	}

	private void animateHandleTo(float target, final Runnable end) {
		if (animator != null) {
			// ValueAnimator calls onAnimationCancel before onAnimationEnd; the cancelled flag
			// stops the old end action from running.
			animator.cancel();
		}
		// Starts from where the handle is now: closing halfway through an open at handleX 300
		// slides from 300 to the closed position.
		float start = handleX < 0 ? closedX() : handleX;
		animator = ValueAnimator.ofFloat(start, target);
		animator.setDuration(ANIMATION_MILLIS);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				handleX = (Float) animation.getAnimatedValue();
				// Each frame only changes handleX; onLayout moves the children.
				requestLayout();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!cancelled && end != null) {
					end.run();
				}
			}
		});
		animator.start();
	}

	private boolean onHandleTouch(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			// A 16 dp tolerance: at density 2, moves under 32 px in both directions count as a
			// tap.
			float slop = 16 * getResources().getDisplayMetrics().density;
			if (Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop) {
				// A click listener on the handle decides itself; without one the tap toggles.
				if (handle.hasOnClickListeners()) {
					handle.performClick();
				} else if (opened) {
					animateClose();
				} else {
					animateOpen();
				}
			}
			return true;
		default:
			// Moves and cancels are also consumed, so the gesture keeps reaching this listener.
			return true;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec sizes are used whatever the mode, so the drawer takes all the space it is
		// offered.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (handle != null) {
			measureChild(handle, widthMeasureSpec, heightMeasureSpec);
			int handleWidth = handle.getMeasuredWidth();
			// Content fills what is right of the open handle: 1080 - 200 - 60 = 820 for a 1080 px
			// width, a 200 px offset and a 60 px handle.
			int contentWidth = Math.max(0, width - topOffset - handleWidth);
			content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (handle == null) {
			return;
		}
		int handleWidth = handle.getMeasuredWidth();
		// A closed, idle drawer snaps the handle to the right edge, which also follows size
		// changes; an open one keeps handleX after the first layout.
		if (handleX < 0 || (!opened && (animator == null || !animator.isRunning()))) {
			handleX = opened ? topOffset : (r - l) - handleWidth;
		}
		// Truncated to whole pixels for layout.
		int x = (int) handleX;
		handle.layout(x, handleTopOffset, x + handleWidth, handleTopOffset + handle.getMeasuredHeight());
		int contentLeft = x + handleWidth;
		// Content is placed right of the handle even while hidden, so it sits past the right edge
		// when closed.
		content.layout(contentLeft, 0, contentLeft + content.getMeasuredWidth(), content.getMeasuredHeight());
	}
}

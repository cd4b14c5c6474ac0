/*
 * Stand-in for the third-party "android-wheel" widget (package kankan.wheel.widget, used in an
 * obfuscated and modified build): WheelView. A small working wheel written from its callers in
 * this app; not the library's code.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * A vertical picker: a number of visible items with the current one in the middle, scrolled by
 * dragging and snapped to an item when the finger is lifted. A background drawable, a foreground
 * drawable over the middle row (centred or full width) and top/bottom shadows are drawn.
 */
public class WheelView extends View {

	private AbstractWheelTextAdapter adapter;
	private int visibleItems = 5;
	private int currentItem = 0;
	private Drawable background;
	private Drawable foreground;
	private boolean drawItemsFirst = false;
	private boolean foregroundCentered = false;
	private int[] shadowColors = new int[] { 0xFF111111, 0x00AAAAAA, 0x00AAAAAA };
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final FrameLayout itemHost;
	private float scrollOffset = 0f;
	private float lastY;
	private boolean scrolling = false;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		itemHost = new FrameLayout(context);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	/** The start, middle and end colours of the top and bottom shadows. */
	public void setShadowColor(int start, int middle, int end) {
		shadowColors = new int[] { start, middle, end };
		invalidate();
	}

	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		this.adapter = adapter;
		// Takes AbstractWheelTextAdapter; android-wheel's setViewAdapter takes the
		// WheelViewAdapter interface.
		currentItem = Math.max(0, Math.min(currentItem, count() - 1));
		invalidate();
	}

	public void setVisibleItems(int count) {
		this.visibleItems = Math.max(1, count);
		requestLayout();
	}

	/**
	 * No changing listeners are told of the new item; android-wheel's setCurrentItem notifies its
	 * OnWheelChangedListeners.
	 */
	public void setCurrentItem(int index) {
		int n = count();
		if (n == 0) {
			return;
		}
		currentItem = Math.max(0, Math.min(index, n - 1));
		scrollOffset = 0f;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setWheelBackground(int resource) {
		background = getResources().getDrawable(resource);
		invalidate();
	}

	public void setWheelForeground(int resource) {
		foreground = getResources().getDrawable(resource);
		invalidate();
	}

	/** Items drawn before the background, which then overlays them (true), or over it (false, the default). */
	public void setDrawItemsFirst(boolean drawItemsFirst) {
		this.drawItemsFirst = drawItemsFirst;
		invalidate();
	}

	/** The foreground keeps its own width, centred, instead of spanning the wheel. */
	public void setForegroundCentered(boolean foregroundCentered) {
		this.foregroundCentered = foregroundCentered;
		invalidate();
	}

	private int count() {
		return adapter != null ? adapter.getItemsCount() : 0;
	}

	private int itemHeight() {
		int h = getHeight() > 0 ? getHeight() : getMeasuredHeight();
		return Math.max(1, h / visibleItems);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else {
			height = (int) (visibleItems * 40 * getResources().getDisplayMetrics().density);
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (drawItemsFirst) {
			drawItems(canvas);
			drawBackground(canvas);
		} else {
			drawBackground(canvas);
			drawItems(canvas);
		}
		drawForeground(canvas);
		drawShadows(canvas);
	}

	private void drawBackground(Canvas canvas) {
		if (background != null) {
			background.setBounds(0, 0, getWidth(), getHeight());
			background.draw(canvas);
		}
	}

	private void drawItems(Canvas canvas) {
		if (adapter == null) {
			return;
		}
		int h = itemHeight();
		int middle = visibleItems / 2;
		int shift = (int) (scrollOffset / h);
		float rest = scrollOffset - shift * h;
		// Each row asks the adapter for a fresh view on every draw, passing null for the view to
		// reuse; android-wheel keeps item views in a layout and recycles them.
		for (int row = -1; row <= visibleItems; row++) {
			int index = currentItem - middle + row - shift;
			if (index < 0 || index >= count()) {
				continue;
			}
			View item = adapter.getItem(index, null, itemHost);
			item.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			item.layout(0, 0, getWidth(), h);
			canvas.save();
			canvas.translate(0, row * h + rest);
			item.draw(canvas);
			canvas.restore();
		}
	}

	private void drawForeground(Canvas canvas) {
		if (foreground == null) {
			return;
		}
		int h = itemHeight();
		int top = (visibleItems / 2) * h;
		if (foregroundCentered && foreground.getIntrinsicWidth() > 0) {
			int w = foreground.getIntrinsicWidth();
			int left = (getWidth() - w) / 2;
			foreground.setBounds(left, top, left + w, top + h);
		} else {
			foreground.setBounds(0, top, getWidth(), top + h);
		}
		foreground.draw(canvas);
	}

	private void drawShadows(Canvas canvas) {
		int h = itemHeight() * Math.max(1, visibleItems / 2);
		GradientDrawable top = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColors);
		top.setBounds(0, 0, getWidth(), h);
		top.draw(canvas);
		GradientDrawable bottom = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, shadowColors);
		bottom.setBounds(0, getHeight() - h, getWidth(), getHeight());
		bottom.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || adapter == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!scrolling) {
				scrolling = true;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingStarted(this);
				}
			}
			scrollOffset += event.getY() - lastY;
			lastY = event.getY();
			// keep the offset within the items
			float h = itemHeight();
			float maxDown = currentItem * h;
			float maxUp = -(count() - 1 - currentItem) * h;
			scrollOffset = Math.max(maxUp, Math.min(maxDown, scrollOffset));
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Snaps at once to the nearest item with no fling or settling animation; android-wheel
			// flings and animates the snap.
			int steps = Math.round(scrollOffset / itemHeight());
			setCurrentItem(currentItem - steps);
			if (scrolling) {
				scrolling = false;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingFinished(this);
				}
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}

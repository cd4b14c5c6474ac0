/*
 * An Android View that forwards drawing, key and trackball input, and size changes to the
 * TouchDispatcher held in mapComponent. It does nothing for any of these while that field is null.
 * Redraws are requested through the LoadListener callback with postInvalidate, which may be called
 * off the UI thread.
 */
package prirotor.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * A MapView is used to display geographical data
 */
public class MapView extends View implements prirotor.config.LoadListener {

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setEnabled(true);
		setFocusable(true);
	}

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mapComponent != null) {
			canvas.save();
			// Drawing is clipped to the dispatcher's own width and height, which can differ from
			// the view's. save and restore keep that clip from affecting later drawing.
			canvas.clipRect(new Rect(0, 0, mapComponent.getWidth(),mapComponent.getHeight()));
			mapComponent.draw(new prirotor.map.draw.Renderer(canvas));
			canvas.restore();
		}
	}

    @Override
    public final void onLoaded(Object event, Object src, Object url, Object data) {
        // The event is compared by reference, so only that very string object, such as the same
        // literal constant, triggers a redraw.
        if (event == "Component Repaint Request") {
        	postInvalidate();
        }
    }
    @Override
    public final void onFailed(Object arg0, Object arg1, Object arg2, String arg3) { }

	
	  @Override
	  public final boolean onKeyPreIme(int keyCode, KeyEvent event) {
	    if (mapComponent == null) {
	      return false;
	    }
	    return mapComponent.dispatchKeyDown(keyCode, event);	  
	  }  	

	  @Override
	  public final boolean onKeyShortcut(int keyCode, KeyEvent event) {
	    if (mapComponent == null) {
	      return false;
	    }
	    return mapComponent.dispatchKeyUp(keyCode, event);
	  }	  
	  @Override
	  public final boolean onTrackballEvent(MotionEvent event) {
	    if (mapComponent == null) {
	      return false;
	    }

	    return mapComponent.dispatchTouch(event);

	  }

	  @Override
	  protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int w = MeasureSpec.getSize(widthMeasureSpec);
	    int h = MeasureSpec.getSize(heightMeasureSpec);
	    // Takes the spec sizes as they are, whatever the measure mode, and resizes the map before
	    // reporting them.
	    resize(w, h);
	    setMeasuredDimension(w, h);
	  }

	  @Override
	  protected final void onSizeChanged(int w, int h, int oldW, int oldH) {
	    resize(w, h);
	  }
	  private void resize(int w, int h) {
		// a size of 0 is ignored
		if (w == 0 || h == 0) {
			return;
		}
	    if (mapComponent != null) {
	      GeoMap map = mapComponent.getState();
	      // The level is read before the resize and reapplied after it, so the map keeps its scale
	      // and its geographic height follows the new pixel height.
	      int currentScale = map.getScale();
	      map.setSize(w, h);
	      map.setGeoHeightInPixels(currentScale);
	    }
	  }

	public TouchDispatcher getMapComponent() {
			return mapComponent;
		}
	@Override
	public void destroyDrawingCache() {
			super.destroyDrawingCache();
			if (mapComponent != null) {
				mapComponent.stopRenderThread();
			}
	}
	private TouchDispatcher mapComponent;

}

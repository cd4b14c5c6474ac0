/*
 * Provides an animated, horizontally scrollable bar-chart view that subclasses fill in through
 * setup, drawContent and hasGestures. setup runs inside the constructor, before the gesture
 * detectors exist. It should call setMaxY and setMaxX, which set the data range. toPixelX maps the
 * visible window [visibleX, visibleX + visibleW] onto the width right of the left margin, and
 * toPixelY maps 0..maxY onto the height above the axis, scaled by an intro animation. Each onDraw
 * advances that animation and any fling, draws the axes, then clips and calls drawContent.
 */
package se.pridatra.android.client.payd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public abstract class DiagramView extends View {
  private ScaleGestureDetector scaleDetector;
  private GestureDetector gestureDetector;
  private int leftMargin = 10;
  private int bottomMargin = 10;
  protected Paint paint = new Paint();
  protected int secondaryColor = 0xFF990000;
  protected int primaryColor = 0xFF006600;
  /**
   * 0 means the intro animation has not started, and -1 means it is finished.
   */
  private long animStart = 0;
  private float animScale = 1.0f;
  private float flingSpeed = 0;
  private long flingStart = 0;
  private float flingOrigin = 0f;
  private float maxY = 1.0f;
  private float maxX = 1.0f;
  private float visibleW=1.0f;
  private float visibleX=0.0f;
  
  public DiagramView(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);
    init();
  }
  
  public DiagramView(Context ctx, AttributeSet attrs, int defs) {
    super(ctx, attrs, defs);
    init();
  }

  private void init() {
    setup();
    Context ctx = this.getContext();
    animStart = 0;
    if (hasGestures()) {
      GestureListener gl=new GestureListener(this);
      scaleDetector = new ScaleGestureDetector(ctx, gl);
      gestureDetector = new GestureDetector(ctx, gl);
    }
  }
  
  @Override
  public void onDraw(Canvas canvas) {
    animScale = 1.0f;
    // animScale grows from 0 to 1 over 300 ms, for example 0.5 at 150 ms. invalidate keeps frames
    // coming until the 300 ms are over.
    if (animStart == 0) {
      animStart = System.currentTimeMillis();
    }
    if (animStart != -1) {
      long now = System.currentTimeMillis();
      if (now < animStart + 300) {
        animScale = (float) (now - animStart) / 300.0f;
      } else {
        animStart = -1;
      }
      invalidate();
    }
    
    if (flingSpeed != 0.0f) {
      // The fling slows down at 2000 px/s² against its direction, and dModSpeed is the speed lost
      // so far. For example, from 1000 px/s after 0.25 s it has lost 500 and moved 250 - 62.5 =
      // 187.5 px. With visibleW 50 over 500 px, that is 18.75 data units subtracted from
      // flingOrigin. Frames continue only through the invalidate in scrollTo, which runs when the
      // position actually changes.
      float lapsed = (System.currentTimeMillis() - flingStart) / 1000.0f;
      float dModSpeed = (flingSpeed > 0) ? -2000.0f : 2000.0f;
      dModSpeed *= lapsed;
      // this might now overshoot, stop it then.
      if (Math.abs(dModSpeed) > Math.abs(flingSpeed)) {
        flingSpeed = 0.0f;
      } else {
        // now evaluate the displacement
        // d = 1/2 at2 + vot
        float flingOffset = (dModSpeed * lapsed / 2.0f) + (flingSpeed * lapsed);
        // decelerate to zero our fling
        scrollTo(flingOrigin - (visibleW * flingOffset / getVisiblePixelW()));
      }
    }

    drawAxes(canvas);
    // The clip starts one pixel right of the y axis so drawContent cannot paint over it.
    canvas.clipRect(leftMargin + 1, 0, getWidth(), getHeight());
    drawContent(canvas);
  }
  
  private int getAxisY() {
    // bottomMargin is recomputed in drawAxes each frame from the text height, so the axis follows
    // the paint's text size.
    return getHeight() - bottomMargin;
  }

  protected int getLeftMargin() {
    return leftMargin;
  }
  
  protected float toPixelY(float v) {
    float h = getAxisY();
    // For example, maxY 1000 with the axis at 470 maps v = 500 to pixel 235 once animScale is 1.
    return getAxisY() - animScale * v * h / maxY;
  }

  public float toPixelX(float v) {
    float visibleW=getVisiblePixelW();
    return leftMargin + (v - visibleX) * visibleW / this.visibleW;
  }

  /**
   * Inverse of toPixelX.
   */
  public float fromPixelX(float v) {
    float visiblePixelW=getVisiblePixelW();
    return visibleX + (v - leftMargin) * visibleW / visiblePixelW;
  }
  
  protected abstract void setup();
  
  protected void setMaxY(float maxY) {
    this.maxY = maxY;
  }

  protected void setMaxX(float maxX) {
    this.maxX = maxX;
    // A new range resets the window to show all of it.
    this.visibleX = 0;
    this.visibleW = maxX;
  }

  protected abstract void drawContent(Canvas canvas);
  protected Rect textBounds = new Rect();
  
  private void drawAxes(Canvas canvas) {
    int width = getWidth();
    paint.setColor(0xFFFFFFFF);
    paint.setTextSize(22);
    // Measures only the first three characters. The height taken from them becomes the space
    // reserved for labels below the axis.
    paint.getTextBounds("20yO", 0, 3, textBounds);
    bottomMargin = textBounds.height() + 4;
    int show0 = getAxisY();
    canvas.drawLine(leftMargin, show0, width, show0, paint);
    canvas.drawLine(leftMargin, show0, leftMargin, 0, paint);
  }

  protected void drawBar(Canvas canvas, float x1, float y1, float x2, float y2, int color) {
    paint.setColor(color);
    paint.setStyle(Style.FILL);
    canvas.drawRect(x1, y1, x2, y2, paint);
    paint.setColor(0xFFFFFFFF);
    paint.setStyle(Style.STROKE);
    canvas.drawRect(x1, y1, x2, y2, paint);
    // A second outline, one pixel in horizontally and one pixel out vertically, thickens the white
    // border.
    canvas.drawRect(x1 + 1, y1 - 1, x2 - 1, y2 + 1, paint);
  }
  
  /**
   * cBase must have a zero alpha byte, since the alpha is added on top. For example, a = 0.5 gives
   * (int) 127.5 = 127, or 0x7F000000.
   */
  protected void applyAlpha(float a, int cBase) {
    if (a == 1.0) {
      paint.setColor(0xFF000000+cBase);
    } else {
      paint.setColor(cBase+((int) (a * 255.0f) << 24));
    }
  }

  protected void drawFadingBar(Canvas canvas, float x1, float y1, float x2, float y2, int color, float morph) {
    applyAlpha(morph, color & 0x00FFFFFF);
    paint.setStyle(Style.FILL);
    canvas.drawRect(x1, y1, x2, y2, paint);
    applyAlpha(morph, 0x00FFFFFF);
    paint.setStyle(Style.STROKE);
    canvas.drawRect(x1, y1, x2, y2, paint);
    canvas.drawRect(x1 + 1, y1 - 1, x2 - 1, y2 + 1, paint);
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    scaleDetector.onTouchEvent(ev);
    gestureDetector.onTouchEvent(ev);
    return true;
  }
  
  public void zoomTo(float a, float w) {
    // The width is clamped to at most maxX and at least 5. Because the minimum is applied last, it
    // wins when maxX is below 5.
    visibleW = Math.max(5.0f,Math.min(w,maxX));
    scrollTo(a);
    flingSpeed = 0f;
    invalidate();    
  }
  
  public boolean scrollTo(float a) {
    // Keeps the window inside [0, maxX - visibleW]. The method returns false when clamping leaves
    // the position unchanged.
    if (a < 0.0f) {
      a = 0.0f;
    } else if (a > maxX - visibleW) {
      a = maxX - visibleW;
    }
    if (a == visibleX) {
      return false;
    }
    visibleX = a;
    invalidate();
    return true;
  }

  public float getVisibleX() {
    return visibleX;
  }
  
  public float getVisiblePixelW() {
    return getWidth() - leftMargin;
  }
  
  public float getVisibleW() {
    return visibleW;
  }
  
  /**
   * xv is in pixels per second. onDraw measures the fling's displacement from flingOrigin and
   * flingStart.
   */
  public void setFling(float xv) {
    flingSpeed = xv;
    flingStart = System.currentTimeMillis();
    flingOrigin = visibleX;
    invalidate();
  }
  
  public abstract boolean hasGestures();
}

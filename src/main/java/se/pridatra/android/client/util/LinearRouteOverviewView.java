/*
 * Renders a horizontal bar that maps route distance, from the already traveled point to rangeEnd,
 * onto the view width, paints congestion legs over it and places speed-sign and event icons above
 * it. setRoute or setRouteRange picks simple or ranged mode, builds paints and bitmaps in
 * initResources and starts a one-second timer chain that invalidates the view while it is shown.
 * onDraw reads the traveled distance again on every frame, recomputes the bar rectangle and then
 * hands off to drawRouteSegments or drawRouteSegmentsRange, which share toScreenX and
 * drawRouteIcons. All these steps reuse and overwrite the same barRect.
 */
package se.pridatra.android.client.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.opengl.GLEngine;
import se.pridatra.core.AppCore;
import se.pridatra.speech.DriveRoute;
import se.pridatra.route.RouteLeg;
import se.pridatra.route.TrafficMessage;
import se.pridatra.route.TrafficSituation;

/** Draws a linear overview bar of a DriveRoute with its traffic segments and icons using Android Views. */
public class LinearRouteOverviewView extends View {

  private DriveRoute route;

  /**
   * Scratch rectangle shared by onDraw, both segment drawers and setRectForSegment, each setting
   * the edges it needs before drawing; null means initResources has not run yet.
   */
  private RectF barRect;
  private Paint routeOutlinePaint;
  private Paint routeColorPaint;
  private Paint segmentPaint;
  private Paint iconPaint;
  private int barHalfHeight;
  private int segmentHalfHeight;
  private float density;
  private int barInset;
  private int rightInset;
  private Bitmap startIcon;
  private Bitmap stopIcon;
	private boolean simpleMode;
  /**
   * Distance already traveled, read again at the start of every onDraw; distances below it are
   * clamped to the left end of the bar.
   */
  private float rangeStart;
  /**
   * Distance mapped to the right end of the bar; in simple mode it is the route's totalDistance.
   */
  private float rangeEnd;
  /**
   * Read only in range mode, where its minDistance and maxDistance limit which legs get icons.
   */
  private TrafficMessage extent;
  private boolean showStop;
  /**
   * Timer(false) runs its tasks on a non-daemon background thread; RedrawTask schedules itself
   * again only while the view is shown.
   */
  private Timer redrawTimer = new Timer(false);
	/**
	 * Makes sure the fade-out shaders are attached to the paints only once, on the first draw
	 * without a stop icon.
	 */
	private boolean gradientsApplied = false;
	private Context context;

  /**
   * The route is taken from the current navigation state when the view is built, and setRoute
   * reads its totalDistance at once, so a route must already exist.
   */
  public LinearRouteOverviewView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;

    DriveRoute currentMap = AppCore.getInstance().navigation.getRoute();
    setRoute(currentMap);
  }

  /**
   * Simple mode: the bar runs from the traveled point to the route end and always shows the stop
   * icon; each call starts its own redraw chain.
   */
  public void setRoute(DriveRoute route) {
    this.route = route;
    this.rangeEnd = route.totalDistance;
    showStop = true;
    simpleMode = true;
    initResources();
    redrawTimer.schedule(new RedrawTask(), 1000);
  }

  /**
   * Range mode: the bar ends at the given rangeEnd, and legs are drawn where they overlap the
   * visible range; extent must not be null because drawRouteSegmentsRange reads it.
   */
  public void setRouteRange(DriveRoute route, TrafficMessage extent, float rangeEnd, boolean showStop) {
    this.route = route;
    this.extent = extent;
    this.rangeEnd = rangeEnd;
    this.showStop = showStop;
    simpleMode = false;
    initResources();
    redrawTimer.schedule(new RedrawTask(), 1000);
  }

  /**
   * Rebuilds all paints and bitmaps from display density, so showStop must be set first because it
   * decides whether the stop icon is loaded and rightInset reserved. For example, at density 2.0
   * the bar half height is 12 px, the segment half height 14 px, the start icon 44 px and the stop
   * icon 40 px, which gives a rightInset of 42.
   */
  private void initResources() {
    this.routeOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.routeOutlinePaint.setColor(Color.BLACK);

    this.routeColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.routeColorPaint.setColor(getResources().getColor(R.color.COL_MAP_ROUTE));

    this.segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.barRect = new RectF();
    this.iconPaint = new Paint();

    this.barHalfHeight = (int) (6 * context.getResources().getDisplayMetrics().density);
    this.segmentHalfHeight = (int) (7 * context.getResources().getDisplayMetrics().density);

    this.density = getResources().getDisplayMetrics().density;
    int startIconSize = Math.round(density * 22);
    int stopIconSize = Math.round(density * 20);
    this.startIcon = BitmapFactory.decodeResource(getResources(), R.drawable.route_start_ic);
    this.startIcon = Bitmap.createScaledBitmap(startIcon, startIconSize, startIconSize, true);

    if (showStop) {
      this.stopIcon = BitmapFactory.decodeResource(getResources(), R.drawable.route_stop_ic);
      this.stopIcon = Bitmap.createScaledBitmap(stopIcon, stopIconSize, stopIconSize, true);
      this.rightInset = 2 + stopIconSize;
    } else {
      this.rightInset = 0;
    }
  }

  /**
   * Vertical center of the bar: the view height minus half of the taller of start icon and
   * segment, minus one pixel. For example, height 100 with a 44 px start icon and segment half
   * height 14 gives 100 - max(22, 14) - 1 = 77.
   */
  private int getMiddleOfBarH() {
    return getHeight() - Math.max(startIcon.getHeight() / 2, segmentHalfHeight) - 1;
  }

  /**
   * Width of the road-work icon when scaled to the bar-center height with its aspect ratio kept;
   * integer division truncates before Math.round sees the value, so a 40x50 icon with center 77
   * gives 3080 / 50 = 61.
   */
  private int getIconW() {
    CachedBitmap icon = CachedBitmap.forResource(R.drawable.icon_road_work_medium_trl);
    int speedLimitW = Math.round(icon.getWidth() * getMiddleOfBarH() / icon.getHeight());
    return speedLimitW;
  }

  @Override
  @SuppressLint("DrawAllocation")
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (barRect == null)
      throw new RuntimeException("Init has not been called.");

    // The left end of the bar moves as the vehicle advances, because every draw starts from the
    // current traveled distance.
    rangeStart = AppCore.getInstance().navigation.getTraveledDistance();

    int width = getWidth();
    int middleOfBarH = getMiddleOfBarH();
    int speedLimitW = getIconW();
    // The left inset leaves room for half of the wider of a road-work icon and the start icon, so
    // icons centered at the bar start stay inside the view.
    this.barInset = Math.max(speedLimitW / 2 + 1, startIcon.getWidth() / 2);
    barRect.left = barInset;
    barRect.top = middleOfBarH - barHalfHeight;
    barRect.right = width - rightInset;
    barRect.bottom = middleOfBarH + barHalfHeight;

    //startV and endV are used for getting the gradient start and end points when drawing the
    //segments.
    float startV = barRect.right - barInset * 3;
    float endV = barRect.right;
		// Without a stop icon, the bar and its outline fade to transparent over the last three
		// insets; the shader positions come from this first draw and are kept afterwards.
		if(!showStop && !gradientsApplied) {
			gradientsApplied = true;
    //Gradient fading out the route bar towards its end
    Shader routeSegmentsGradient = new LinearGradient(startV, 0, endV, 0, routeColorPaint.getColor(),
            Color.TRANSPARENT, Shader.TileMode.CLAMP);
		  routeColorPaint.setShader(routeSegmentsGradient);
    //Gradient fading out the outline of the route bar towards its end
     Shader segmentSegmentsGradient = new LinearGradient(startV, 0, endV, 0, routeOutlinePaint.getColor(),
                    Color.TRANSPARENT, Shader.TileMode.CLAMP);
		  routeOutlinePaint.setShader(segmentSegmentsGradient);
		 }
    // The outline paint is switched to stroke only for the bar border and then back to fill,
    // because segment outlines, divider lines and icon drawing use it filled.
    routeOutlinePaint.setStyle(Paint.Style.STROKE);
    canvas.drawRoundRect(barRect, 2, 2, routeColorPaint);
    canvas.drawRoundRect(barRect, 2, 2, routeOutlinePaint);
    routeOutlinePaint.setStyle(Paint.Style.FILL);

    // Legs and icons are drawn only when the route has an active traffic profile.
    if (route.getActiveProfile() != null) {
      if (simpleMode) {
        drawRouteSegments(canvas, middleOfBarH);
      } else {
        drawRouteSegmentsRange(canvas, middleOfBarH, startV, endV);
      }
    }

    canvas.drawBitmap(startIcon, 0, middleOfBarH - startIcon.getHeight() / 2, routeOutlinePaint);
    if (showStop) {
      canvas.drawBitmap(stopIcon, width - stopIcon.getWidth(), middleOfBarH - stopIcon.getHeight() / 2, routeOutlinePaint);
    }

  }

  /**
   * Draws in passes so later ones cover earlier ones: first a rounded outline 2 px larger around
   * each leg of category 2 or more that ends past the traveled point, then that leg's fill and a
   * divider at its right edge, then the icons. OR-ing leg.climb with 0xff000000 makes its low 24
   * bits an opaque RGB color.
   */
  private void drawRouteSegments(Canvas canvas, int midY) {
    TrafficSituation profile = route.getActiveProfile();
    barRect.top = midY - segmentHalfHeight - 2;
    barRect.bottom = midY + segmentHalfHeight + 2;
    for (RouteLeg leg : profile.parts) {
      float endDistance = route.getPoint(leg.endIndex).distance;
      if (leg.category >= 2) {
        if (endDistance > rangeStart) {
          float x1 = toScreenX(route.getPoint(leg.startIndex).distance) - 2;
          float x2 = toScreenX(endDistance) + 2;
          barRect.left = x1;
          barRect.right = x2;
          canvas.drawRoundRect(barRect, 3, 3, routeOutlinePaint);
        }
      }
    }

    barRect.top = midY - segmentHalfHeight;
    barRect.bottom = midY + segmentHalfHeight;
    for (RouteLeg leg : profile.parts) {
      float endDistance = route.getPoint(leg.endIndex).distance;
      if (leg.category >= 2) {
        if (endDistance > rangeStart) {
          float x1 = toScreenX(route.getPoint(leg.startIndex).distance);
          float x2 = toScreenX(endDistance);
          barRect.left = x1;
          barRect.right = x2;
          segmentPaint.setColor(0xff000000 | leg.climb);
          canvas.drawRect(barRect, segmentPaint);
          canvas.drawLine(barRect.right, barRect.top, barRect.right, barRect.bottom, routeOutlinePaint);
        }
      }
    }

    // Messages whose far end is still ahead and whose eventType is not 9 get icons; legs are added
    // whatever their position, and toVisibleX clamps their icon position.
    ArrayList<Object> items = new ArrayList<Object>();
    for (int i = 0; i < profile.getMessageCount(); i++) {
      TrafficMessage msg = profile.getMessage(i);
      if (msg.maxDistance > rangeStart) {
        if (msg.eventType != 9) {
          items.add(msg);
        }
      }
    }
    for (RouteLeg leg : profile.parts) {
      if (leg.category > 1) {
        items.add(leg);
      }
    }
    drawRouteIcons(canvas, items, midY);
  }

  /** Draw segments and icons for route within rangeStart and rangeEnd */
  private void drawRouteSegmentsRange(Canvas canvas, int midY, float beginRange, float endRange) {
    ArrayList<RouteLeg> segments = new ArrayList<RouteLeg>();
    ArrayList<Object> items = new ArrayList<Object>();

    TrafficSituation profile = route.getActiveProfile();
    float begin = Math.max(extent.minDistance, rangeStart);
    float end = Math.min(extent.maxDistance, rangeEnd);
    for (RouteLeg leg : profile.parts) {
      if (leg.category > 1) {
        float segStart = route.getPoint(leg.startIndex).distance;
        float segEnd = route.getPoint(leg.endIndex).distance;
        if (segStart < rangeEnd && segEnd > rangeStart) {
          segments.add(leg);
        }
        if (segStart < end && segEnd > begin) {
          items.add(leg);
        }
      }
    }

    barRect.top = midY - segmentHalfHeight - 2;
    barRect.bottom = midY + segmentHalfHeight + 2;
    for (RouteLeg leg : segments) {
      setRectForSegment(leg, barRect, 2);
      canvas.drawRoundRect(barRect, 3, 3, routeOutlinePaint);
    }

    barRect.top = midY - segmentHalfHeight;
    barRect.bottom = midY + segmentHalfHeight;
    for (RouteLeg leg : segments) {
      setRectForSegment(leg, barRect, 0);
			if(showStop) {
				segmentPaint.setColor(0xff000000 | leg.climb);	
			} else {
				// Without a stop icon, each segment fades to transparent over the same screen span
				// as the bar; the shader stays on segmentPaint after the draw.
				segmentPaint.setShader(new LinearGradient(beginRange, 0, endRange, 0, 0xff000000 | leg.climb,
						Color.TRANSPARENT, Shader.TileMode.CLAMP));
			}
      canvas.drawRect(barRect, segmentPaint);
      canvas.drawLine(barRect.right, barRect.top, barRect.right, barRect.bottom, routeOutlinePaint);
    }
    drawRouteIcons(canvas, items, midY);
  }

  /**
   * Sorting by ascending level means higher levels are drawn later and end up on top. Each icon is
   * scaled to height midY with its aspect ratio kept and placed so its bottom rests on the bar
   * center.
   */
  private void drawRouteIcons(Canvas canvas, ArrayList<Object> items, int midY) {
    Collections.sort(items, new RouteItemComparator());
    getIconW();

    for (int i = 0; i < items.size(); i++) {
      Object item = items.get(i);
      if (item instanceof RouteLeg) {
        RouteLeg leg = (RouteLeg) item;
        // A leg's icon is centered on the midpoint of the leg, clamped to the visible range.
        float xPos = toVisibleX(route.getPoint(leg.startIndex).distance, route.getPoint(leg.endIndex).distance, false);
        String speed = ClientUtils.formatSpeed(getContext(), leg.speedAt(route), false,
            false);
        CachedBitmap speedLimitIcon = GLEngine.createSpeedSign(speed, leg.category,
            leg.category > 2 ? R.drawable.traffic_flow_speed_high_tr : R.drawable.traffic_flow_speed_medium_tr);
        Bitmap sourceBitmap = speedLimitIcon.getBitmap();
        int newSpeedLimitW = Math.round(sourceBitmap.getWidth() * midY / sourceBitmap.getHeight());
        CachedBitmap scaledCopySpeedLimit = speedLimitIcon.scaledCopy(newSpeedLimitW, midY, true);

        // A leg icon is skipped when its center is closer than half an icon width to the right
        // edge; message icons have no such check.
        int max = (int) (getWidth() - newSpeedLimitW / 2);
        if (xPos < max) {
          canvas.drawBitmap(scaledCopySpeedLimit.bitmap, xPos - newSpeedLimitW / 2, midY - scaledCopySpeedLimit.getHeight(), iconPaint);
          speedLimitIcon.recycleIfOwned();
          scaledCopySpeedLimit.recycleIfOwned();
        }
      } else {
        TrafficMessage msg = (TrafficMessage) item;
        // A message icon is anchored at the message's minDistance, not at its midpoint.
        float xPos = toVisibleX(msg.minDistance, msg.maxDistance, true);
        CachedBitmap scaledCopia = CachedBitmap.forResource(ClientUtils.getEventIconId(msg));
        Bitmap sourceBitmap = scaledCopia.getBitmap();
        int trafficW = Math.round(sourceBitmap.getWidth() * midY / sourceBitmap.getHeight());
        CachedBitmap scaledCopySpeedLimit = scaledCopia.scaledCopy(trafficW, midY, true);
        canvas.drawBitmap(scaledCopySpeedLimit.getBitmap(), xPos - trafficW / 2, midY - scaledCopySpeedLimit.getHeight(), iconPaint);
      }
    }
  }

  /**
   * Runs on the timer thread, so the invalidate is posted to the UI thread, and the view's context
   * must be an Activity for the cast to work. Once the view is not shown the chain ends, and only
   * another setRoute or setRouteRange starts a new one.
   */
  class RedrawTask extends TimerTask {
    @Override
    public void run() {
      if (isShown()) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
          public void run() {
            invalidate();
          }
        });
        redrawTimer.schedule(new RedrawTask(), 1000);
      }
    }
  }

  /**
   * Legs use their midpoint and messages their start; the distance is clamped to
   * rangeStart..rangeEnd before mapping. For example, a leg at 800..1400 with range 0..1000 has
   * midpoint 1100, which is clamped to 1000, the right end of the bar.
   */
  private float toVisibleX(float xStart, float xEnd, boolean isMessage) {
    float x = -1;
    if (isMessage) {
      x = xStart;
    } else {
      x = (xStart + xEnd) / 2f;
    }

    if (x < rangeStart) {
      x = rangeStart;
    } else if (x > rangeEnd) {
      x = rangeEnd;
    }

    return toScreenX(x);
  }

  /**
   * Sets only the horizontal edges, widened by inset on both sides; the caller sets top and
   * bottom.
   */
  private void setRectForSegment(RouteLeg leg, RectF rect, int inset) {
    float x1 = toScreenX(route.getPoint(leg.startIndex).distance) - inset;
    float x2 = toScreenX(route.getPoint(leg.endIndex).distance) + inset;
    rect.left = x1;
    rect.right = x2;
  }

  /**
   * Maps distance linearly onto the space between barInset and rightInset. Only the lower end is
   * clamped, so a distance past rangeEnd lands right of the bar. For example, width 500, barInset
   * 30 and rightInset 42 leave 428 px, and distance 250 in range 0..1000 maps to 30 + 107 = 137.
   */
  private float toScreenX(float runTime) {
    if (runTime < rangeStart) {
      runTime = rangeStart;
    }
    int w = getWidth();
    int avWidth = w - barInset - rightInset;
    float relativ = (runTime - rangeStart) / (rangeEnd - rangeStart);
    return Math.round(barInset + avWidth * relativ);
  }

  @Override
	public boolean isInEditMode() {
    return true;
  }

  /**
   * Orders by level, taken from a message's level or a leg's category. At equal level, messages
   * come by descending minDistance, legs by ascending durationSec, and legs before messages. Any
   * item that is neither a TrafficMessage nor a RouteLeg causes a NullPointerException.
   */
  class RouteItemComparator implements Comparator<Object> {

    @Override
    public int compare(Object i1, Object i2) {
      TrafficMessage m1 = (i1 instanceof TrafficMessage ? (TrafficMessage) i1 : null);
      TrafficMessage m2 = (i2 instanceof TrafficMessage ? (TrafficMessage) i2 : null);
      RouteLeg s1 = ((i1 instanceof RouteLeg) ? (RouteLeg) i1 : null);
      RouteLeg s2 = ((i2 instanceof RouteLeg) ? (RouteLeg) i2 : null);
      byte level1 = m1 != null ? m1.level : s1.category;
      byte level2 = m2 != null ? m2.level : s2.category;
      if (level1 != level2)
        return level1 - level2;
      if (m1 != null && m2 != null) {
        return Float.compare(m2.minDistance, m1.minDistance);
      } else if (s1 != null && s2 != null) {
        return s1.durationSec - s2.durationSec;
      } else if (s1 != null && m2 != null) {
        return -1;
      } else if (m1 != null && s2 != null) {
        return 1;
      } else {
        return 0;
      }
    }
  }

}

/*
 * Draws one bar per stop of the first SpeedLimitData entry, with maxY set from the largest
 * stop.start. The primary bar rises to start - end, and the secondary bar runs from there to
 * start. Each stop's title is centered below the axis.
 */
package se.pridatra.android.client.payd;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import se.pridatra.core.model.data.Stop;

public class PerSpeedLimitView extends DiagramView {

  public PerSpeedLimitView(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);
  }

  public PerSpeedLimitView(Context ctx, AttributeSet attrs, int defs) {
    super(ctx, attrs, defs);
  }

  /**
   * Has no initializer because setup assigns it during DiagramView's constructor, and an
   * initializer would run afterwards and replace it.
   */
  private SpeedLimitData data;

  @Override
  protected void setup() {
    data = new SpeedLimitData(getContext());
    Stop[] stops = data.entries.get(0).stops;
    int maxValue = 0;
    for (Stop stop : stops) {
      maxValue = Math.max(maxValue, stop.start);
    }
    setMaxY(maxValue);
    setMaxX(stops.length);
  }

  @Override
  protected void drawContent(Canvas canvas) {
    float y = toPixelY(0.0f);
    Stop[] stops = data.entries.get(0).stops;
    for (int i=0; i< stops.length; i++) {
      Stop stop=stops[i];
      float x1 = toPixelX(i + 0.12f);
      float x2 = toPixelX(i + 0.88f);
      float y1 = toPixelY(stop.start - stop.end);
      drawBar(canvas, x1, y, x2, y1, primaryColor);
      // Ends 3 px below the top of start (-4 + 1), so the two bars stay visually separated.
      drawBar(canvas, x1, y1 + 1, x2, toPixelY(stop.start) - 4 + 1, secondaryColor);
      paint.setColor(0xFFFFFFFF);
      paint.getTextBounds(stop.title, 0, stop.title.length(), textBounds);
      canvas.drawText(stop.title, (x1 + x2) / 2.0f - textBounds.width() / 2, textBounds.height() + y + 4, paint);
    }

  }

  @Override
  public boolean hasGestures() {
    return true;
  }
}

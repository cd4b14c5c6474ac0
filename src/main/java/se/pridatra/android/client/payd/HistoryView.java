/*
 * Draws a bar chart of daily history entries that morphs between per-month averages and individual
 * days as the user zooms. setup fills 300 consecutive days with random values, and getPerMonthData
 * groups them into months, linking each day to its month through monthGroup. drawContent moves
 * progress toward 1 with a ValueAnimator when fewer than 50 days are visible, and toward 0
 * otherwise. progress drives the fade of the monthly bars, the morph of the daily bars and the
 * alpha of the month labels.
 */
package se.pridatra.android.client.payd;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint.Style;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;

public class HistoryView extends DiagramView implements ValueAnimator.AnimatorUpdateListener {

  public class HistoryEntry {
    /**
     * Holds a GregorianCalendar, which getPerMonthData casts it back to.
     */
    public Object date;
    /**
     * start and end are the bar's x range in days. total is the bar's full height, and base is the
     * height of its top, secondary part.
     */
    public float start;
    public float end;
    public String label;
    public String longLabel;
    public int total;
    public int base;
    public HistoryEntry monthGroup;
  }  

  public HistoryEntry[] entries;
  public HistoryEntry[] monthly;

  public HistoryView(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);
  }

  public HistoryView(Context ctx, AttributeSet attrs, int defs) {
    super(ctx, attrs, defs);
  }

  /**
   * Groups runs of consecutive entries that share a calendar month. Each group spans from the
   * floor of its first start to the ceiling of its last end, and its base and total are averaged
   * with integer division. For example, days 0 to 30 at i + 0.12 to i + 0.88 give a month spanning
   * 0 to 31.
   */
  private HistoryEntry[] getPerMonthData() {
    ArrayList<HistoryEntry> entries=new ArrayList<HistoryEntry>();
    int lastMonth=-1;
    int ie=0;
    HistoryEntry entry=null;
    for (HistoryEntry he : this.entries) {
      GregorianCalendar cal=(GregorianCalendar) he.date;
      int month=cal.get(Calendar.MONTH);
      if (lastMonth!=month) {
        // don't have one.
        if (entry!=null) {
          entry.base/=ie;
          entry.total/=ie;
        }
        entry=new HistoryEntry();
        entry.label=cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
        entry.longLabel=cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US);
        entry.start=(int) Math.floor(he.start);
        entries.add(entry);
        lastMonth=month;
        ie=0;
      }
      ie++;
      he.monthGroup=entry;
      entry.end=(int) Math.ceil(he.end);
      entry.base+=he.base;
      entry.total+=he.total;
      
    }
    // The loop only closes a group when the next month begins, so the last group is averaged here.
    entry.base/=ie;
    entry.total/=ie;
    return entries.toArray(new HistoryEntry[entries.size()]);
  }
  

  @Override
  protected void setup() {
    Random r = new Random();
    entries = new HistoryEntry[300];
    GregorianCalendar cal = new GregorianCalendar();
    // Starts 300 days back so the entries end at the current date.
    cal.add(Calendar.DATE, -300);
    for (int i = 0; i < 300; i++) {
      HistoryEntry he = new HistoryEntry();
      entries[i] = he;
      he.date = cal.clone();
      he.base = r.nextInt(300);
      he.total = he.base + r.nextInt(1000);
      he.label = cal.get(Calendar.DAY_OF_MONTH) + "";
      // The 0.12 and 0.88 offsets leave a gap between neighbouring day bars.
      he.start = i + 0.12f;
      he.end = i + 0.88f;
      cal.add(Calendar.DATE, 1);
    }
    monthly=getPerMonthData();
    int maxValue = 0;
    for (HistoryEntry he : entries) {
      maxValue = Math.max(maxValue, he.total);
    }
    setMaxY(maxValue);
    setMaxX(entries.length);
  }

  /**
   * progress, animator and previousTarget run their initializers after setup, because setup runs
   * inside DiagramView's constructor.
   */
  float progress = 0.0f;
  ValueAnimator animator = null;
  float previousTarget = 0.0f;
  
  @Override
  protected void drawContent(Canvas canvas) {
    paint.getTextBounds("Jan", 0, 3, textBounds);
    int th = textBounds.height();
    int left = getLeftMargin();
    int w = this.getWidth();
    float y = toPixelY(0.0f);
    boolean dayLabels = getVisibleW() < 25.0f;
    boolean monthLabels = getVisibleW() < 50.0f;
    float target=monthLabels ? 1 : 0;
    // A new animator starts only when progress is not yet at target and either none exists or the
    // target has flipped since the last one. The duration is 1000 ms per unit left to go, for
    // example 600 ms from 0.4 to 1.
    if (progress!=target && (animator==null || target!=previousTarget)) {
      if (animator!=null) {
        animator.end();
      }
      int duration=(int)(1000*Math.abs((progress-target)));
      previousTarget=target;
      System.out.println("Create animator "+progress+" -> "+target+" duration "+duration);
      animator = ValueAnimator.ofFloat(progress, target);
      animator.setDuration(duration);
      animator.addUpdateListener(this);
      animator.start();
    }

    if (progress != 0.0f) {
      // draw alternating month-sized squares in light gray
      for (int i=0; i<monthly.length; i++) {
        HistoryEntry entry = monthly[i];
        float px1=toPixelX(entry.start);
        float px2=toPixelX(entry.end);
        // Even-numbered months get a faint white backdrop, at one tenth of progress as alpha, from
        // the axis to the top edge.
        applyAlpha(progress / 10.0f, 0x00FFFFFF);
        paint.setStyle(Style.FILL);
        if (i % 2==0) {
          if (px1<getWidth() && px2>0) {
            canvas.drawRect(px1,y,px2,0,paint);
          }
        }
      }


      for (int i = 0; i < entries.length; i++) {
        HistoryEntry entry = entries[i];
        // anti clutter kill-filter
        float px1=toPixelX(entry.start);
        float px2=toPixelX(entry.end);
        // Skips bars entirely outside the view to save drawing.
        if (px1>=getWidth() || px2<=0) {
          continue;
        }
        float y1 = entry.total - entry.base;
        float y2 = entry.total;
        // this should morph from monthly to daily
        if (progress!=1.0f) {
          HistoryEntry mEntry=entry.monthGroup;
          float my1 = mEntry.total - mEntry.base;
          float my2 = mEntry.total;
          // Interpolates from the month average to the day's own value. For example, a month total
          // of 600 and a day total of 900 at progress 0.5 give 750.
          y1=my1+progress*(y1-my1);
          y2=my2+progress*(y2-my2);
        }
        
        y1 = toPixelY(y1);
        y2 = toPixelY(y2);
        paint.setStyle(Style.FILL);
        paint.setColor(primaryColor);
        canvas.drawRect(px1, y, px2, y1, paint);
        paint.setColor(secondaryColor);
        canvas.drawRect(px1, y1 + 3, px2, y2 + 1, paint);
        if (dayLabels) {
          paint.setColor(0xFFFFFFFF);
          String l = entry.label + "";
          paint.getTextBounds(l, 0, l.length(), textBounds);
          canvas.drawText(l, (px1 + px2) / 2.0f - textBounds.width() / 2, textBounds.height() + y + 4, paint);
        }
      }

      for (int i=0; i<monthly.length; i++) {
        HistoryEntry entry = monthly[i];
        float px1=toPixelX(entry.start);
        float px2=toPixelX(entry.end);
        if (px1>=getWidth() || px2<=0) {
          continue;
        }
        applyAlpha(progress, 0x00FFFFFF);
        paint.getTextBounds(entry.longLabel, 0, entry.longLabel.length(), textBounds);
        int tw=textBounds.width();
        float cx=(left+w-tw)/2;
        // Centers the long month name in the chart, but clamps it to stay 5 px inside the month's
        // span. For example, with the center at 300 and the month from 400 to 700, the name is
        // drawn at 405.
        float x=cx>px2-tw-5 ? px2-tw-5 : (cx<px1+5 ? px1+5 : cx);
        canvas.drawText(entry.longLabel, x, th+2, paint);
       
      }
      
    }
    
    // Monthly bars fade out as progress goes from 0 to 0.2. For example, progress 0.1 gives alpha
    // 0.5, and by 0.2 they are invisible.
    if (progress < 0.2f) {
      float b = 1.0f - progress * 5;
      for (HistoryEntry entry : monthly) {
        float px1=toPixelX(entry.start);
        float px2=toPixelX(entry.end);
        if (px1>=getWidth() || px2<=0) {
          continue;
        }
        
        float y1 = toPixelY(entry.total - entry.base);
        float y2 = toPixelY(entry.total);
        drawFadingBar(canvas, px1, y, px2, y1, primaryColor, b);
        drawFadingBar(canvas, px1, y1 + 3, px2, y2 + 1, secondaryColor, b);
        
        applyAlpha(b, 0x00FFFFFF);
        String l=entry.label+"";
        paint.getTextBounds(l, 0, l.length(), textBounds);
        canvas.drawText(l, (px1+px2)/2.0f - textBounds.width()/2, th+y+4, paint);  
        
      }
      
    }
    

  }

  @Override
  public void onAnimationUpdate(ValueAnimator animation) {
    // Each animation frame stores the value and requests a redraw, which in turn feeds the
    // interpolation in drawContent.
    progress = (float) (Float) animation.getAnimatedValue();
    invalidate();
  }

  @Override
  public boolean hasGestures() {
    return true;
  }
}

/*
 * Builds and drives one in-app notification whose integer type picks its layout, icon, payload
 * class and display rules, rendered into either the front (collapsed) panel or the expanded panel
 * of the hosting Activity. handleAction runs a small state machine over the state field and calls
 * createView, which rebuilds the panel's content from scratch and then collapses or expands it
 * depending on that state. isValid decides from navigation, position and elapsed time whether the
 * notification may still be shown, and compareWith orders notifications by priority, then by
 * distance or level, then by creation id. Button listeners start detour guidance or an avoid
 * request; as a MessageListener, the avoid reply comes back through onEvent, which either shows a
 * dialog or opens detour guidance. setData must be called before createView, isValid or
 * compareWith for every type that casts data.
 */
package se.pridatra.android.client.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.core.AppCore;
import se.pridatra.core.NavigationService;
import se.pridatra.core.Settings;
import se.pridatra.speech.DriveRoute;
import se.pridatra.route.RouteInfo;
import se.pridatra.route.RouteLeg;
import se.pridatra.route.TrafficMessage;
import se.pridatra.route.TrafficSituation;
import se.pridatra.support.Services;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.util.Util;
import se.pridatra.util.Warning;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.GuidanceActivity;
import se.pridatra.android.client.activity.SettingsSpeedAlertsActivity;
import se.pridatra.android.client.activity.TrafficDetailsActivity;
import se.pridatra.android.client.loader.ResourceStrings;
import se.pridatra.android.client.config.DebugPreferences;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.LinearRouteOverviewView;
import se.pridatra.android.client.util.NotificationManager;
import se.pridatra.android.client.util.ObjectRegistry;

/**
 * Natural order comes from compareWith, so sorting a list of these puts higher priority first.
 * equals matches on type alone, so it cannot tell apart two notifications of the same type.
 */
public class CompositeNotification implements Comparable, MessageListener {

  /**
   * Drives every switch in the class; the shown cases cover values 0 to 7, and other values get
   * the default layout, no icon, no body and no extra validity rule.
   */
  private int type;
  private String header;
  private String text;
  /**
   * Starts as NotificationManager.getInterval(type); compareWith sorts larger values first, and
   * dismiss sets it to -1 so a dismissed notification sorts after live ones of non-negative
   * priority.
   */
  private int priority;
  /**
   * Payload whose class depends on type: Warning for 0, 1 and 2, RouteInfo for 3, TrafficMessage
   * for 4, 5 and 6, and NavigationService for 7 in isValid; a payload of the wrong class fails
   * with ClassCastException at the first cast.
   */
  private Object data;
  /**
   * Set only by createView; the listeners, updatePanelVisibility and the debug check in isValid
   * all read it, so they depend on createView having run first.
   */
  private Context context;
  /**
   * The notificationContent group of whichever panel createView last targeted; expand, collapse
   * and updateViews all work through it, and it is null after clearContainer or dismiss.
   */
  private ViewGroup container;
  private boolean inflated;
  /**
   * True after expand, false after collapse, dismiss and actions 4 and 6; handleAction reads it to
   * choose between expanding and collapsing.
   */
  private boolean expanded;
  /**
   * Once set by dismiss it is never cleared, and isValid returns false from then on, debug mode
   * included.
   */
  private boolean dismissed = false;

  private Bitmap bitmap = null;

  /**
   * -1 means not shown yet; createView and markShown set it to the current time in milliseconds,
   * and isValid measures its 7 and 15 second display windows from it.
   */
  private long lastShownTime = -1;
  /**
   * Holds an id from NotificationManager.nextId rather than a clock value; it is only the last
   * tie-breaker in compareWith and is carried over by copyFrom.
   */
  private long createdTime = -1;

  // 0 = collapsed visible, 1 = expanded visible, 2 = collapsed waiting, 3 = hidden, -1 = dismissed
  private int state = 3;

  @Override
  public int compareTo(Object another) {
    // Throws ClassCastException when the argument is not a CompositeNotification.
    return compareWith((CompositeNotification) another);
  }

  /**
   * data stays null here, so setData has to follow before any type that reads the payload is shown
   * or validated.
   */
  public CompositeNotification(int type, String header, String text) {
    this.type = type;
    this.header = header;
    this.text = text;
    this.priority = NotificationManager.getInterval(type);
    this.createdTime = NotificationManager.nextId();
  }

  /**
   * Created on the UI thread by the avoid listener and dismissed in onEvent when the avoid reply
   * arrives.
   */
  private ProgressDialog progressDialog;

  /**
   * Maps type to a byte code: type 0 gives 50, type 1 gives 47, types 3 to 7 give 55, and type 2
   * or any unlisted type gives -1.
   */
  public byte getIconCode() {
    switch (type) {
      case 0 :
        return 50;
      case 1 :
        return 47;
      case 2 :
        return -1;
      case 3 :
      case 4 :
      case 5 :
      case 6 :
      case 7 :
        return 55;
    }
    return -1;
  }

  /**
   * Action codes: 0 show, 1 toggle collapsed/expanded, 2 hide, 3 dismiss, 4 cancel expanded, 5
   * refresh text, 6 rebuild collapsed. Example: from state 3, action 0 builds the front view and
   * gives state 0; action 1 then rebuilds into the expanded panel, expands and gives state 1;
   * action 2 then gives state 2, and action 0 reopens the expanded panel.
   */
  public void handleAction(final Context context, int action) {
    switch (action) {
      case 0 : {
        // Show front notification
        if (state == 3) {
          // The view is built before the panel is shown so the container already points into the
          // front panel; createView collapses it because state is still 3.
          createView(context, true);
          ((Activity) context).findViewById(R.id.frontNotificationPanel).setVisibility(View.VISIBLE);
          state = 0;
        } else if (state == 2) {
          // State is set to 1 before createView so that createView ends with expand() rather than
          // collapse().
          state = 1;
          createView(context, false);
          ((Activity) context).findViewById(R.id.expandedNotificationPanel).setVisibility(View.VISIBLE);
        }
        break;
      }
      case 1 : {
        // Toggle between collapsed and expanded
        if (!expanded) {
          // In state 0 the content lives in the front panel, so it is rebuilt into the expanded
          // panel first (collapsed, since state is still 0) and then opened by expand(); other
          // states keep the current container.
          if (state == 0) {
            createView(context, false);
          }
          expand();
          state = 1;
          ((Activity) context).findViewById(R.id.frontNotificationPanel).setVisibility(View.GONE);
          ((Activity) context).findViewById(R.id.expandedNotificationPanel).setVisibility(View.VISIBLE);
        } else {
          // State goes to 0 before createView so the rebuilt front view ends collapsed.
          state = 0;
          createView(context, true);
          ((Activity) context).findViewById(R.id.frontNotificationPanel).setVisibility(View.VISIBLE);
          ((Activity) context).findViewById(R.id.expandedNotificationPanel).setVisibility(View.GONE);
          expanded = false;
        }
        break;
      }
      case 2 : {
        // Hide notification
        if (expanded) {
          state = 2;
        } else {  
          state = 3;
        }
        break;
      }
      case 3 :
        // Dismiss notification
        dismiss();
        state = -1;
        break;
      case 4 :
        // Cancel expanded notification
        expanded = false;
        state = 3;
        break;
      case 5 :
        // Refresh: find new text content
        updateTextFromData();
        updateViews();
        updatePanelVisibility();
        break;
      case 6 :
        // Refresh content
        state = 0;
        createView(context, true);
        ((Activity) context).findViewById(R.id.frontNotificationPanel).setVisibility(View.VISIBLE);
        expanded = false;
        break;
    }
  }

  /**
   * Only ever makes the panel for state 0 or 1 visible when it is not already; it never hides a
   * panel, and other states change nothing.
   */
  private void updatePanelVisibility() {
    if (state == 0
        && ((Activity) context).findViewById(R.id.frontNotificationPanel).getVisibility() != View.VISIBLE) {
      ((Activity) context).findViewById(R.id.frontNotificationPanel)
        .setVisibility(View.VISIBLE);
    } else if (state == 1
        && ((Activity) context).findViewById(R.id.expandedNotificationPanel).getVisibility() != View.VISIBLE) {
      ((Activity) context).findViewById(R.id.expandedNotificationPanel)
        .setVisibility(View.VISIBLE);
    }
  }

  /**
   * Types 0 and 2 take the camera distance text from the Warning, types 4, 5 and 6 the distance
   * text from the TrafficMessage; every other type keeps its current text.
   */
  private void updateTextFromData() {
    switch (type) {
      case 0 :
      case 2 :
        text = ((Warning) data).getCameraDistanceText();
        break;
      case 4 :
      case 5 :
      case 6 :
        text = ((TrafficMessage) data).getDistanceText();
        break;
    }
  }

  /**
   * Updates the already inflated views in place instead of re-inflating, so the layout, listeners
   * and expanded state survive a refresh.
   */
  private void updateViews() {
    if (container == null) return;
    ((TextView) container.findViewById(R.id.header)).setText(header);
    if (text != null) {
      ((TextView) container.findViewById(R.id.text1)).setText(text);
    } else {
      // Types 7 and 1 remove the empty text row with GONE; other types keep its space with
      // INVISIBLE so the header stays where it was.
      if (type == 7
          || type == 1) {
        container.findViewById(R.id.text1).setVisibility(View.GONE);
      } else {
        container.findViewById(R.id.text1).setVisibility(View.INVISIBLE);
      }
    }

    View expandedView = container.findViewById(R.id.more_content);
    switch (type) {
      case 3 : {
        NavigationService navi = AppCore.getInstance().navigation;
        RouteInfo route = (RouteInfo)data;
        if (route != null) {
          try {
            // The new_ fields add route.maxZoom to the remaining time and route.minZoom to the
            // remaining distance, while the old_ fields show the current values. Example:
            // remaining time 1200 with maxZoom -300 shows 900 as the new ETA and 1200 as the old
            // one.
            int elapsedTime = navi.getRemainingTime();
            ((TextView)expandedView.findViewById(R.id.new_eta)).setText(Util.formatTimeAfter(elapsedTime + route.maxZoom));
            ((TextView)expandedView.findViewById(R.id.new_time)).setText(Util.formatClock(elapsedTime + route.maxZoom, true, 1));
            ((TextView)expandedView.findViewById(R.id.new_length)).setText(Util.formatDistanceShort(navi.getRemainingDistance() + route.minZoom));
            ((TextView)expandedView.findViewById(R.id.old_eta)).setText(Util.formatTimeAfter(elapsedTime));
            ((TextView)expandedView.findViewById(R.id.old_time)).setText(Util.formatClock(elapsedTime, true, 1));
            ((TextView)expandedView.findViewById(R.id.old_length)).setText(Util.formatDistanceShort(navi.getRemainingDistance()));
            expandedView.findViewById(R.id.routeColorMarkerNew).setVisibility(View.GONE);
            expandedView.findViewById(R.id.routeColorMarkerCurrent).setVisibility(View.GONE);
          } catch (Exception ex) {
            // Any failure while refreshing is logged; fields written before the failure keep their
            // new values and the rest keep their old ones.
            Log.w("Notification", "Failed to refresh faster route notification", ex);
          }
        }
        break;
      }
    }
  }

  /**
   * Each call points the container at the chosen panel, clears it, inflates a layout for the type,
   * fills header, text and icon, hides a type-specific body inside more_content, overlays a click
   * area and finally collapses or expands according to state; it also stamps lastShownTime, which
   * restarts the display windows checked by isValid.
   */
  public View createView(final Context context, boolean smallNotification) {
    this.context = context;
    lastShownTime = System.currentTimeMillis();
    inflated = true;

    if (smallNotification) {
      container = (ViewGroup)((Activity)context).findViewById(R.id.frontNotificationPanel).findViewById(R.id.notificationContent);
    } else {
      container = (ViewGroup)((Activity)context).findViewById(R.id.expandedNotificationPanel).findViewById(R.id.notificationContent);
    }
    // Clearing first keeps repeated calls from stacking a second copy of the content in the same
    // panel.
    container.removeAllViews();
    View more_container;
    switch (type) {
      case 5:
      case 6:
        more_container = View.inflate(context, R.layout.composite_notification_traffic_flow, null);
        break;
      case 7:
        more_container = View.inflate(context, R.layout.composite_notification_traffic_disruptions, null);
        break;
      default:
        more_container = View.inflate(context, R.layout.composite_notification_text, null);
        break;
    }
    ((TextView) more_container.findViewById(R.id.header)).setText(header);

    // With no text, type 1 lets the header wrap onto exactly two lines and removes the text row,
    // type 7 only removes the row, and other types keep its space.
    if (text != null) {
      ((TextView) more_container.findViewById(R.id.text1)).setText(text);
    } else {
      if (type == 1) {
        TextView headerField = ((TextView) more_container.findViewById(R.id.header));
        headerField.setHorizontallyScrolling(false);
        headerField.setTransformationMethod(null);
        headerField.setMinLines(2);
        headerField.setMaxLines(2);
        more_container.findViewById(R.id.text1).setVisibility(View.GONE);
      } else if (type == 7) {
        more_container.findViewById(R.id.text1).setVisibility(View.GONE);
      } else {
        more_container.findViewById(R.id.text1).setVisibility(View.INVISIBLE);
      }
    }

    ImageView smallIcon = (ImageView) more_container.findViewById(R.id.notificationIcon);
    // The same pixel size is used as both width and height of the speed sign bitmap for types 0 to
    // 2.
    int size = container.getContext().getResources().getDimensionPixelSize(R.dimen.notification_icon);
    switch (type) {
      case 0 :
        // Types 0 and 1 draw on the warning image (warning true); type 2 uses the info image
        // (warning false).
        smallIcon.setImageBitmap(createSpeedSignBitmap(
            ((Warning) data).getSpeedText(), true, size));
        break;
      case 1 :
        smallIcon.setImageBitmap(createSpeedSignBitmap(
            ((Warning) data).getSpeedText(), true, size));
        break;
      case 2 :
        smallIcon.setImageBitmap(createSpeedSignBitmap(
            ((Warning) data).getSpeedText(), false, size));
        break;
      case 3 :
        smallIcon.setImageResource(R.drawable.faster_route_available_no);
        break;
      case 4 :
        smallIcon.setImageBitmap(ClientUtils.getEventBitmap((TrafficMessage) data));
        break;
      case 5:
      case 6: {
        // Types 5 and 6 get no icon; instead the linear overview is given a visible range of the
        // route.
        final TrafficMessage msg = ((TrafficMessage)data);
        LinearRouteOverviewView linearRouteView;
        linearRouteView = (LinearRouteOverviewView)more_container.findViewById(R.id.linearRouteOverview);
        NavigationService navi = AppCore.getInstance().navigation;
        DriveRoute route = navi.getRoute();
        float routeDist = navi.getTraveledDistance();
        float end = route.totalDistance;
        // Distance from the car to the far end of the message, since routeDist is how far has
        // already been travelled.
        float routeLength = msg.maxDistance - routeDist;
        // The whole rest of the route is shown when it is at most 1.2 times that distance.
        // Example: travelled 1000, total 10000, message end 9000 gives 8000 and a ratio of
        // 9000/8000 = 1.125, so the full route is shown.
        boolean showFullRoute = (end - routeDist) / routeLength <= 1.2f;
        // Otherwise the range ends 10% beyond the message. Example: travelled 1000, total 10000,
        // message end 5000 gives 4000, a ratio of 2.25, and an end of 1000 + 4400 = 5400.
        if (!showFullRoute) end = routeDist + routeLength * 1.1f;
        linearRouteView.setRouteRange(route, msg, end, showFullRoute);
        break;
      }
    }

    // Stays null for any type not listed below, in which case no body is added.
    View more = null;
    switch (type) {
      case 0 :
        more = View.inflate(context, R.layout.composite_notification_speed_camera, null);
        ((TextView) more.findViewById(R.id.bodyHeader)).setText(Util.formatResource(1090, ((Warning) data).getSpeedTextLong()));
        ((TextView) more.findViewById(R.id.bodyText)).setText(Util.getString(1091));
        break;
      case 1 :
        // Spinner position 0 is string 705 and position n is alert value n - 1; the selection is
        // read from and written back to Settings.uiTheme.
        final ArrayAdapter adapter = createSpeedAdapter(context);
        more = View.inflate(context, R.layout.composite_notification_speed_limit, null);
        ((TextView) more.findViewById(R.id.speedInfoText)).setText(Util.formatResource(1090, ((Warning) data).getSpeedTextLong()));
        (((Spinner) more.findViewById(R.id.settings_speed_values)))
            .setAdapter(adapter);
        (((Spinner) more.findViewById(R.id.settings_speed_values)))
            .setSelection(Settings.getInstance().uiTheme);
        (((Spinner) more.findViewById(R.id.settings_speed_values)))
            .setOnItemSelectedListener(createSpeedSelectedListener());
        (((Button) more.findViewById(R.id.settings_button)))
            .setOnClickListener(createSettingsListener());
        break;
      case 2 :
        more = View.inflate(context, R.layout.composite_notification_speed_camera, null);
        ((TextView) more.findViewById(R.id.bodyHeader)).setText(Util.formatResource(1090, ((Warning) data).getSpeedTextLong()));
        ((TextView) more.findViewById(R.id.bodyText)).setText(Util.getString(1091));
        break;
      case 3 : {
        NavigationService navi = AppCore.getInstance().navigation;
        RouteInfo route = (RouteInfo)data;
        // Same figures as updateViews, but here data must be a non-null RouteInfo because there is
        // no null check or exception handling.
        int elapsedTime = navi.getRemainingTime();

        more = View.inflate(context, R.layout.composite_notification_faster_route, null);
        ((TextView)more.findViewById(R.id.new_eta)).setText(Util.formatTimeAfter(elapsedTime + route.maxZoom));
        ((TextView)more.findViewById(R.id.new_time)).setText(Util.formatClock(elapsedTime + route.maxZoom, true, 1));
        ((TextView)more.findViewById(R.id.new_length)).setText(Util.formatDistanceShort(navi.getRemainingDistance() + route.minZoom));
        ((TextView)more.findViewById(R.id.old_eta)).setText(Util.formatTimeAfter(elapsedTime));
        ((TextView)more.findViewById(R.id.old_time)).setText(Util.formatClock(elapsedTime, true, 1));
        ((TextView)more.findViewById(R.id.old_length)).setText(Util.formatDistanceShort(navi.getRemainingDistance()));
        more.findViewById(R.id.routeColorMarkerNew).setVisibility(View.GONE);
        more.findViewById(R.id.routeColorMarkerCurrent).setVisibility(View.GONE);

        (((Button) more.findViewById(R.id.button_show_on_map)))
            .setOnClickListener(createShowOnMapListener());
        (((Button) more.findViewById(R.id.button_accept_route)))
            .setOnClickListener(createAcceptRouteListener());
        break;
      }
      case 7:
      {
        more = View.inflate(context, R.layout.composite_traffic_disruptions_list, null);
        // Each list row is a TrafficItem wrapping one message.
        final CompositeAdapter disruptionAdapter = new CompositeAdapter(context,  R.layout.composite_list_item_traffic_disruption);

        NavigationService navi = AppCore.getInstance().navigation;
        // profile may be null; the list is then empty and the footer shows no data age.
        TrafficSituation profile = navi.getRoute().getActiveProfile();
        ArrayList<TrafficItem> disruptions = new ArrayList<TrafficItem>();
        if (profile != null) {
          for (int i = 0; i < profile.getMessageCount(); i++) {
            TrafficMessage msg = profile.getMessage(i);
            TrafficItem item = new TrafficItem(msg);
            disruptions.add(item);
          }
          // Route legs with a category above 1 are turned into extra messages by buildSegment
          // against the current route, so they appear in the same list as the profile's own
          // messages.
          for (RouteLeg part: profile.parts) {
            if (part.category > 1) {
              TrafficMessage msg = part.buildSegment(navi.getRoute(), true);
              TrafficItem item = new TrafficItem(msg);
              disruptions.add(item);
            }
          }
        }
        // Uses TrafficItem's natural order.
        Collections.sort(disruptions);
        disruptionAdapter.addList(disruptions);
        TextView trafficInfoTextFooter = (TextView) View.inflate(context, R.layout.shop_product_footer_text, null);
        if (profile != null) {
          // Shows the data age in whole minutes, truncated by integer division: fetched 150000 ms
          // ago gives 2.
          trafficInfoTextFooter.setText(Util.formatResource(877, Integer.toString((int)((System.currentTimeMillis() - profile.getFetchTime()) / 1000L / 60L))));
        }
        trafficInfoTextFooter.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        trafficInfoTextFooter.setPadding(10, 10, 10, 10);
        // A zero-line selectable footer sits above the non-selectable age footer, spacing the list
        // from the footer text.
        TextView paddingText = new TextView(context);
        paddingText.setLines(0);
        ((ListView) more).addFooterView(paddingText, null, true);
        ((ListView) more).addFooterView(trafficInfoTextFooter, null, false);

        ((ListView) more).setAdapter(disruptionAdapter);
        ((ListView) more).setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
          @Override
          public void onItemClick(android.widget.AdapterView<?> parentView, View view, int position, long id)
          {
            // Both the Id and, for event type 9, delayIndex extras carry the message's messageId;
            // fromRoute is always true.
            Intent openTrafficDetails = ActivityIntents.createIntent((Activity) context, TrafficDetailsActivity.class);
            TrafficItem item = ((TrafficItem)parentView.getItemAtPosition(position));
            openTrafficDetails.putExtra("Id", item.getMessage().messageId);
            openTrafficDetails.putExtra("fromRoute", true);
            if (item.getMessage().eventType == 9)
              openTrafficDetails.putExtra("delayIndex", item.getMessage().messageId);
            ActivityIntents.startActivity((Activity)context, openTrafficDetails);
          }
        });
        break;
      }

      case 5:
        more = View.inflate(context, R.layout.composite_notification_flow_information, null);
        ((TextView) more.findViewById(R.id.bodyHeader)).setText(Util.getString(876));
        ((TextView) more.findViewById(R.id.bodyText)).setVisibility(View.INVISIBLE);
        break;
      case 6:
        more = View.inflate(context, R.layout.composite_notification_flow_information, null);
        ((TextView) more.findViewById(R.id.bodyHeader)).setText(Util.getString(876));
        ((TextView) more.findViewById(R.id.bodyText)).setVisibility(View.INVISIBLE);
        break;
      case 4: {
        more = View.inflate(context, R.layout.composite_notification_traffic_info, null);

        final TrafficMessage msg = ((TrafficMessage)data);
        // endTime fills the where_text row and startTime the description row; each row is removed
        // when its value is null, and startTime also when empty.
        if (msg.endTime != null) {
          ((TextView) more.findViewById(R.id.where_text)).setText(msg.endTime);
        } else {
          more.findViewById(R.id.where_text).setVisibility(View.GONE);
        }
        if (msg.startTime != null && msg.startTime.length() > 0) {
          ((TextView) more.findViewById(R.id.description_text)).setText(msg.startTime);
        } else {
          more.findViewById(R.id.description_text).setVisibility(View.GONE);
        }
        // A level of -1 hides the severity row; otherwise the row shows string 854 followed by the
        // trend name for the level.
        if (msg.level != -1) {
          ((TextView) more.findViewById(R.id.severity_text)).setText(Util.getString(854) + ": " + TrafficMessage.getTrendName(msg.level));
        } else {
          more.findViewById(R.id.severity_text).setVisibility(View.GONE);
        }

        // The avoid button only has a listener when the message is urgent; otherwise it is
        // removed.
        if (msg.urgent) {
          (((Button) more.findViewById(R.id.avoid_button))).setOnClickListener(createAvoidListener());
        } else {
          (((Button) more.findViewById(R.id.avoid_button))).setVisibility(View.GONE);
        }
        break;
      }
    }

    // The body goes into the layout's more_content group and starts hidden; expand() makes it
    // visible. Layouts without that group simply drop the body.
    if (more != null) {
      ViewGroup more_inner_container = (ViewGroup) more_container.findViewById(R.id.more_content);
      if (more_inner_container != null) {
        more_inner_container.addView(more);
        // Define not visible for slide animation start
        more_inner_container.setVisibility(View.GONE);
      }
    }

    Resources r = context.getResources();
    // Sized from two dimension resources and pinned to the right edge of the RelativeLayout
    // container.
    View clickArea = View.inflate(context, R.layout.composite_notification_dismiss_view, null);
    RelativeLayout.LayoutParams  layoutParams = new RelativeLayout.LayoutParams(
        r.getDimensionPixelSize(R.dimen.notification_click_area_width),
        r.getDimensionPixelSize(R.dimen.notification_click_area_height));
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    clickArea.setLayoutParams(layoutParams);

    this.container.addView(clickArea);

    this.container.addView(more_container);
    // The click area is added before the content but raised above it afterwards, so it stays on
    // top and receives touches in its region.
    clickArea.bringToFront();

    // Only state 1 opens the view; every other state, including a fresh hidden one, is built
    // collapsed.
    if (state != 1) {
      collapse();
    } else {
      expand();
    }
    return this.container;
  }

  /**
   * Each click flips msg.highlighted; only a flip to highlighted while navigating sends an avoid
   * request, with this object as the listener that receives the reply in onEvent. Flipping back
   * sends nothing, and an invalid notification only shows toast 1101.
   */
  private View.OnClickListener createAvoidListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (isValid()) {
          TrafficMessage msg = (TrafficMessage)data;
          msg.highlighted = !msg.highlighted;
          if (msg.highlighted) {
            if (AppCore.getInstance().navigation.isNavigating())
            {
              DriveRoute it = AppCore.getInstance().navigation.getRoute();
              // The area tag joins the situation's ids with the current route's tag.
              String areaTag = msg.situation.joinIds(it.tag);
              Request.avoidRequest(areaTag, AppCore.getInstance().mapController.getLastPosition(), it.getRouteList(), it.getOffset(), it.getState(), CompositeNotification.this);
              ((NotificationManager)AppCore.getInstance().platformCallbacks).setThreshold(16);
              ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                  // Stored in the field so onEvent can dismiss it once the avoid reply arrives.
                  progressDialog = BaseActivity.showProgressDialog(context, Util.getString(340), Util.getString(340));
                }
              });
            }
          }
        } else {
          ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
              Toast.makeText(context, Util.getString(1101),  Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    };
  }

  private View.OnClickListener createSettingsListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Opens the settings screen without checking validity.
        context.startActivity(new Intent(context, SettingsSpeedAlertsActivity.class));
      }
    };
  }

  private View.OnClickListener createShowOnMapListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A valid notification starts detour guidance; otherwise toast 1101 is shown.
        if (isValid()) {
          RouteInfo route = (RouteInfo)data;
          startDetourGuidance(route);
        } else {
          ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
              Toast.makeText(context, Util.getString(1101),  Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    };
  }

  private View.OnClickListener createAcceptRouteListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (isValid()) {
          RouteInfo route = (RouteInfo)data;
          NotificationManager manager = (NotificationManager)AppCore.getInstance().platformCallbacks;
          // Clears the notification UI and threshold before switching routes, so no other
          // notification is left showing over the guidance screen.
          manager.hideExpandedNotification();
          manager.clearNotifications();
          manager.resetThreshold();
          // The dialog is handed to GuidanceActivity through a static field so the activity that
          // is opened next can close it.
          GuidanceActivity.progressDialog = BaseActivity.showProgressDialog(context, null, context.getString(R.string.PROGRESSPOPUP_CALCULATING_DETOUR));
          // A route with a subtitle is switched to by that value; without one, switchRoute is
          // called with null and true instead.
          if (route.subtitle != null) {
            AppCore.getInstance().navigation.switchRoute(route.subtitle, false, false);
          } else {
            AppCore.getInstance().navigation.switchRoute(null, true, false);
          }
          Intent openGuidance = new Intent(context, GuidanceActivity.class);
          openGuidance.putExtra("guidance", true);
          context.startActivity(openGuidance);
        } else {
          ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
              Toast.makeText(context, Util.getString(1101),  Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    };
  }

  private AdapterView.OnItemSelectedListener createSpeedSelectedListener() {
    return new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Settings settings = Settings.getInstance();
        settings.uiTheme = position;
        settings.scheduleSave();
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    };
  }


  /**
   * Builds string 705 followed by one "+ value unit" entry per alert value, using the mph values
   * and string 143 for imperial units, otherwise the km/h values and string 144. Example: values 5
   * and 10 give entries "+ 5 " and "+ 10 " each followed by the unit string.
   */
  private ArrayAdapter createSpeedAdapter(Context context) {
    final ArrayAdapter adapter = new ArrayAdapter(context,
        android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);

    Settings settings = Settings.getInstance();
    adapter.add(Util.getString(705));
    final String speedUnit;
    final int[] speedValues;
    if (settings.isImperialUnits()) {
      speedValues = SettingsSpeedAlertsActivity.mphAlertValues;
      speedUnit = Util.getString(143);
    } else {
      speedValues = SettingsSpeedAlertsActivity.kmhAlertValues;
      speedUnit = Util.getString(144);
    }
    for (int speed: speedValues) {
      adapter.add("+ " + speed + " " + speedUnit);
    }

    // Do not store the adapter in class. The view will become dettached
    return adapter;
  }

  /**
   * Make sure no updates are done from the data thread anymore...
   */
  public void clearContainer() {
    // updateViews returns at once while this is null; the next createView sets a new container.
    container = null;
  }

  public void dismiss() {
    // onDismissed runs before any field is reset so it can still read the payload.
    onDismissed();
    dismissed = true;
    expanded = false;
    clearContainer();
    // -1 places this notification after those with non-negative priority in compareWith.
    priority = -1;
  }

  /**
   * Types 0 and 2 record the Warning's camera position in the manager under two different setters;
   * type 3 sets the current route's selectedIndex to the RouteInfo's tolerance when a route
   * exists; other types do nothing.
   */
  private void onDismissed() {
    switch (type) {
      case 0 :
        ((NotificationManager)AppCore.getInstance().platformCallbacks).setDismissedWarningPosition(((Warning) data).cameraPosition);
        break;
      case 2 :
        ((NotificationManager)AppCore.getInstance().platformCallbacks).setDismissedDistancePosition(((Warning) data).cameraPosition);
        break;
      case 3 : {
        NavigationService navi = AppCore.getInstance().navigation;
        RouteInfo routeInfo = (RouteInfo)data;
        DriveRoute route = navi.getRoute();
        if (route != null) {
          route.selectedIndex = routeInfo.tolerance;
        }
        break;
      }
    }
  }

  @Override
  public boolean equals(Object otherData) {
    if (otherData instanceof CompositeNotification) {
      CompositeNotification notification = (CompositeNotification) otherData;
      switch (type) {
        case 0 :
        case 1 :
        case 2 :
        case 3 :
        case 5 :
        case 6 :
          return notification.type == type;
        case 4 :
        default :
          return false;
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Every instance hashes to the same value, and with Java assertions enabled the call throws
    // AssertionError.
    assert false : "hashCode not designed";
    return 42; // any arbitrary constant will do 
  }

  /**
   * Sets the panel's height to the measured height of the container's sixth ancestor minus 120
   * pixels, so it depends on that exact nesting depth and on that ancestor having been measured.
   * Example: an ancestor measured at 1000 gives a panel height of 880.
   */
  public void expand() {
    ViewGroup.LayoutParams params = ((ViewGroup)container.getParent()).getLayoutParams();
    ViewGroup viewToMeasure = (ViewGroup)container.getParent().getParent().getParent().getParent().getParent().getParent();
    params.height = viewToMeasure.getMeasuredHeight() - 120;
    ((ViewGroup)container.getParent()).setLayoutParams(params);

    container.findViewById(R.id.lower_drop_shadow).setVisibility(View.VISIBLE);
    container.findViewById(R.id.arrow_down).setVisibility(View.VISIBLE);
    container.findViewById(R.id.more_outer_content).setVisibility(View.VISIBLE);
    container.findViewById(R.id.more_content).setVisibility(View.VISIBLE);
    container.findViewById(R.id.arrow_up).setVisibility(View.INVISIBLE);
    expanded = true;
  }

  /**
   * Returns the panel to WRAP_CONTENT and hides the body. The arrows and the outer body are
   * null-checked so layouts without them still collapse, but lower_drop_shadow is not, so every
   * layout must contain it.
   */
  public void collapse() {
    View arrow_v = container.findViewById(R.id.arrow_down);
    View arrow_o = container.findViewById(R.id.arrow_up);
    
    
    ViewGroup.LayoutParams params = ((ViewGroup)container.getParent()).getLayoutParams();
    params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
    ((ViewGroup)container.getParent()).setLayoutParams(params);

    container.findViewById(R.id.lower_drop_shadow).setVisibility(View.GONE);
    
    if (arrow_v != null) {
      arrow_v.setVisibility(View.INVISIBLE);
      arrow_o.setVisibility(View.VISIBLE);
    }
    View more_content = container.findViewById(R.id.more_outer_content);
    if (more_content != null) {
      more_content.setVisibility(View.GONE);
      container.findViewById(R.id.more_content).setVisibility(View.GONE);
    }
    expanded = false;
  }

  public int getPriority() {
    return priority;
  }

  /**
   * Debug mode only checks dismissal; otherwise each type adds its own conditions and dismissal is
   * checked last. Example for type 1: speed 95, warning speed 90, navigation limit 90, shown 5
   * seconds ago gives true; after more than 7 seconds it gives false.
   */
  public boolean isValid() {
    // Debug mode disables all notification restrictions
    if (DebugPreferences.getInstance(context).isNotificationDebugEnabled()) {
      return !dismissed;
    }
    boolean valid = true;
    switch (type) {
      case 0 :
        // Without a position fix the speed counts as 0, so type 0 is only valid while moving
        // faster than the warning speed.
        valid &= (AppCore.getInstance().mapController.getLastPosition() != null ? AppCore.getInstance().mapController.getLastPosition().speed : 0.0f) > ((Warning) data).speed;
        valid &= ((Warning) data).getCameraDistance() > 0;
        break;
      case 2 :
        valid = true;
        valid &= ((Warning) data).getCameraDistance() > 0;
        break;
      case 1 : {
        float movSpeed = (AppCore.getInstance().mapController.getLastPosition() != null ? AppCore.getInstance().mapController.getLastPosition().speed : 0.0f);
        int minSpeedLimit = AppCore.getInstance().navigation.getSpeedLimit();
        // The navigation's current speed limit must equal the warning's speed, so a change of
        // limit ends this notification.
        valid &= minSpeedLimit == ((Warning) data).speed;
        valid &= movSpeed > ((Warning) data).speed;
        // Only allow displaying for 7 seconds
        valid &= lastShownTime == -1 || lastShownTime + 7 * 1000 >= System.currentTimeMillis();
        break;
      }
      case 3 : {
        // Valid while the route point index is below warningWindow minus 2. Example: a
        // warningWindow of 50 allows indexes up to 47.
        valid &= AppCore.getInstance().navigation.getPointIndex() < ((RouteInfo) data).warningWindow - 2;
      }
        break;
      case 4 : {
        float carLocation = AppCore.getInstance().navigation.getTraveledDistance();
        final TrafficMessage msg = ((TrafficMessage)data);
        valid &= lastShownTime == -1 || lastShownTime + 15 * 1000 >= System.currentTimeMillis();
        // Type 4 stays valid only until the car passes the message's maxDistance, and for at most
        // 15 seconds after it was shown.
        valid &= msg.maxDistance - carLocation > 0;
        break;
      }
      case 5 :
      case 6 : {
        float carLocation = AppCore.getInstance().navigation.getTraveledDistance();
        final TrafficMessage msg = ((TrafficMessage)data);
        // Types 5 and 6 end once the car passes minDistance; reaching it exactly still counts as
        // valid.
        valid &= msg.minDistance - carLocation >= 0;
        valid &= lastShownTime == -1 || lastShownTime + 15 * 1000 >= System.currentTimeMillis();
        break;
      }
      case 7: {
        // Here the payload is the NavigationService itself; a missing route or active profile
        // makes the notification invalid.
        NavigationService navi = (NavigationService)data;
        DriveRoute route = navi.getRoute();
        valid = route != null && route.getActiveProfile() != null;
        valid &= lastShownTime == -1 || lastShownTime + 7 * 1000 >= System.currentTimeMillis();
        break;
      }
      default:
        break;
    }
    // Dismissal overrides every rule above.
    valid &= !dismissed;
    return valid;
  }

  public boolean isExpanded() {
    return expanded;
  }

  /**
   * Scales the chosen image into a size by size square and draws the limit text centred at 116/255
   * of the size horizontally. Example: size 255 puts the text centre at x 116, and a text height
   * of 20 puts the baseline at y 126.
   */
  public static Bitmap createSpeedSignBitmap(String limit, boolean warning, int size) {
    Resources res = ((ResourceStrings)Services.stringTable).getResources();
    Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(result);
    Bitmap speedImage;
    if (warning) {
      speedImage = BitmapFactory.decodeResource(res, R.drawable.speed_camera_warning_no);
    } else {
      speedImage = BitmapFactory.decodeResource(res, R.drawable.speed_camera_info_no);
    }
    c.drawBitmap(speedImage, null, new Rect(0, 0, size, size), null);

    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setColor(Color.BLACK);
    int textSize = res.getDimensionPixelSize(R.dimen.speed_sign_text_size);
    // Smaller text for limits with more than two digits
    if (limit.length() > 2) textSize -= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, res.getDisplayMetrics());
    paint.setTextSize(textSize);
    Rect bounds = new Rect();
    paint.getTextBounds(limit, 0, limit.length(), bounds);
    c.drawText(limit, size * 116.0f / 255.0f,
            size * 116.0f / 255.0f + bounds.height() / 2, paint);
    return result;
  }

  public void resetShownTime() {
    // Restarts the display windows in isValid; the next createView or markShown starts them again.
    lastShownTime = -1;
  }

  public void markShown() {
    lastShownTime = System.currentTimeMillis();
  }

  public void setData(Object data) {
    this.data = data;
  }

  public int compareWith(CompositeNotification another) {
    // Larger priority sorts first; between equal priorities the other notification's payload is
    // assumed to be of the same class as this one's.
    int highPrio = another.priority - priority;
    if (highPrio != 0) return highPrio;
    switch (type) {
      case 0 :
      case 2 : {
        // Types 0 and 2 put the nearer camera first. Example: camDistance 300 against 500 gives
        // -200, so this one comes first.
        int first = ((Warning) data).camDistance - ((Warning) another.data).camDistance;
        if (first != 0) return first;
        break;
      }
      case 4 :
      case 5 :
      case 6 : {
        final TrafficMessage msg = (TrafficMessage)data;
        final TrafficMessage oMsg = (TrafficMessage)another.data;

        float second = msg.minDistance - oMsg.minDistance;
        // The float gap is reduced to its sign so a fraction such as 0.5 is not truncated to 0; a
        // smaller minDistance comes first, and on a tie a higher level comes first.
        if (second != 0) return second > 0 ? 1 : -1;
        int first = oMsg.level - msg.level;
        if (first != 0) return first;
        break;
      }
    }
    // The last tie-breaker puts the larger creation id first. Example: ids 5 and 3 give 3 - 5 =
    // -2, so id 5 comes first.
    return (int) (another.createdTime - createdTime);
  }

  public int getState() {
    return state;
  }

  public ViewGroup getContainer() {
    return container;
  }

  /**
   * Copies elements from an other <code>CompositeNotification </code> of the
   * same type on which the content is based.
   * 
   * @param otherData
   *          the element to copy attributes from
   */
  public void copyFrom(CompositeNotification otherData) {
    // Type, priority, state, views and shown time stay as they are; only content and creation id
    // are taken over.
    this.header = otherData.header;
    this.text = otherData.text;
    this.createdTime = otherData.createdTime;
    this.data = otherData.data;
  }

  @Override
  public String toString() {
    // Calls isValid, so the text reflects the current position and navigation state at the moment
    // it is built.
    return "Type: " + type + " priority: " + priority + " state: " + state + " valid " + isValid();
  }

  @Override
  public void onByteEvent(Request source, int key, byte value, Object data) {
    // Byte events are passed straight to AppCore's listener with their value and data.
    AppCore.getInstance().notifyListener(value, data);
  }

  /**
   * A null route does nothing. The panel is hidden and this notification dismissed (action 3) on
   * the UI thread, while the guidance activity is started at once from the calling thread with the
   * route passed as a registry key.
   */
  private void startDetourGuidance(RouteInfo route) {
    if (route != null) {
      ((NotificationManager)AppCore.getInstance().platformCallbacks).setThreshold(16);
      ((Activity)context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ((Activity) context).findViewById(R.id.expandedNotificationPanel).setVisibility(View.GONE);
          handleAction(context, 3);
        }
      });
      Intent showRouteOverview = new Intent((Activity) context, GuidanceActivity.class);
      showRouteOverview.putExtra("detourInfo", ObjectRegistry.register(route));
      showRouteOverview.putExtra("detour", true);
      showRouteOverview.putExtra("overview", true);
      ((Activity) context).startActivity(showRouteOverview);
    }
  }

  @Override
  public void onEvent(Request source, int code, Object data) {
    // The reply data is an Object array of title, description, RouteInfo and skipped message ids,
    // in that order.
    Object[] details = (Object[])data;
    final String title = (String)details[0];
    final String description = (String)details[1];
    final RouteInfo route = (RouteInfo)details[2];
    final int[] skipped = (int[])details[3];
    // The progress dialog is closed before either outcome is handled.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    // A non-null title means the request produced a message to show in a dialog rather than a
    // detour.
    if (title != null) {
      ((Activity)context).runOnUiThread(new Runnable() {
        @Override
        public void run()
        {
          ((BaseActivity)context).showDialog(title, description);
        }
      });
    } else {
      // Skipped ids are removed from the message's situation before guidance starts, so they drop
      // out of the traffic data.
      if (skipped != null) {
        final TrafficMessage msg = ((TrafficMessage)this.data);
        for (int i = 0; i < skipped.length; i++) {
          msg.situation.removeMessageById(skipped[i]);
        }
      }
      startDetourGuidance(route);
    }
  }

  public int getType() {
    return type;
  }
}

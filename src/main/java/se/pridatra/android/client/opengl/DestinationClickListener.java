/*
 * Handles a tap on a map popup button. It is built either for a traffic message, which opens the
 * traffic details screen, or for a page together with an action. onClick first updates the hosting
 * ShowMapActivity's icon or detail panel, then runs the chosen action. The view's context must be
 * a BaseActivity.
 */
package se.pridatra.android.client.opengl;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import java.io.IOException;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.android.client.Tracker;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.DestinationInfoActivity;
import se.pridatra.android.client.activity.ShowMapActivity;
import se.pridatra.android.client.activity.TrafficDetailsActivity;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.core.AppCore;
import se.pridatra.model.DestinationStore;
import se.pridatra.model.Page;
import se.pridatra.route.TrafficMessage;
import se.pridatra.request.Favourites;

public class DestinationClickListener implements View.OnClickListener {

	/**
	 * Left null by the traffic constructor; onClick checks trafficEvent first, so those listeners
	 * never switch on action.
	 */
	private Page destination;
	private MapAction action;
	private Activity activity;
	private TrafficMessage trafficEvent;
	String tag = "DestinationClickListener";
	
	enum MapAction {
		ADD_STOP,
		CALCULATE_ROUTE,
		SAVE_FAVOURITE,
		DELETE_FAVOURITE,
		/**
		 * NONE has no case in the switch, so it only hides the detail panel.
		 */
		SHOW_DEST_INFO, NONE
	}
	
	public DestinationClickListener(Activity activity, TrafficMessage trafficEvent) {
		this.activity = activity;
		this.trafficEvent = trafficEvent;
	}
	
	public DestinationClickListener(Activity activity, Page destination, MapAction action) {
		this.activity = activity;
		this.destination = destination;
		this.action = action;
	}
	
	public void onClick(View v) {
		
		// Throws ClassCastException if the view is not hosted in a BaseActivity.
		BaseActivity parent = (BaseActivity) v.getContext();
		
		boolean isShowMapActivity = parent instanceof ShowMapActivity;
		
		// The two favourite actions swap the list icon. Every other action hides the panel,
		// including traffic listeners, whose action is null.
		if (isShowMapActivity) {
			if (action == MapAction.SAVE_FAVOURITE) {
				((ShowMapActivity)parent).setListIcon(parent.getResources().getDrawable(R.drawable.favourite_map_selected));
			} else if (action == MapAction.DELETE_FAVOURITE) {
				((ShowMapActivity)parent).setListIcon(parent.getResources().getDrawable(R.drawable.favourite_map_disabled));
			} else {
				((ShowMapActivity)parent).hideDetailPanel();
			}
		}
		
		if (trafficEvent != null) {
			// Type 9 is logged as a traffic flow; every other type is logged as an incident.
			if (trafficEvent.eventType == 9) {
				Tracker.logEvent(parent, "Clicked traffic flow in map");
			} else {
				Tracker.logEvent(parent, "Clicked traffic incident in map");
			}
			Intent intent = ActivityIntents.createIntent(activity, TrafficDetailsActivity.class);
			// Only the int key from the registry goes into the intent, not the message itself.
			int key = ObjectRegistry.register(trafficEvent);
			intent.putExtra("key", key);
			intent.putExtra("disableMap", true);
			
			ActivityIntents.startActivity(activity, intent);
		} else {
			// For listeners built with a page, action must not be null, because switching on null
			// throws NullPointerException.
			switch (action) {
			case CALCULATE_ROUTE:
				Tracker.logEvent(parent, "Drive to from Map popup");
				// Stores the destination on the activity before route calculation starts.
				parent.destination = destination;
				GuidanceDelegate.getInstance().navigate(parent, destination, false, 0);
				break;
			case ADD_STOP:
				// More than 9 routes counts as full: with 10 the message is shown, with 9 the stop
				// is added. If navigation, the route or the route list is null, the stop is added
				// anyway.
				if (AppCore.getInstance().navigation != null && AppCore.getInstance().navigation.getRoute() != null && AppCore.getInstance().navigation.getRoute().getRoutes() != null && AppCore.getInstance().navigation.getRoute().getRoutes().size() > 9) {
					parent.showMessage(R.string.TRAVELPLAN_YOUR_ITINERARY_IS_FULL);
					break;
				}
				GuidanceDelegate.getInstance().addWaypoint(parent, destination);
				break;
			case SAVE_FAVOURITE:
				// Saves only when no matching favourite exists. A null or empty name is replaced
				// by the localized approximate position text, and type is set to 4 before storing.
				// The event is logged in both cases.
				if (Favourites.getStore().findMatch(destination) == null) {
					String name = destination.getDisplayName();
					if (name == null || "".equals(name)) {
						name = parent.getString(R.string.GENERAL_CURRENT_APPROXIMATE_POSITION);
					}
					destination.setName(name);
					destination.type = 4;
					Favourites.getInstance().addDestination(destination);
					if (isShowMapActivity) {
						((ShowMapActivity)parent).reloadMap();
					}
				}
				Tracker.logEvent(parent, "Save favourite from current position");
				break;
			case DELETE_FAVOURITE:
				// An IOException from removal is logged at debug level, and the map is still
				// reloaded. The casts below are unconditional, so this action needs a
				// ShowMapActivity host.
				DestinationStore store = Favourites.getStore();
				Page match = store.findMatch(destination);
				if (match != null) {
					try {
						store.remove(match);
					} catch (IOException e) {
						Log.d(tag, "Exception deleting favourite. " + e.getLocalizedMessage() );
					}
				}
				((ShowMapActivity)parent).reloadMap();
				((ShowMapActivity)parent).hideDetailPanel();
				break;
			case SHOW_DEST_INFO:
				// Type 10 is logged as a custom point; every other type as a POI.
				if (destination.type == 10) {
					Tracker.logEvent(parent, "Clicked custom point in map");
				} else {
					Tracker.logEvent(parent, "Clicked poi in map");
				}
				Intent intent = ActivityIntents.createIntent(activity, DestinationInfoActivity.class);
				// Both detail screens receive disableMap set to true.
				intent.putExtra("disableMap", true);
				DestinationInfoActivity.putPage(intent, destination);
				
				ActivityIntents.startActivity(activity, intent);
				break;
			}
		}
	}

}

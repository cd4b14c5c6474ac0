/*
 * Turns navigation events (camera warnings and distances, data changes, route and traffic
 * messages, the end of a trip) into CompositeNotification objects with type codes 0 to 7. It
 * queues them on the UI thread of the listener's Activity. The list is kept sorted, and only its
 * head is shown or refreshed. A low-priority UpdateThread posts processNotifications to the UI
 * thread once a second until the list empties. Dismissed camera positions suppress repeat
 * warnings, and a priority threshold holds back notifications that rank too low.
 */
package se.pridatra.android.client.util;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.Tracker;
import se.pridatra.android.client.widget.CompositeNotification;
import se.pridatra.core.AppCore;
import se.pridatra.core.NavigationService;
import se.pridatra.core.model.AbstractNotificationManager;
import se.pridatra.model.GeoPoint;
import se.pridatra.route.RouteInfo;
import se.pridatra.route.TrafficMessage;
import se.pridatra.support.Services;
import se.pridatra.util.SpeedWarner;
import se.pridatra.util.Util;
import se.pridatra.util.Warning;

public class NotificationManager extends AbstractNotificationManager{

	/**
	 * Sorted after every insert, so index 0 is the notification processNotifications acts on.
	 * findByView and findByDismissButton only look at the first two entries.
	 */
	private ArrayList<CompositeNotification> notifications = new ArrayList<CompositeNotification>();
	private NotificationListener listener = null;
	/**
	 * The same Runnable is reused for each thread that startUpdates creates.
	 */
	private UpdateThread updateThread = null;
	/**
	 * Non-null only while an update loop is running; startUpdates checks this to avoid a second
	 * thread.
	 */
	private Thread thread = null;
	static final AtomicLong idSequence = new AtomicLong();
	/**
	 * Camera positions the user dismissed. A warning at an equal position is dropped; one at a
	 * different position clears the field and is shown.
	 */
	private GeoPoint dismissedWarningPosition = null;
	private GeoPoint dismissedDistancePosition = null;
	/** 
	 * Notifications are only activated when their priority is at least this value.
	 */
	private int threshold = 0;

	public NotificationManager(){
		this.updateThread = new UpdateThread();
	}
	
	/**
	 * Returns true only when it started a new thread. It returns false if a thread is already
	 * running or the list is empty, in which case queueNotification processes the list at once.
	 */
	public boolean startUpdates() {
		if (this.thread==null && notifications.size()>0) {
			this.updateThread.running = true;
			this.thread = new Thread(this.updateThread);
			this.thread.setPriority(Thread.MIN_PRIORITY);
			this.thread.start();
			
			return true;
		}
		
		return false;
	}
	
	public void stopUpdates() {
		if (this.thread!=null) {
			// running is cleared before interrupting, so the loop exits when the sleep is woken.
			// Setting thread to null lets a later startUpdates start afresh.
			this.updateThread.running = false;
			this.thread.interrupt();
			this.thread = null;
		} 
	}
	
	public void setListener(NotificationListener listener) {
		this.listener = listener;
	}
	
	public static long nextId() {
		return idSequence.getAndIncrement();
	}
	
	public void setDismissedDistancePosition(GeoPoint pos){
		Services.logger.debug("AndroidNotificationManager.setDismissedCameraDistancePosition "+pos);
		this.dismissedDistancePosition  = pos;
	}
	

	public void setDismissedWarningPosition(GeoPoint dismissedCameraPosition) {
		Services.logger.debug("AndroidNotificationManager.setDismissedCameraWarningPosition "+dismissedCameraPosition);
		dismissedWarningPosition  = dismissedCameraPosition;
	}

	public void clearDismissedWarningPosition(){
		dismissedWarningPosition = null;
	}
	
	@Override
	public void onCameraWarning(Warning warning) {
		Services.logger.debug("AndroidNotificationManager.insertCameraWarning "+warning);
		// Example: after dismissing at P, a warning at P is ignored. A warning at Q clears the
		// dismissal, so a later warning at P shows again.
		if (dismissedWarningPosition==null || !warning.cameraPosition.equals(dismissedWarningPosition)){
			dismissedWarningPosition  = null;

			String title = 
				Util.getString(128);
			String message = 
				warning.getDistanceText();
			CompositeNotification notificationDataStruct = 
				new CompositeNotification(0, title, message);
			notificationDataStruct.setData(warning);
			queueNotification(notificationDataStruct);
		}
	}
	
	@Override
	public void onDataChanged(Warning warning) {
		// Queued without any dismissal check, and speed warnings are suppressed afterwards.
		String title = Util.getString(1089);
		CompositeNotification notificationDataStruct = new CompositeNotification(1, title, null);
		notificationDataStruct.setData(warning);
		queueNotification(notificationDataStruct);
		SpeedWarner.suppressWarnings();
	}
	
	@Override
	public void onCameraDistance(Warning warning) {
		Services.logger.debug("AndroidNotificationManager.insertCameraDistance dismissedCameraPosition:"+dismissedDistancePosition+" "+warning);
		if (dismissedDistancePosition==null || !warning.cameraPosition.equals(dismissedDistancePosition)){
			dismissedDistancePosition = null;
			String title = Util.getString(128);
			String message = warning.getDistanceText();
			CompositeNotification notificationDataStruct = new CompositeNotification(2, title, message);
			notificationDataStruct.setData(warning);
			queueNotification(notificationDataStruct);	
		}
	}

	@Override
	public void onStart() {
		// Clear the dismissed camera distance position so the next distance warning can be displayed.
		dismissedDistancePosition = null;
	}

	@Override
	public void onBinaryEvent(RouteInfo routeInfo) {
		String title = routeInfo.title;
		// The absolute value means a negative maxZoom formats the same as a positive one.
		String time = Util.formatClock(Math.abs(routeInfo.maxZoom), false, 1);
		String message = Util.formatResource(1092, time);
		CompositeNotification notificationDataStruct = new 
			CompositeNotification(3, title, message);
		notificationDataStruct.setData(routeInfo);
		queueNotification(notificationDataStruct);
	}
		
	@Override
	public void onStateEvent(TrafficMessage message) {
		String s1 = message.toString();
		String s2 = message.getDistanceText();
		
		// Messages of level 0 or 1 produce no notification.
		if(message.level>1){
			CompositeNotification notificationDataStruct = new CompositeNotification(4, s1, s2);
			notificationDataStruct.setData(message);
			queueNotification(notificationDataStruct);
		}
	}

	@Override
	public void onStateChanged(TrafficMessage message) {
		String s1 = message.toString();
		String s2 = message.getDistanceText();
		
		// Default changed
		CompositeNotification notificationDataStruct = new 
			CompositeNotification(6, s1, s2);
		// Level 3 becomes type 5 and every other level type 6. toggleExpanded refuses to toggle
		// both types.
		if (message.level==3)
			notificationDataStruct = new 
				CompositeNotification(5, s1, s2);
		
		notificationDataStruct.setData(message);
		queueNotification(notificationDataStruct);
	}

	@Override
	public void onStop() {
		NavigationService nav = AppCore.getInstance().navigation;
		int travelTime = nav.getTrafficDelay();
		int minutes = travelTime/60;
		int seconds = nav.getMessageCount(2);
		// A notification is queued only when a last route exists and either the delay is positive
		// or the message count for kind 2 is nonzero.
		if(nav.getRoute().getLastRoute()!=null && (travelTime>0 || seconds!=0)){
			String time = Util.formatDuration(travelTime);
			String title = Util.formatResource(858, time);
			String distance = Util.getString(873);

			CompositeNotification notificationDataStruct = 
				new CompositeNotification(7, title, distance);
			notificationDataStruct.setData(nav);
			queueNotification(notificationDataStruct);
			return;
		}
		Util.getString(874);
	}

	/**
	 * The lock covers only the enqueue call; the Runnable runs later on the UI thread. Without a
	 * listener the entry is still stored: remove then add replaces an equal entry and puts it
	 * last, and it waits for later processing.
	 */
	private synchronized void queueNotification(final CompositeNotification notification) {
		if(this.listener==null){
			Services.logger.error("Insert notification failed. No listener.");
			this.notifications.remove(notification);
			this.notifications.add(notification);
		}else{
			((Activity)listener.getContext()).runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// Three cases follow. A visible head equal to the new notification is
					// refreshed in place. A collapsed head that ranks after the new one is reset
					// and sent action 2 before the merge. Otherwise the notification is merged or
					// appended.
					CompositeNotification first = notifications.size() > 0? notifications.get(0) : null;
					
					// States 0 and 1 are the visible ones, matching the front and expanded panels
					// hidden in dismissNotification.
					if(first != null && (first.getState() == 0 || first.getState() == 1) && first.equals(notification)) {
		            	// If currently visible and the same as the new one, update it with the new data.
		            	first.copyFrom(notification);
		            	first.handleAction(listener.getContext(), 5);
		            } else if(first != null && !first.isExpanded() && first.compareWith(notification) > 0) {
		            	// The first notification ranks after the new one: deactivate it.
		            	first.resetShownTime();
		            	first.handleAction(listener.getContext(), 2);
		            	// Only one notification of each type may be handled at a time. Replace if necessary
		                int i = notifications.indexOf(notification);
		                // indexOf uses equals, so a notification equal to a queued one updates
		                // that entry instead of adding a duplicate.
		                if(i != -1) {
		                    notifications.get(i).copyFrom(notification);
		                }else{
		                	// Notification not existing. Adding it to the list.
		                	notifications.add(notification);
		                }
		            } else {
		                // Only one notification of each type may be handled at a time. Replace if necessary
		                int i = notifications.indexOf(notification);
		                if(i != -1) {
		                    notifications.get(i).copyFrom(notification);
		                }else{
		                	// Notification not existing. Adding it to the list.
		                	notifications.add(notification);
		                }
		            }
		            // Sorting puts the highest-ranked notification at index 0 for
		            // processNotifications.
		            Collections.sort(notifications);
		            // A newly started thread processes on its first tick; otherwise the list is
		            // processed right away.
		            if(!startUpdates()) {
		                processNotifications();
		            }
				}
			});
			
		}
	}
	
	/**
	 * Called from the update thread and posted to the UI thread because the processing touches
	 * views. Without a listener, the loop is stopped instead.
	 */
	private void scheduleUpdate() {
		if(this.listener!=null) {
			((Activity)listener.getContext()).runOnUiThread(new Runnable(){
				@Override
				public void run() {
					processNotifications();
				}
			});
		} else {
			stopUpdates();
		}
	}


	/**
	 * Walks from the head and acts on at most one notification per call. Invalid entries in front
	 * are dismissed and removed. Example: with [invalid A, B of priority 2] and threshold 3, A is
	 * removed, B is not shown, and the walk stops, so B waits until the threshold drops.
	 */
	private void processNotifications() {
		synchronized(this){
			Iterator<CompositeNotification> iter = this.notifications.iterator();	
			while (iter.hasNext()){
				CompositeNotification notification = iter.next();
				// A visible notification is updated and keeps new notifications from being shown
				if ((notification.getState() == 0 && notification.isValid()) ||
						notification.getState() == 1) {
					if(this.listener != null) {
					  notification.handleAction(this.listener.getContext(), 5);
					}
					// A visible notification stops the walk, so nothing behind it is shown.
					break;
				}
				if(!notification.isValid()){
					this.dismissNotification(notification);
					iter.remove();
					continue;
				}
				// Show the next notification if its priority reaches the threshold
				if (this.listener != null && notification.getPriority() >= this.threshold) {
					notification.markShown();
					this.listener.onNotificationAction(notification.getType());
					if(notification.getIconCode()!=-1)
						AppCore.getInstance().dataStore.sendCommand(notification.getIconCode(), (byte)0);
					notification.handleAction(this.listener.getContext(), 0);
				}
				// Breaks even when the threshold held the notification back, so lower entries are
				// not considered.
				break;
			}
	        // Stop rendering if no more notifications
	        if(notifications.size() == 0 && this.listener != null) {
	            this.listener.finishNotifications();
	            this.stopUpdates();
	        }
        }
        
    }
	
	
	private synchronized void dismissNotification(CompositeNotification notification){
		try {
			// Only the panel matching the state (0 front, 1 expanded) is hidden. A failing view
			// lookup is logged, and action 3 is still sent.
			if (notification.getState() == 0) {
				((Activity)listener.getContext()).findViewById(R.id.frontNotificationPanel).setVisibility(View.GONE);
			}else if (notification.getState() == 1) {
				((Activity)listener.getContext()).findViewById(R.id.expandedNotificationPanel).setVisibility(View.GONE);
			}
		} catch(Exception e) {
			Log.w("AndroidNotificationManager", "Failed to dismiss notification", e);
		}
		notification.handleAction(this.listener.getContext(), 3);
	}
	
	/**
	 * Called when the front notification panel dismiss button is clicked
	 * @param view the dismiss button
	 */
	public synchronized void onDismissButtonClicked(View view){
		CompositeNotification notification = findByDismissButton(view);
		if(notification == null) {
		    // Shouldn't happen
		    Log.e("AndroidNotificationManager", "Didn't find notification for dismissbutton: " + view);
		}else{
			dismissNotification(notification);
		}
		// Runs even when no notification matched, so the next queued one can be shown.
		processNotifications();
	}

	/**
	 * Called when the front notification panel is tapped
	 * @param view the notification panel
	 */
	public synchronized void toggleExpanded(View view){
		CompositeNotification notification = findByView(view);
		if(notification == null) {
		    // Shouldn't happen
			Log.e("AndroidNotificationManager", "Didn't find notification for view: " + view);
		}else{
			if(notification.getType()==5
				 || notification.getType()==6){
            	// Toggling not allowed
            	Log.i("AndroidNotificationManager", "Toggling of flow messages not allowed.");
            	return;
			}
			// Before this one is expanded with action 1, any notification already in state 1 is
			// sent action 2, keeping one expanded at a time.
			if(notification.getState() == 0) {
				CompositeNotification previous = findByType(1);
				if(previous != null) {
					previous.handleAction(listener.getContext(), 2);
				}
				Tracker.logEvent((Activity)listener.getContext(),"Notification expanded");
				notification.handleAction(listener.getContext(), 1);
			} else if(notification.getState() == 1) {
				// From state 1: if another notification is in state 0, the expanded panel is
				// hidden and action 4 is sent; otherwise action 1 is sent again. Any notification
				// in state 2 then gets action 0.
				CompositeNotification newFront = findByType(0);
				CompositeNotification newExpanded = findByType(2);
				if(newFront != null) {
					((Activity)listener.getContext()).findViewById(R.id.expandedNotificationPanel).setVisibility(View.GONE);
					notification.handleAction(listener.getContext(), 4);
				}else {
					Tracker.logEvent((Activity)listener.getContext(),"Notification expanded");
					notification.handleAction(listener.getContext(), 1);
				}
				if(newExpanded != null) {
					newExpanded.handleAction(listener.getContext(), 0);
				}
			}
		}
	}

	/**
	 * Lookup notification in list based on notification state
	 * @param type The state of the notification
	 * @return Notification or null of not found
	 */
	private CompositeNotification findByType(int type) {
		Iterator<CompositeNotification> iter = this.notifications.iterator();	
		while (iter.hasNext()){
			CompositeNotification notification = iter.next();
			// Compares the state, not the type, and returns the first match in sorted order.
			if(notification.getState() == type) {
				return notification;
			}
		}
		return null;
	}
	
	/**
	 * Lookup notification in list based on view container
	 * @param view the root container view of a notification
	 * @return the notification at hand or null on failure
	 */
	private CompositeNotification findByView(View view) {
	    // Matches by container identity against the first two entries only.
	    if(!this.notifications.isEmpty() &&
	            view == this.notifications.get(0).getContainer()) {
	        return this.notifications.get(0);
	    }else if(this.notifications.size() > 1 &&
	            view == this.notifications.get(1).getContainer()) {
	        return this.notifications.get(1);
	    }
	    return null;
	}

	/**
	 * Lookup notification in list based on dismiss button
	 * @param view the dismiss button
	 * @return the notification at hand or null on failure
	 */
	private CompositeNotification findByDismissButton(View view) {
	    try {
		    // Assumes the button sits three levels below the container's parent. An exception such
		    // as a null parent is logged, and null is returned.
		    if(!this.notifications.isEmpty() &&
		            view.getParent().getParent().getParent() == this.notifications.get(0).getContainer().getParent()) {
		        return this.notifications.get(0);
		    }else if(this.notifications.size() > 1 &&
		            view.getParent().getParent().getParent() == this.notifications.get(1).getContainer().getParent()) {
		        return this.notifications.get(1);
		    }
	    } catch(Exception e) {
	        Log.w("AndroidNotificationManager", "Failed to find dismiss button", e);
	    }
	    return null;
	}
	
	public void clearNotifications() {
		this.notifications.clear();
	}

	public void resetThreshold() {
		this.threshold = 0;
	}
	
	public void setThreshold(int nextThreshold) {
		this.threshold = nextThreshold;
	}
	
	/**
	 * Hides the expanded notification if there is one.
	 * 
	 * @return true if it was hidden, false if we couldn't hide it.
	 */
	public boolean hideExpandedNotification() {
	    CompositeNotification expanded = findByType(1);
	    // Needs a listener to reach the Activity's panel; without one, false is returned even if
	    // an expanded notification exists.
	    if(expanded != null && this.listener!=null) {
	        ((Activity)listener.getContext()).findViewById(R.id.expandedNotificationPanel).setVisibility(View.GONE);
	        expanded.handleAction(listener.getContext(), 3);
	        return true;
	    }
	    return false;
	}

	/*
	 * Update thread
	 */
	
	class UpdateThread implements Runnable {
		/**
		 * Written from the caller's thread and read on the update thread, so volatile makes the
		 * stop visible.
		 */
		private volatile boolean running = false;

		@Override
		public void run() {
			while(this.running){
				scheduleUpdate();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.w("AndroidNotificationManager", "Interrupted update thread sleep.", e);
					// An interrupt while running is still set only logs and continues the loop.
					if (!this.running) break;
				}
			}
		}
	}


}

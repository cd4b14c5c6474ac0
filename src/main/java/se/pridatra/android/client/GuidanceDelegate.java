/*
 * Single shared receiver of drive and route events, and the place that starts route requests from
 * the UI. Drive callbacks are turned into Message objects posted to the handler set with
 * setHandler, so screens process them on that handler's thread. A route request runs navigate,
 * then an optional GPS dialog, then routeTo, then either an immediate routeByCar or a wait dialog
 * with a background task polling for a usable position. routeByCar then calls startDetour. The
 * request's answer arrives in onRouteUpdate or onRouteEvent, which dismiss the shared progress
 * dialog and open the next screen for the remembered activity. The fields activity,
 * progressDialog, currentActivity, destination, waitTask and requestPending are shared across
 * these steps.
 */
package se.pridatra.android.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.Vector;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.GuidanceActivity;
import se.pridatra.android.client.activity.ShowMapActivity;
import se.pridatra.android.client.activity.TravelPlanActivity;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.device.DeviceInfo;
import se.pridatra.android.client.widget.RouteDialog;
import se.pridatra.core.AppCore;
import se.pridatra.core.Settings;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Page;
import se.pridatra.model.Route2;
import se.pridatra.model.Waypoint;
import se.pridatra.speech.DriveListener;
import se.pridatra.speech.DriveRoute;
import se.pridatra.speech.JunctionView;
import se.pridatra.route.RouteInfo;
import se.pridatra.route.TrafficMessage;
import se.pridatra.route.TrafficSituation;
import se.pridatra.request.Request;
import se.pridatra.util.Util;

public class GuidanceDelegate implements DriveListener {

	/**
	 * Created eagerly; the constructor is private, so getInstance is the only way to reach it.
	 */
	private static GuidanceDelegate instance = new GuidanceDelegate();
	/**
	 * Screen that receives the answer of the pending route request; set by routeByCar,
	 * startDetour, startReroute and setActivity, and cleared once an event or a guidance start has
	 * been delivered.
	 */
	private BaseActivity activity;
	private Handler handler;
	/**
	 * Stored by setProgress and returned by getCurrentIndex and getDistance.
	 */
	private int progressValue;
	private int progressMax;
	/**
	 * Shared by startDetour and startReroute; onRouteUpdate and onRouteEvent dismiss it and null
	 * it.
	 */
	private ProgressDialog progressDialog;
	private RouteDialog routeDialog;
	/**
	 * Screen and page remembered by routeTo so the background wait can route later without the
	 * original arguments.
	 */
	private BaseActivity currentActivity;
	private RouteWaitTask waitTask;
	private Page destination;
	/**
	 * Reset by routeTo and set by routeByCar; a finished wait routes only while it is still false,
	 * so a route already started by Continue is not requested twice.
	 */
	private boolean requestPending;
	private AlertDialog lastPositionDialog;
	private AlertDialog gpsOffDialog;

	private GuidanceDelegate() {
	}

	public static GuidanceDelegate getInstance() {
		return instance;
	}

	@Override
	public void onActiveChanged(boolean active) {
		if (handler != null) {
			handler.sendEmptyMessage(1);	
		}
	}

	@Override
	public void onTrafficSituationChanged(TrafficSituation situation) {
	}

	@Override
	public void onSegmentChanged(int segmentIndex, int segmentState) {
		// setHandler must have run before this callback, as the handler is used without a null
		// check here and in onAlert, onPositionChanged, onRouteChanged, onRouteSelected and the
		// error case of onRouteUpdate.
		Message msg = handler.obtainMessage();
		msg.what = 3;
		msg.arg1 = segmentIndex;
		msg.arg2 = segmentState;
		handler.sendMessage(msg);
	}

	@Override
	public boolean isSoundOn() {
		return true;
	}

	@Override
	public boolean isPaused() {
		return true;
	}

	@Override
	public void onAlert(final JunctionView junction) {
		Message msg = new Message();
		msg.what = 9;
		msg.obj = junction.getMedia();
		handler.sendMessage(msg);
	}

	@Override
	public void onPositionChanged(final int fix) {

		// Only fix value 5 is acted on; every other value is ignored.
		switch (fix) {
		case 5:
			// When navigation is not active, a live source is sent a command, while a playing
			// simulation is toggled to play instead.
			if (!AppCore.getInstance().navigation.active) {
				if (!AppCore.getInstance().locationSettings.simulationPlaying) {
					AppCore.getInstance().dataStore.sendCommand((byte) 36, (byte) 0);
				}
				else {
					AppCore.getInstance().dataStore.playToggle(true);
				}
			}
			// the position change is processed on the handler's thread
			Message message = handler.obtainMessage();
			message.what = 13;
			handler.sendMessage(message);

			break;
		default:
			break;
		}
	}

	@Override
	public void onFinish() {
		if (handler != null) {
			handler.sendEmptyMessage(11);
		}
	}

	@Override
	public void onSettingsChanged(final Route2 rs) {
	}

	@Override
	public void onWarning(TrafficMessage trafficMessage) {
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = 10;
			msg.obj = trafficMessage;
			handler.sendMessage(msg);
		}
	}

	@Override
	public boolean isNavigating() {
		// Returns true only when a navigation object exists and its route is active; isReady uses
		// the inverse expression.
		return AppCore.getInstance().navigation != null && AppCore.getInstance().navigation.isNavigating();
	}

	@Override
	public void stop() {	
	}

	@Override
	public void onPauseChanged(boolean paused) {
	}

	@Override
	public void start() {
	}

	@Override
	public boolean isReady() {
		return AppCore.getInstance().navigation == null || !AppCore.getInstance().navigation.isNavigating();
	}

	@Override
	public void onReset() {		
	}

	@Override
	public int getCurrentIndex() {
		// Reports the values last passed to setProgress.
		return progressValue;
	}

	@Override
	public int getDistance() {
		return progressMax;
	}

	@Override
	public void onRouteChanged(Page page) {
		Message message = new Message();
		message.what = 15;
		message.obj = page;
		handler.sendMessage(message);
	}

	@Override
	public void onRouteSelected(Page page) {
		Message message = new Message();
		message.what = 12;
		message.obj = page;
		handler.sendMessage(message);
	}

	/**
	 * Called when a route calculation has finished.
	 * 
	 * @param rs The calculated route.
	 * @param request The request that calculated the route.
	 * @param isError If a route error occured.
	 */
	@Override
	public synchronized void onRouteUpdate(DriveRoute rs, Request request, boolean isError) {
		// Dismissed before branching, so the progress dialog closes on every outcome, including a
		// null route that matches no branch.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// An error goes both to the guidance handler, carrying the route, and to the shared
		// BaseActivity event handler.
		if (isError) {
			Message message = new Message();
			message.obj = rs;
			message.what = 4;
			handler.sendMessage(message);
			BaseActivity.eventHandler.sendEmptyMessage(5);
		} else if (rs != null && rs.isModeOne()) {
			Intent routeOptionsIntent = new Intent(activity, ShowMapActivity.class);
			routeOptionsIntent.putExtra("showRoute", true);
			activity.startActivity(routeOptionsIntent);
			// If the current screen is already a map showing a mode-one route, it is finished so
			// the newly started map replaces it instead of stacking.
			if (activity instanceof ShowMapActivity && ((ShowMapActivity) activity).mapController != null && ((ShowMapActivity) activity).mapController.currentRoute != null 
					&& ((ShowMapActivity) activity).mapController.currentRoute.isModeOne())
				activity.finish();
			BaseActivity.eventHandler.sendEmptyMessage(5);
		} else if (rs != null && rs.isModeZero()) {
			// start new guidance activity
			Intent guidanceActivity = new Intent(activity, GuidanceActivity.class);
			// start the guidance activity
			activity.startActivity(guidanceActivity);
			// Only this branch clears the target; the other branches keep it for later events.
			activity = null;
		} else if (rs != null && rs.isModeThree()) { // show alternative routes
			Intent routeOptionsIntent = new Intent(activity, ShowMapActivity.class);
			routeOptionsIntent.putExtra("showAlternativeRouteOverview", true);
			activity.startActivity(routeOptionsIntent);
		}
	}

	/**
	 * Dismisses the progress dialog and passes the event on to the waiting activity.
	 */
	@Override
	public  synchronized void onRouteEvent(final DriveRoute rs, final byte tag, Object data) {
		// A failure to dismiss is logged and ignored, so the event still reaches the waiting
		// screen.
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			Log.w("AndriodGuidanceDelegate", "Failed to dismiss progressDialog", e);
		}

		//passing data to activity
		if (activity != null) {
			// Delivered once: the target is cleared right after, so later events find no screen.
			activity.onByteEvent(null, -1, tag, data);
			activity = null;
		}
	}

	public synchronized void startReroute(
			final BaseActivity activity,
			final Request request) {
		// The dialog and target are set only for an active request; for an inactive one nothing
		// changes here.
		if (request.isActive()) {
			progressDialog = BaseActivity.createProgressDialog(activity, null,
					activity.getString(R.string.INFO_REROUTING), false, true,
					new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog cancels the request.
					if (request != null) {
						request.cancel();
					}
				}
			});
			// Recorded after the dialog exists, so the answer goes to the screen showing it.
			this.activity = activity;
		}
	}

	public synchronized void startDetour(final BaseActivity activity, final Request request) {
		if (request.isActive()) {
			// the payload of the request is the route being calculated
			DriveRoute rs = (DriveRoute) request.payload;

			// the name of the destination page goes into the status message
			Vector routeList = rs.getRouteList();
			String pageName = null;
			String msg;

			// With stops, the message is built from the route state and the name of the last stop,
			// the destination; an empty list falls back to a generic detour text.
			if (routeList.size() > 0)
			{
				pageName = ((Page)routeList.elementAt(routeList.size() -1)).getName();
				msg = DriveRoute.getStateMessage(rs.state, pageName, rs.enabled);
			}
			else
			{
				msg = activity.getString(R.string.PROGRESSPOPUP_CALCULATING_DETOUR);
			}

			this.progressDialog = activity.showProgressDialog(null, msg);
			this.progressDialog.setButton(
					activity.getString(R.string.BUTTON_CANCEL),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							if (request != null) {
								request.cancel();
							}
						}
					});
			this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					if (request != null) {
						request.cancel();
					}
				}

			});
			// Back and outside touches cannot close the dialog, so the Cancel button is the user's
			// way to stop the request.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			this.progressDialog.show();
			
			this.activity = activity;
		}
	}

	/** The screen that gets the answer of a route request about to be sent: it may come before startDetour runs. */
	public synchronized void setActivity(BaseActivity activity) {
		this.activity = activity;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Called by route code to publish progress that the drive engine reads back through
	 * getCurrentIndex and getDistance.
	 */
	public void setProgress(int progressValue, int progressMax) {
		this.progressValue = progressValue;
		this.progressMax = progressMax;
	}

	/**
	 * Broadcasts that the route info has been updated.
	 * 
	 * @param ti The RouteInfo instance
	 */
	@Override
	public void onRouteInfo(RouteInfo ti) {
		// The broadcast carries no data; receivers must read the route state themselves, and
		// nothing is sent without an application context.
		Intent broadcastIntent = new Intent(ShowMapActivity.trafficUpdateAction);
		Context context = Application.getAppContext();
		if (context != null) {
			context.sendBroadcast(broadcastIntent);
		}
	}

	public void navigate(final BaseActivity activity, final Page page, boolean walking, int mode) {
		// With the GPS provider switched off the GPS-off warning shows first; a position with
		// status 2 while not tracking asks before routing from the last position.
		if (activity.getRouteSession() != null && !activity.getRouteSession().isGpsProviderEnabled()) {
			warnNoGps(activity, page, walking, mode);
		}
		else if (!AppCore.getInstance().mapController.hasConfirmedPosition() && AppCore.getInstance().mapController.getLastPosition().status == 2) {
			// Navigate using last known position dialog.
			showNoGpsDialog(activity, page, walking, mode);
		}
		else {
			routeTo(activity, page, walking, mode);
		}
	}

	public void addWaypoint(final BaseActivity activity, final Page waypoint) {
		// Assumes navigation has a route; the list is read directly.
		final Vector routes = AppCore.getInstance().navigation.getRoute().getRouteList();
		int size = routes.size();

		// Only stops from the route's offset on are checked, so stops already passed do not block
		// a new waypoint.
		for (int i = AppCore.getInstance().navigation.getRoute().getOffset(); i < size; i++) {
			Page page = (Page) routes.elementAt(i);

			// A waypoint closer than 30 distance units to any remaining stop is rejected with a
			// message and no dialog.
			if (waypoint.location.distanceTo(page.location) < 30) {
				activity.showMessage(R.string.INFO_CHOSEN_LOCATION_IS_TOO_CLOSE_TO_ANOTHER_ITEM_IN_ITINERARY);
				return;
			}
		}

		DialogInterface.OnClickListener intermediateListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final Waypoint loc = AppCore.getInstance().mapController.getLastPosition();
				// The cheapest detour is searched from the current position over the whole list,
				// starting at index 0.
				int insertIndex = findInsertIndex(loc, AppCore.getInstance().navigation.getRoute().getRouteList(), waypoint, 0);
				AppCore.getInstance().navigation.getRoute().getRouteList().insertElementAt(waypoint, insertIndex);

				Intent intent = ActivityIntents.createIntent(activity, TravelPlanActivity.class);
				// Clear-top with single-top brings an existing TravelPlanActivity to the front
				// with the Reroute extra instead of creating another.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("Reroute", true);
				ActivityIntents.startActivity(activity, intent);
			}
		};
		DialogInterface.OnClickListener finalListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A final destination is appended after every existing stop, a place the
				// intermediate search never picks.
				AppCore.getInstance().navigation.getRoute().getRouteList().add(waypoint);

				Intent intent = ActivityIntents.createIntent(activity, TravelPlanActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("Reroute", true);
				ActivityIntents.startActivity(activity, intent);
			}
		};

		AlertDialog dialog = activity.createDialog(
				activity.getString(R.string.INFO_INTERMEDIATE_OR_FINAL_QUESTION), Util.formatResource(510, waypoint.getName()), 
				R.string.BUTTON_CANCEL, null, 
				R.string.INFO_INTERMEDIATE, intermediateListener,
				R.string.INFO_FINAL, finalListener);

		dialog.show();
	}

	/**
	 * Finds the index at which inserting the target adds the shortest detour to the route.
	 */
	private int findInsertIndex(GeoPoint position, Vector route, Page target, int index) {
		// The candidate index runs from index to size - 1, so the target is always inserted before
		// an existing stop and never appended.
		int X = route.size();
		GeoPoint p = target.location;
		int min = Integer.MAX_VALUE;
		int minIndex = -1;

		for (int i = index; i < X; i++) {
			GeoPoint l1;

			// For the first stop the leg starts at the given position; for later ones it starts at
			// the previous stop.
			if (i == 0) {
				l1 = position;
			}
			else {
				l1 = ((Page) route.elementAt(i - 1)).location;
			}

			GeoPoint l2 = ((Page) route.elementAt(i)).location;

			// Extra length of going through the target, e.g. legs of 300 and 400 replacing a
			// direct 500 cost 200; the smallest cost wins, and ties keep the earlier index.
			int distance = (int) (l1.distanceTo(p) + p.distanceTo(l2) - l1.distanceTo(l2));

			if (distance < min) {
				min = distance;
				minIndex = i;
			}
		}

		// Stays -1 when the loop does not run, e.g. for an empty route.
		return minIndex;
	}

	/**
	 * Waits in the background until a usable fix exists, then routes to the remembered destination
	 * with the mode given at construction.
	 */
	private class RouteWaitTask extends AsyncTask<Boolean, Void, Boolean> {

		private final int mode;

		public RouteWaitTask(int mode) {
			this.mode = mode;
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			return waitForRoute(params);
		}

		protected Boolean waitForRoute(Boolean... params) {
			// Polls every 2 seconds; cancel(true) interrupts the sleep, the exception is
			// swallowed, and the loop condition then ends the wait with null.
			while (!isCancelled()) {
				Waypoint loc = AppCore.getInstance().mapController.getLastPosition();
				// A fix is accepted only if it is usable and its status is not 2, the same test
				// that made routeTo start waiting.
				if (loc.isUsable() && loc.status != 2) {
					return params[0];
				} else {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Boolean walking) {
			onRouteWaitDone(walking);
		}

		protected void onRouteWaitDone(Boolean walking) {
			// A null result means the wait was cancelled, and a pending request means routing has
			// already begun, so either case does nothing.
			if (!requestPending) {
				if (walking != null) {
					dismissRouteDialog();
					routeByCar(currentActivity, destination, walking, mode);
					
				}
			}
		}

	}

	@SuppressWarnings("deprecation")
	public void routeTo(BaseActivity activity, Page page, boolean walking, int mode) {
		this.currentActivity = activity;
		this.destination = page;
		// A new route to a place may start again; the flag guards only this route's wait.
		this.requestPending = false;

		final Waypoint loc = AppCore.getInstance().mapController.getLastPosition();

		float distance = loc.distanceTo(page.location);
		// Walking needs to be within 1 unit to count as arrived, driving within 50; e.g. at 30
		// units a driver gets the toast but a walker is routed.
		boolean alreadyThere = walking ? 
				(distance < 1) : (distance < 50);

		if (alreadyThere) {
			Toast.makeText(activity, R.string.INFO_YOU_ARE_ALREADY_THERE, Toast.LENGTH_LONG).show();
		} else if (!loc.isUsable() || loc.status == 2) {
			showRouteDialog(activity, page, walking, loc.isValid(), mode);
		} else {
			routeByCar(activity, page, walking, mode);
		}
	}

	public void warnNoGps(final BaseActivity activity, final Page page, final boolean walking, final int mode) {
		gpsOffDialog = activity.createDialog(activity.getString(R.string.ROUTECONFIRMATION_NO_GPS_CONNECTED_WARNING), 
				"Ihr GPS ist derzeit deaktiviert! Möchten Sie GPS jetzt aktivieren oder ohne GPS fortfahren?", 
				R.string.BUTTON_CANCEL, null, 
				R.string.BUTTON_TURN_ON_GPS, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ActivityIntents.startActivity(activity, intent);
						// Opens the location settings and at once continues routing, without
						// waiting for the user to return.
						routeTo(activity, page, walking, mode);
					}
				}, 
				R.string.GENERAL_CONTINUE, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						routeTo(activity, page, walking, mode);
					}
				});
		gpsOffDialog.show();			
	}

	public void showNoGpsDialog(final BaseActivity activity, final Page page, final boolean walking, final int mode) {
		lastPositionDialog = activity.createDialog(activity.getString(R.string.BUTTON_DRIVE), activity.getString(R.string.INFO_NO_GPS_ROUTE_USING_LAST_POSITION), 
				R.string.BUTTON_CANCEL, null, R.string.BUTTON_OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						routeTo(activity, page, walking, mode);
					}

				});
		lastPositionDialog.show();
	}

	private void routeByCar(BaseActivity activity, Page page, boolean walking, final int mode) {
		// Set before the request goes out, so a finished wait can tell that routing already
		// started.
		this.requestPending = true;
		// The answer may come before startDetour has run: the activity that gets it is known first.
		this.activity = activity;
		final Vector routeList = new Vector();
		routeList.add(page);

		Tracker.logError(activity, "Drive to");
		// Traffic alerts are requested only when driving and when enabled in settings.
		boolean showAlerts = Settings.getInstance().isShowAlerts() && !walking;
		// Walking uses detail level 7; driving uses the detail level from settings.
		Request r = AppCore.getInstance().navigation.requestRoute(null, routeList, walking ? 
				7 : 
					Settings.getInstance().detailLevel, false, null, showAlerts, false, false, mode, false);
		// getInstance returns this same object, so the progress dialog and target belong to the
		// shared delegate.
		getInstance().startDetour(activity, r);
	}

	@SuppressWarnings("deprecation")
	private void showRouteDialog(final BaseActivity activity, final Page page, final boolean walking, boolean hideDismiss, final int mode) {
		this.currentActivity = activity;

		routeDialog = createDialog(activity, activity.getString(walking ? R.string.BUTTON_WALK : R.string.BUTTON_DRIVE));
		routeDialog.setWalking(walking);
		// A valid but unusable position and no position at all get different texts, followed by a
		// common hint.
		String msg = hideDismiss ? Util.getString(802) : Util.getString(801);
		msg += "\n\n" + Util.formatResource(804, Util.getString(6));
		
		routeDialog.setMessage(msg);

		routeDialog.setIndeterminate(false);

		// Continue stops the wait and routes at once from whatever position exists.
		routeDialog.setButton(activity.getString(R.string.GENERAL_CONTINUE), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (waitTask != null) {
					waitTask.cancel(true);
				}

				Tracker.logEvent(activity, "Drive to");
				routeByCar(activity, page, walking, mode);
			}

		});

		// Cancelling only stops the wait; no route is requested.
		routeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (waitTask != null) {
					waitTask.cancel(true);
				}
			}

		});

		routeDialog.show();

		// Started after the dialog is shown; the walking flag is the task's parameter and comes
		// back as its result.
		this.waitTask = (RouteWaitTask) new RouteWaitTask(mode).execute(Boolean.valueOf(walking));
	}

	@SuppressWarnings("deprecation")
	private RouteDialog createDialog(BaseActivity activity, String title) {
		RouteDialog dialog;

		// The themed constructor is used only on API level 11 and later.
		if (DeviceInfo.sdkAtLeast11)
			dialog = new RouteDialog(activity, R.style.AppDialogTheme);
		else
			dialog = new RouteDialog(activity);
		if (title != null) {
			dialog.setTitle(title);
		}

		return dialog;
	}

	public void dismissRouteDialog() {
		if (routeDialog != null) {
			routeDialog.dismiss();
		}
	}

	public void releaseActivity(BaseActivity activity) {
		// Only the screen that started the wait can release it; cancelling the task stops it from
		// routing for a screen that is gone.
		if (activity == currentActivity) {
			currentActivity = null;

			if (waitTask != null) {
				waitTask.cancel(true);
				waitTask = null;
			}
		}
	}
}

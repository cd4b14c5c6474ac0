/*
 * Shows the OpenGL map through a NavigationGLEngine and a GLSurfaceViewTouch, with zoom, layer,
 * position and ad controls over it. onCreate wires the controls and then takes one of two paths. A
 * VIEW intent is parsed for coordinates or a search term, and the result is routed to, centered on
 * or searched for. Otherwise restoreFromBundle rebuilds state from the saved bundle or the intent
 * extras, whose integer keys point at objects held in ObjectRegistry. onResume hands the engine to
 * the GL view and onPause pauses both; onDestroy queues the engine's release. The click handlers,
 * messageHandler and routesReceiver all work through the shared mapController field.
 */
package se.pridatra.android.client.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.core.AppCore;
import se.pridatra.core.Settings;
import se.pridatra.model.Address;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Page;
import se.pridatra.speech.DriveRoute;
import se.pridatra.route.RouteInfo;
import se.pridatra.route.TrafficMessage;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.util.Util;
import se.pridatra.android.hybrid.HybridMapManager;
import se.pridatra.android.hybrid.HybridSettings;
import se.pridatra.android.client.Application;
import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.android.client.Tracker;
import se.pridatra.android.client.actionbar.CompatActionBarHelper;
import se.pridatra.android.client.actionbar.MenuAwareHelper;
import se.pridatra.android.client.actionbar.NativeActionBarHelper;
import se.pridatra.android.client.ads.AdBanner;
import se.pridatra.android.client.ads.AdHost;
import se.pridatra.android.client.ads.AdSpace;
import se.pridatra.android.client.purchase.iab.PurchaseConsumer;
import se.pridatra.android.client.config.AppConfig;
import se.pridatra.android.client.n.DatabaseErrorListener;
import se.pridatra.android.client.opengl.GLSurfaceViewTouch;
import se.pridatra.android.client.opengl.NavigationGLEngine;
import se.pridatra.android.client.report.ReportPrefs;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.Pair;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.android.client.util.device.DeviceInfo;
import se.pridatra.android.client.widget.AutoResizeTextView;
import se.pridatra.android.client.widget.EllipsisTextView;
import se.pridatra.android.client.widget.EllipsisTextView.OnEllipsisListener;
import se.pridatra.android.client.widget.MapPopupView;

public class ShowMapActivity extends BaseActivity implements MessageListener, AdHost, DatabaseErrorListener, NavigationGLEngine.RefreshListener {

	/**
	 * Action of the internal broadcast that fills in the alternative-routes panel. routesReceiver
	 * only listens for it after restoreFromBundle registers it in the alternative-overview case.
	 */
	public static String trafficUpdateAction = "BROADCAST_ALTERNATIVE_ROUTE_TRAFFIC_UPDATE";
	
	private Button zoomInButton;
	private Button zoomOutButton;
	private ImageButton mainAddButton;
	private FrameLayout adSpaceLayout;
	private int orientation = -1;

	private GLSurfaceViewTouch mapView;
	private AdView bannerAdView;
	
	// initially -1, so that first call to onConfigurationChanged will always
	// change the ui

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The orientation comparison below is made against the last value seen rather than the
		// previous configuration, so a configuration change that keeps the orientation does
		// nothing here.
		super.onConfigurationChanged(newConfig);

		// check if the orientation has actually changed

		if (newConfig.orientation != orientation) {
			orientation = newConfig.orientation;

			// hide the popup
			if(this.mapController != null) {
				this.mapController.setPopupEnabled(false);	
			}

			// Margins are not set directly; updateLayoutMargins waits for the next global layout
			// so that the views have their new sizes.
			updateLayoutMargins();
		
		}

	}

	/**
	 * Static, so it outlives recreated activities. Once either popup branch in onResume sets it,
	 * the network popup branch is skipped for as long as the class stays loaded.
	 */
	private static boolean bannerAdAttached;
	
	private static int lastCreatedOrientation = -1;

	/**
	 * Created in onCreate only when still null, and used by every click handler, the handler and
	 * the lifecycle methods of this activity.
	 */
	public NavigationGLEngine mapController;
    private static RadioButton bottomRadioButton;

	/**
	 * Built in onCreate with messageHandler, so the messages it sends, such as a bitmap under code
	 * 2406, arrive on that handler. It is paused in onPause and resumed in onResume.
	 */
	AdBanner serviceClient;

	ArrayList<String> stringEntries = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If checkReady fails, onCreate stops before any view or engine exists. onResume makes the
		// same check and returns, so the fields that stay null are never touched.
		if (!checkReady()) {
			return;
		}
		if (getActionBarHelper() instanceof NativeActionBarHelper) {
			getActionBar().setDisplayShowTitleEnabled(false);
		}

		// Starting the home screen does not end setup; the rest of onCreate still runs for this
		// activity.
		if (getIntent().getBooleanExtra("GoToLauncher", false)) {
			goToHome();
		}

		// The purchase state is refreshed in the background only off QNX and only when
		// PurchaseConsumer reports that it is stale.
		if (!Application.isQnx) {
			if (PurchaseConsumer.needsRefresh()) {
				PurchaseConsumer iabHelper = new PurchaseConsumer(this, null);
				iabHelper.start();
			}
		}

		Intent intent = getIntent();
		if (intent != null && intent.getBooleanExtra("com.pridatra.extra.NOTIFICATION_LAUNCH", false)) {
			Tracker.logEvent(this, "Started app from push notification");
		}
		// requestWindowFeature must be called before setContentView. The title bar is only dropped
		// below API 11, and only for the alternative-route overview.
		if (!DeviceInfo.sdkAtLeast11 && getIntent().getBooleanExtra("showAlternativeRouteOverview", false)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		super.setContentView(R.layout.activity_show_map);
		
		if (getActionBarHelper() instanceof NativeActionBarHelper) {
			getActionBar().setDisplayHomeAsUpEnabled(false);
			if(DeviceInfo.sdkAtLeast14){
				getActionBar().setHomeButtonEnabled(true);
			}
			// The home icon shows the reports variant while ReportPrefs still holds unsent
			// reports; onResume repeats the same choice for the compat action bar.
			if (ReportPrefs.getInstance(this).getUnsent() > 0) {
				getActionBar().setIcon(R.drawable.menu_reports_actionbar);
			} else {
				getActionBar().setIcon(R.drawable.menu_actionbar);
			}
		}
		setupScreen(getClass().getSimpleName(), -1);

		// On a new activity instance the field is always null, so each instance gets its own
		// engine here.
		if (mapController == null) {
			mapController = new NavigationGLEngine(this);
		}
		mapView = (GLSurfaceViewTouch) this.findViewById(R.id.navigation_view);
		// Keeps the display on for as long as this window is shown, which suits a map used while
		// driving.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		View popupView = this.findViewById(R.id.map_note_label);
		mapController.setPopupView((MapPopupView) popupView);

		zoomInButton = (Button) this.findViewById(R.id.zoom_in_button);
		// The zoom handlers start an animated zoom and then re-check the limits against the zoom
		// target, not the current scale, so a button is disabled as soon as the target reaches the
		// bound.
		zoomInButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mapController.zoomInAnimated();
				updateZoomButtons();
			}
		});

		zoomOutButton = (Button) this.findViewById(R.id.zoom_out_button);
		zoomOutButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mapController.zoomOutAnimated();
				updateZoomButtons();
			}
		});

		Button mapTypeButton = (Button) this.findViewById(R.id.map_layer_button);
		mapTypeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                Tracker.logEvent(ShowMapActivity.this, "Clicked layers icon in map");
				Intent intent = new Intent(ShowMapActivity.this, SettingsMapActivity.class);
				startActivity(intent);
			}
		});

		RelativeLayout mapButtonsLayout = (RelativeLayout) findViewById(R.id.mapButtonsLayout);
		if (mapButtonsLayout != null) {
			// The existing LayoutParams object is edited in place before the first layout pass, so
			// only the bottom margin changes, to zero.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mapButtonsLayout.getLayoutParams();
			params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 0);
		}

		Button myPositionButton = (Button) this.findViewById(R.id.myposition_button);
		myPositionButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mapController.centerOnMyPosition(ShowMapActivity.this, true);
			}
		});

		mainAddButton = (ImageButton) findViewById(R.id.main_addIbtn);
		mainAddButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Tracker.logEvent(ShowMapActivity.this, "Clicked banner");
				// serviceClient is assigned a few lines below; this listener only reads it when
				// clicked, by which time onCreate has finished.
				serviceClient.onShortEvent((short) 2403, null);
			}
		});
		serviceClient = new AdBanner(messageHandler, 0);

		adSpaceLayout = (FrameLayout) findViewById(R.id.clientAdSpace);
		// The banner view is only created and added when the map top ad space has an ad unit id
		// configured.
		if (AdSpace.MAP_TOP_BANNER_AD_SPACE.hasAdUnitId()) {
			bannerAdView = new AdView(this);
			bannerAdView.setAdUnitId(AdSpace.MAP_TOP_BANNER_AD_SPACE.getAdUnitId());
			bannerAdView.setAdSize(AdSize.BANNER);
			adSpaceLayout.addView(bannerAdView);
		}

		// The engine mode is set before any restore or intent handling, so the branches below
		// start from mode 0.
		mapController.setMode(0, false);
		// The URL in this extra is opened as a browsable VIEW intent. Clearing the component and
		// selector leaves the system to resolve the handler.
		if (getIntent().getStringExtra("blackberry_url") != null) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("blackberry_url")));
			i.addCategory(Intent.CATEGORY_BROWSABLE);
			i.setComponent(null);
			i.setSelector(null);
			startActivity(i);
		}
		Intent intent2 = getIntent();
		// A VIEW intent skips restoreFromBundle completely, so no saved center, destination or
		// bottom bar applies in that case.
		if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
			handleExternalIntent(getIntent());		
		} else {
			restoreFromBundle(savedInstanceState);
			// showOLS opens the search UI. onPause writes false back into the intent, so a later
			// recreation with the same intent does not open it again.
			if (intent2 != null && intent2.getBooleanExtra("showOLS", false)){
				this.onSearchRequested();
			}
		}

	}

	/**
	 * With no saved state the intent extras are read instead, so callers can pass the same keys
	 * through an intent. The first matching key wins, in this order: Destination, trafficMessage,
	 * detourInfo, showRoute, showAlternativeRouteOverview; otherwise the retained center is used.
	 * centerPosition and showBottomBar are then applied after whichever branch ran.
	 */
	private void restoreFromBundle(Bundle savedInstanceState) {

		if (savedInstanceState == null){	
			savedInstanceState = getIntent().getExtras();
		}
		Page selectedLocation = null;
		if (savedInstanceState != null) {
			int locationId = savedInstanceState.getInt("Destination", -1);
			if (locationId != -1) {
				// The key is the integer that onSaveInstanceState or the caller got back from
				// ObjectRegistry.register, and unregister takes the object back out under it.
				selectedLocation = (Page) ObjectRegistry.unregister(locationId);
			}
		}
		if (selectedLocation != null) {
			// Pages of type 4 are shown as a popup only; every other type goes through
			// showLocation.
			if (selectedLocation.type != 4) {
				mapController.showLocation(selectedLocation);
			} else {
				mapController.showLocationPopup(selectedLocation);
			}

			// Restore destination from bundle
		} else if (savedInstanceState != null && savedInstanceState.getInt("trafficMessage", -1) != -1) {
			TrafficMessage trafficMessage = (TrafficMessage) ObjectRegistry.unregister(savedInstanceState
					.getInt("trafficMessage"));
			// Without an active route the traffic item is shown alone. During navigation it is
			// shown at its first position on the route's active profile.
			if (!AppCore.getInstance().navigation.isNavigating() || AppCore.getInstance().navigation.getRoute() == null) {
				mapController.showTrafficItem(trafficMessage);
			} else {
				mapController.showTrafficAt(AppCore.getInstance().navigation.getRoute().getActiveProfile(),
						trafficMessage.getFirstPosition());
			}
			// Traffic item
		} else if (savedInstanceState != null && savedInstanceState.getInt("detourInfo", -1) != -1) {
			RouteInfo routeInfo = (RouteInfo) ObjectRegistry.unregister(savedInstanceState.getInt("detourInfo"));
			mapController.showDetour(routeInfo);
		} else if (savedInstanceState != null && savedInstanceState.getBoolean("showRoute", false)) {
			mapController.startNavigation(false);
			mapController.showRouteOverview();
		} else if (savedInstanceState != null && savedInstanceState.getBoolean("showAlternativeRouteOverview", false)) {
			// With no route there is nothing to compare, so the activity closes. The early return
			// also skips the centerPosition and bottom bar handling below.
			if (AppCore.getInstance().navigation.getRoute() == null) {
				finish();
				return;
			}
			
			// Registered only here. onPause unregisters it and swallows the
			// IllegalArgumentException thrown when it was never registered.
			IntentFilter intentFilter = new IntentFilter(trafficUpdateAction);
			registerReceiver(routesReceiver, intentFilter);
			
			if (getActionBarHelper() instanceof MenuAwareHelper) {
				getActionBar().hide();
			}
			mapController.showAlternatives();

			LinearLayout alternativeRoutesView = (LinearLayout) findViewById(R.id.alternativeRoutesView);
			alternativeRoutesView.setVisibility(View.VISIBLE);
			TextView loadingText = (TextView) alternativeRoutesView.findViewById(R.id.loadingText);
			AutoResizeTextView timeLength = (AutoResizeTextView) alternativeRoutesView.findViewById(R.id.routeTimeLength);
			TextView routeVia = (TextView) alternativeRoutesView.findViewById(R.id.routeVia);
			ImageView routeButton = (ImageView) alternativeRoutesView.findViewById(R.id.routeButton);

			// The panel first shows the current route's time and distance together with a loading
			// text. routesReceiver later hides the loading text and adds the traffic delay.
			String distance = Util.formatDistance(AppCore.getInstance().navigation.getRemainingDistance(), false);
			String time = Util.formatDuration(AppCore.getInstance().navigation.getTotalTime());
			loadingText.setText(getString(R.string.GENERAL_LOADING) + "...");
			loadingText.setVisibility(View.VISIBLE);

			DriveRoute currentRoute = AppCore.getInstance().navigation.getRoute();
			String note = "";
			if (currentRoute != null) {
				note = currentRoute.note;
			}
			timeLength.setText(Html.fromHtml("<b>" + time + "</b>" + " (" + distance + ")"));
			routeVia.setText(note);

			// Show the route details at once when no traffic update is awaited
			if (AppCore.getInstance().navigation.isTrafficUnknown() || Settings.getInstance().isShowAlerts() == false
					|| AppCore.getInstance().navigation.getRoute().getActiveProfile() != null) {
				// Posting the broadcast delays it to a later pass of the message loop, after
				// onCreate has finished building the panel it updates.
				messageHandler.post(new Runnable() {
					@Override
					public void run() {
						sendBroadcast(new Intent(trafficUpdateAction));
					}
				});
			}

			routeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Tracker.logEvent(ShowMapActivity.this, "Clicked navigate in alternative routes overview");
					// The chosen route is switched to mode 0 before guidance starts, and the
					// overview finishes so that back does not return to it.
					AppCore.getInstance().navigation.getRoute().setMode(0);
					Intent intent = new Intent(ShowMapActivity.this, GuidanceActivity.class);
					startActivity(intent);
					finish();
				}
			});

			// Add bottom padding to make room for the alternative routes view
			final LinearLayout itinerary = (LinearLayout) findViewById(R.id.linearLayout1);
			final LinearLayout turn = (LinearLayout) findViewById(R.id.linearLayout2);
			final TextView mapCopy = (TextView) findViewById(R.id.mapCopyrightText);
			Resources r = getResources();
			// For example, if the panel height dimension resolves to 80 px on a density 2.0
			// screen, 9 dp becomes 18 px and totalMargin is 98 px. getDimension already returns
			// pixels, so only the offset is converted.
			final float offset = 9f;
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offset, r.getDisplayMetrics());
			final int totalMargin = (int) (r.getDimension(R.dimen.alternative_routes_bottom_view_height) + px);

			itinerary.setPadding(itinerary.getPaddingLeft() + 0, itinerary.getPaddingTop() + 0, itinerary.getPaddingRight() + 0,
					totalMargin);

			turn.setPadding(turn.getPaddingLeft() + 0, turn.getPaddingTop() + 0, turn.getPaddingRight() + 0, totalMargin);

			mapCopy.setPadding(mapCopy.getPaddingLeft(), mapCopy.getPaddingTop(), mapCopy.getPaddingRight(),
					totalMargin);

			mapController.showRouteOverview();

		} else {

			// get center pos object from last call to
			// onRetainCustomNonConfigurationInstance
			GeoPoint centerPos = (GeoPoint) getLastCustomNonConfigurationInstance();
			if (centerPos != null) {
				mapController.setLastPosition(centerPos);
				mapController.refreshView();
			}
		}

		// Applied after every branch above, so a saved center overrides any center those branches
		// set. The other log lines tell apart a key that held some other type from a key with
		// nothing stored.
		if (savedInstanceState != null && savedInstanceState.getInt("centerPosition", -1) != -1) {
			Object centerPos = null;
			int key = savedInstanceState.getInt("centerPosition");
			centerPos = ObjectRegistry.unregister(key);
			if (centerPos instanceof GeoPoint) {
				mapController.setLastPosition((GeoPoint) centerPos);
				mapController.refreshView();
				if (AppConfig.debug) {
					Log.d("ShowMapActivity", "Found center position " + centerPos);
				}
			} else if (centerPos != null) {
				Log.w("ShowMapActivity", "Did not get a Position as centerPosition " + centerPos.getClass().getCanonicalName());
			} else {
				Log.w("ShowMapActivity", "No centerPosition found for key" + key);
			}
		}
		// The bottom bar is only shown when a caller set the flag, for example through
		// setShowBottomBar. Its second radio button opens TravelPlanActivity with the BottomBar
		// extra set.
		if (savedInstanceState != null && savedInstanceState.getBoolean("showBottomBar", false)) {

			findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
			bottomRadioButton = (RadioButton) findViewById(R.id.bottom_bar).findViewById(R.id.radio1);

			findViewById(R.id.bottom_bar).findViewById(R.id.radio1).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}

			});
			findViewById(R.id.bottom_bar).findViewById(R.id.radio2).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = ActivityIntents.createIntent(ShowMapActivity.this, TravelPlanActivity.class);
					intent.putExtra("BottomBar", true);
					ActivityIntents.startActivity(ShowMapActivity.this, intent);

				}
			});


		}
	}

	/**
	 * Logs the raw data and the categories, each followed by a comma; for instance {A, B} is
	 * logged as "A,B,". It then tries three things in turn: a navigation route, centering on a
	 * coordinate, and a text search.
	 */
	private void handleExternalIntent(Intent intent) {
		HashMap<String, String> intentData = new HashMap<String, String>();
		intentData.put("Intent Data", intent.getDataString());
		Set<String> categories = intent.getCategories();
		StringBuilder sb = new StringBuilder();
		if (categories != null) {
			for (String category : categories) {
				sb.append(category).append(",");
			}
		}
		intentData.put("Intent Categories", sb.toString());
		Tracker.logEventWithParams(this, "Started from external intent", intentData);
		
		// Handle intents from Google Maps
		if (AppConfig.debug) {
			Log.d("ShowMapActivity", "Map intent data received:" + intent.getDataString());
		}

		// The scheme test ignores case. Only google.navigation data goes to parseNavigationUri;
		// everything else goes to parseMapsUri.
		boolean googleMapsIntent = (intent.getScheme() != null && intent.getScheme().equalsIgnoreCase("google.navigation"));
		Uri intentData2 = intent.getData();
		float[] pointFromIntentData = null;
		// only navigation parsing needed here
		if (googleMapsIntent && intentData2 != null) {
			pointFromIntentData = parseNavigationUri(intentData2);			
		} else {
			pointFromIntentData = parseMapsUri(intentData2);
		}
		// no position was extracted from intent. try query parameter 'll'
		if (pointFromIntentData == null && intentData2 != null) {
			String ll = null;
			try {
				ll = intentData2.getQueryParameter("ll");			
			} catch (UnsupportedOperationException e) {
				Log.e("ShowMapActivity","Failed to parse intent URI " + intentData2);
			}
			if (ll != null && ll.contains(",")) {
				String[] coords = ll.split(",");
				if (coords != null && coords.length >= 2) {
					try {
						pointFromIntentData = new float[]{Float.parseFloat(coords[0]), Float.parseFloat(coords[1])};
					} catch (NumberFormatException e) {
						Log.d("ShowMapActivity", "Position could not be formated");
					}
				}
			}
		}

		GeoPoint point = null;

		// this was a navigation intent from google. we should try to
		// drive to specified location.
		if (pointFromIntentData != null && googleMapsIntent) {
			point = new GeoPoint(pointFromIntentData[0], pointFromIntentData[1]);
			String locationName = null;
			// try to extract location name from 'q' parameter
			if (intent.getData() != null && intent.getData().isHierarchical()) {
				locationName = intent.getData().getQueryParameter("q");
			}
			if (AppConfig.debug) {
				Log.d("ShowMapActivity", "Driving to " + point);
			}
			// The q parameter names the destination only when it is longer than two characters;
			// shorter or missing names fall back to "Received".
			final Page page = new Page((byte) 6, (locationName != null && locationName.length() > 2) ? locationName
					: "Received", new Address(), point);

			Vector<Page> waypoints = new Vector<Page>();
			waypoints.add(page);
			Tracker.logError(this, "Drive to");
			
			destination = page;
			boolean considerTraffic = Settings.getInstance().isShowAlerts() && Settings.getInstance().detailLevel != 7;
			// The delegate is given this activity before the detour starts; onStop releases it
			// again.
			GuidanceDelegate.getInstance().setActivity(this);
			Request request = AppCore.getInstance().navigation.requestRoute(null, waypoints, Settings.getInstance().detailLevel,
					false, null, considerTraffic, false, false, 0, false);

			GuidanceDelegate.getInstance().startDetour(this, request);
			return;

			// just center map on position
		} else if (pointFromIntentData != null) {
			if (AppConfig.debug) {
				Log.d("ShowMapActivity", "Tries to center on position: " + pointFromIntentData[0] + " "
						+ pointFromIntentData[1]);
			}
			point = new GeoPoint(pointFromIntentData[0], pointFromIntentData[1]);
		} else {

			// fall back to the last center position and search for the query

			point = (GeoPoint) getLastCustomNonConfigurationInstance();
			String searchTerm = null;
			// For http maps.google.com links the search text comes from daddr, otherwise from q.
			// Opaque URIs throw here, which leaves searchTerm null for the fallbacks below.
			try {
				if (intentData2.getScheme().equals("http") && intentData2.getHost().equals("maps.google.com")) {
					searchTerm = intentData2.getQueryParameter("daddr");
				} else {
					searchTerm = intentData2.getQueryParameter("q");
				}
			} catch (UnsupportedOperationException e) {

			}
			// The fallback strips the literal "q=" from the scheme-specific part of navigation
			// URIs, or from the raw query for others. For example, "q=Main St" becomes "Main St".
			if (searchTerm == null && googleMapsIntent) {
				String ssp = intentData2.getSchemeSpecificPart();
				if (ssp != null) {
					searchTerm = ssp.replace("q=", "");
				}
			} else if (searchTerm == null) {
				String query = intentData2.getQuery();
				if (query != null) {
					query = query.replace("q=", "");
				}
				searchTerm = query;
			}
			if (searchTerm != null) {
				try {
					// If triggerSearch throws, the search UI is opened pre-filled with the same
					// term instead.
					triggerSearch(searchTerm, null);
				} catch (Exception e) {
					startSearch(searchTerm, false, null, false);
					Log.d("ShowMapActivity", "Failed to start search ", e);
				}
			}
		}

		// showing a position on the map. This just means
		// that we should apply zoom and center on
		// specified location
		if (point != null) {
			Page destination = new Page((byte) 10, getString(R.string.GENERAL_DESTINATION), null, point);
			// Auto-follow is switched off before showing the point, so showLocation works with a
			// map that is not following the user's position.
			mapController.setAutoFollow(false);
			mapController.showLocation(destination);
		}

	}

	/**
	 * Example: "q=59.33,18.06&mode=d" loses "q=", splits into "59.33" and "18.06&mode=d", and the
	 * longitude is cut at "&" to give {59.33, 18.06}. It returns null when there is no comma, when
	 * a number does not parse, or for exactly (0, 0).
	 */
	private float[] parseNavigationUri(Uri data2) {
		String q = data2.getSchemeSpecificPart();
		String query;
		if (q.startsWith("q=")) {
			query = q.substring(2);
		} else {
			// otherwise strip a three character parameter prefix
			query = q.substring(3);
		}
		if (query != null && query.contains(",")) {
			String[] coords = query.split(",");
			if (coords.length < 2) {
				return null;
			}
			String lat = coords[0];
			// check for further parameters in query string
			// and strip
			String lon = coords[1];
			if (lon.contains("&")) {
				lon = lon.substring(0, lon.indexOf("&"));
			}
			float latitude, longitude;
			try {
				latitude = Float.valueOf(lat.trim());
				longitude = Float.valueOf(lon.trim());
			} catch (NumberFormatException e) {
				Log.d("ShowMapActivity", "Position could not be formated");
				return null;
			}
			float[] point = new float[] { latitude, longitude };
			boolean validPosition = isValidPosition(latitude, longitude);
			if(validPosition){
				return point;
			}
		}
		return null;
	}

	/**
	 * http maps.google.com links read the daddr parameter. Other URIs use the scheme-specific part
	 * up to the first "?"; for example, "59.33,18.06?z=12" gives {59.33, 18.06}. Only the first
	 * two comma fields are read, and null is returned for unparsable input or (0, 0).
	 */
	private float[] parseMapsUri(Uri data2) {
		String schemeSpecificPart = data2.getSchemeSpecificPart();
		if (data2.getScheme().equals("http") && data2.getHost().equals("maps.google.com")) {
			String param = data2.getQueryParameter("daddr");
			if (param != null && param.contains(",")) {
				String[] coords = param.split(",");
				if (coords.length < 2) {
					return null;
				}
				String lat = coords[0];
				String lon = coords[1];
				float latitude, longitude;
				try {
					latitude = Float.valueOf(lat.trim());
					longitude = Float.valueOf(lon.trim());
				} catch (NumberFormatException e) {
					Log.d("ShowMapActivity", "Position could not be formated");
					return null;
				}
				float[] point = new float[] { latitude, longitude };
				boolean validPosition = isValidPosition(latitude, longitude);
				if(!validPosition){
					return null;
				}
				return point;
			}
		} else {
			if (schemeSpecificPart != null && schemeSpecificPart.contains(",")) {
				// split takes a regex, so the question mark is escaped to match it literally.
				String position = schemeSpecificPart.split("\\?")[0];
				String[] firstLine = position.split(",");
				if (firstLine.length < 2) {
					return null;
				}
				String lat = firstLine[0];
				String lon = firstLine[1];
				if (AppConfig.debug) {
					Log.d("ShowMapActivity", "Try to parse: " + lat + " , " + lon);
				}
				float latitude;
				float longitude;
				try {
					latitude = Float.valueOf(lat.trim());
					longitude = Float.valueOf(lon.trim());
				} catch (NumberFormatException e) {
					Log.d("ShowMapActivity", "Position could not be formated");
					return null;
				}
				float[] point = new float[] { latitude, longitude };
				boolean validPosition = isValidPosition(latitude, longitude);
				if(!validPosition){
					return null;
				}
				return point;
			}
		}
		return null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reset the owner of the Ad Banner so we receive the events
		AdBanner.host = this;
		Tracker.logEvent(this, "Show map");
		Settings.getInstance().isReady();
		if(Settings.getInstance().isReady()){
			if (adSpaceLayout == null) {
				adSpaceLayout = (FrameLayout) findViewById(R.id.clientAdSpace);
			}
			if (adSpaceLayout != null) {
				adSpaceLayout.setVisibility(View.GONE);
			}
			if (mainAddButton == null) {
				mainAddButton = (ImageButton) findViewById(R.id.main_addIbtn);
			}
			if (mainAddButton != null) {
				mainAddButton.setVisibility(View.GONE);
			}

		}


	}

	@Override
	protected void onStop() {
		super.onStop();
		GuidanceDelegate.getInstance().releaseActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		Settings.getInstance().isReady();

		Intent intent = getIntent();
		intent.putExtra("showOLS", false);
		if (mapView != null) {
			mapView.onPause();
		}
		if(mapController != null) {
			mapController.pause();
		}

		if (serviceClient != null) {
			serviceClient.pause();
		}
		try {
			unregisterReceiver(routesReceiver);
		} catch (IllegalArgumentException e) {
			// Exception is thrown when the receiver is not registred. Ignore
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (restarting || !checkReady()) {
			return;
		}

		Settings.getInstance().isReady();

		// The backup popup (code 1) shows on every resume while useBackup is set. The network
		// popup (code 0) shows only while bannerAdAttached is still false and safety tips are off.
		if (Settings.getInstance().useBackup) {
			bannerAdAttached = true;
			Request.popupMessage(this, 1);
		} else if (!Application.networkReady && !bannerAdAttached && !AppCore.getInstance().locationSettings.showSafetyTips) {
			bannerAdAttached = true;
			Request.popupMessage(this, 0);
		}
		if (Settings.getInstance().showRoadPanel) {
			Request.popupMessage(this, 2);
		}

		Intent intent = getIntent();
		if (getActionBarHelper() instanceof CompatActionBarHelper && !intent.getBooleanExtra("showAlternativeRouteOverview", false)) {
			View rootCompatHome = findViewById(R.id.actionbar_compat_home_item);
			rootCompatHome.setEnabled(true);
			if (ReportPrefs.getInstance(this).getUnsent() > 0) {
				((ImageButton) rootCompatHome).setImageResource(R.drawable.menu_reports_actionbar);
			} else {
				((ImageButton) rootCompatHome).setImageResource(R.drawable.menu_actionbar);
			}
		}

		// setting focus on view to get rid of keyboard
		findViewById(android.R.id.content).requestFocus();
		View currentFocus = getCurrentFocus();
		if (currentFocus != null && currentFocus instanceof AutoCompleteTextView) {
			currentFocus.clearFocus();
		}

		// When a hybrid map is still missing, a loading dialog is shown. messageHandler dismisses
		// it when the manager sends message 6.
		if (HybridSettings.isEnabled() && Util.canLocate() && !HybridMapManager.getInstance().hasHybridMap()) {
			progressDialog = showProgressDialog(this, getText(R.string.GENERAL_LOADING), null);
			HybridMapManager.getInstance().setHandler(messageHandler);
		}

		paused = false;

		attachMapEngine(mapController, mainAddButton);

		Request.lastActivityTime = System.currentTimeMillis();

		if (mapView == null) {
			mapView = (GLSurfaceViewTouch) this.findViewById(R.id.navigation_view);
		}
		// The engine gets its context and view before mapView.onResume, so the resumed GL view
		// already has an engine to draw with.
		mapController.setContext(this);
		mapView.setEngine(mapController);
		mapView.onResume();

		boolean routeOverview = getIntent().getBooleanExtra("showAlternativeRouteOverview", false);
		if (routeOverview) {
			TextView mode = ((TextView) findViewById(R.id.routeMode));
			mode.setText(DriveRoute.getStateName(AppCore.getInstance().navigation.getRouteMode()).toUpperCase());

			TextView trafficUpdate = ((TextView) findViewById(R.id.considerTraffic));
			if (Settings.getInstance().isShowAlerts()) {
				trafficUpdate.setText(getResources().getString(R.string.NAVIGATIONSETTINGS_CONSIDER_TRAFFIC).toUpperCase());
				trafficUpdate.setVisibility(View.VISIBLE);
			} else {
				trafficUpdate.setVisibility(View.GONE);
			}
		}
		// The ad frame is hidden in the route overview or when settings are ready, and shown
		// otherwise. The ad client is resumed under the opposite condition.
		if ((routeOverview || Settings.getInstance().isReady()) && findViewById(R.id.frameLayout1) != null) {
			((FrameLayout) findViewById(R.id.frameLayout1)).setVisibility(View.GONE);
		} else if (findViewById(R.id.frameLayout1) != null) {
			((FrameLayout) findViewById(R.id.frameLayout1)).setVisibility(View.VISIBLE);
		}
		if(mapController != null) {
			mapController.refreshView();
		}
		if (!routeOverview && !Settings.getInstance().isReady()) {
			if (serviceClient != null) {
				serviceClient.resume();
			}
		}

		updateLayoutMargins();
	}

	/**
	 * The listener removes itself on its first callback, so it runs once for each call to this
	 * method, after the next layout pass. The top margin is the standard side dimension times
	 * density, for example 8 px at density 2.0 gives 16 px, and it is applied only with the native
	 * action bar.
	 */
	private void updateLayoutMargins() {

		final FrameLayout layout1 = (FrameLayout) findViewById(R.id.frameLayout1);
		if (layout1 == null) {
			return;
		}
		final View rootView = layout1.getRootView();
		ViewTreeObserver vto = rootView.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					try {
						Resources r = getResources();
						final float scale = r.getDisplayMetrics().density;
						final int sideMargin = (int) (r.getDimension(R.dimen.margin_side_standard) * scale);

						rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						if (actionBarHelper instanceof NativeActionBarHelper) {
							((MarginLayoutParams) layout1.getLayoutParams()).topMargin = 0 + sideMargin;
						} else if (actionBarHelper instanceof CompatActionBarHelper) {
						}

						final boolean landscapeMode = getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

						final int height;
						if (landscapeMode) {
							height = Math.max(rootView.getWidth(), rootView.getHeight()) / 2;
						} else {
							height = Math.min(rootView.getWidth(), rootView.getHeight()) / 2;
						}

						final int offsetY = height - (layout1.getWidth() / 2);

					} catch (Exception exception) {
						Log.e("ShowMapActivity", "Failed to do dynamic layout", exception);
					}

				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Settings.getInstance().isReady();
		if(mapController != null){
		mapController.enqueue(new Callable() {

			@Override
			public Object call() throws Exception {
				mapController.release();
				return null;
			}
		});
		}
	}

	/**
	 * Replaces the loading text with the route's time, distance and note. A delay is shown only
	 * when traffic is known and alerts are on. Under 60 the no-delay text is shown; otherwise, for
	 * example 300, the formatted duration goes into resource 859, and into 858 if the view then
	 * reports that it is ellipsised.
	 */
	private BroadcastReceiver routesReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			final LinearLayout alternativeRoutesView = (LinearLayout) findViewById(R.id.alternativeRoutesView);
			AutoResizeTextView routeTimeLength = (AutoResizeTextView) alternativeRoutesView.findViewById(R.id.routeTimeLength);
			TextView routeVia = (TextView) alternativeRoutesView.findViewById(R.id.routeVia);
			final EllipsisTextView routeTrafficDelay = (EllipsisTextView) alternativeRoutesView.findViewById(R.id.routeTrafficDelay);
			TextView loadingText = (TextView) alternativeRoutesView.findViewById(R.id.loadingText);

			loadingText.clearAnimation();
			loadingText.setVisibility(View.GONE);

			String distance = Util.formatDistance(AppCore.getInstance().navigation.getRemainingDistance(), false, false, false);
			String time = Util.formatDuration(AppCore.getInstance().navigation.getTotalTime());
			DriveRoute currentRoute = AppCore.getInstance().navigation.getRoute();
			String note = "";
			if (currentRoute != null) {
				note = currentRoute.note;
			}

			routeTimeLength.setText(Html.fromHtml("<b>" + time + "</b>" + " (" + distance + ")"));
			routeTimeLength.setVisibility(View.VISIBLE);
			routeVia.setText(note);
			routeVia.setVisibility(View.VISIBLE);

			if (AppCore.getInstance().navigation.isTrafficUnknown() == false && Settings.getInstance().isShowAlerts()) {
				int delayText = AppCore.getInstance().navigation.getTrafficDelay();
				if (delayText < 60) {
					// no traffic delays
					routeTrafficDelay.setText(getResources().getString(R.string.TRAFFIC_NO_TRAFFIC_DELAYS));
				} else {
					final String delayTime = Util.formatDuration(delayText);
					routeTrafficDelay.setText(Util.formatResource(859, delayTime));

					routeTrafficDelay.setOnEllipsisListener(new OnEllipsisListener() {

						@Override
						public void onEllipsisChanged(boolean ellipsised) {
							if (ellipsised) {
								routeTrafficDelay.setText(Util.formatResource(858, delayTime));
							}
						}
					});

				}
				routeTrafficDelay.setVisibility(View.VISIBLE);
			} else {
				routeTrafficDelay.setVisibility(View.GONE);
			}	
		}
	};

	/**
	 * Created on the thread that builds the activity, so its messages run there. Code 2406 carries
	 * a Bitmap for the add button; code 6 closes the hybrid loading dialog and redraws the map.
	 * Other codes are ignored.
	 */
	Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2406 && mainAddButton != null) {
				mainAddButton.setVisibility(View.VISIBLE);
				mainAddButton.setImageBitmap((Bitmap) msg.obj);
			}

			if (msg.what == 6) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (mapController != null) {
					mapController.refreshView();
				}
			}
		}

	};

	/**
	 * Opens the home screen in a new task; it does not finish this activity.
	 */
	protected void goToHome() {
		Intent launcher = new Intent(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_HOME);
		launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(launcher);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		return handled;
	}

	/**
	 * Sets the flag that restoreFromBundle reads when it decides whether to show the bottom bar.
	 */
	public static void setShowBottomBar(Intent intent, boolean status) {
		intent.putExtra("showBottomBar", status);
	}

    public void onClickItinerary(View view) {
    }

    public void onClickTurn(View view) {
    }

    public void onClickMap(View view) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		if (menuInflater != null) {
			menuInflater.inflate(R.menu.map_menu, menu);
		}
		// ANDing with true leaves the result of the superclass unchanged.
		return (super.onCreateOptionsMenu((menu)) & true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null) {
			CharSequence text = item.getTitle();
			if (text != null){
				Map<String, String> params = new HashMap<String, String>();
				params.put("Item", text.toString());
				Tracker.logEventWithParams(this, "Open Menu", params);
			}
			if (item.getItemId() == R.id.menu_favourites) {
				Intent intent = ActivityIntents.createIntent(this, FavouritesActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ActivityIntents.startActivity(this, intent);
				return true;
			}
		} else {
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * At a bound only one button is disabled and the method returns false without touching the
	 * other one. For example, at maxScale zoom in is disabled and zoom out keeps whatever state it
	 * had.
	 */
	private boolean updateZoomButtons() {
		if (mapController.getZoomTarget() >= mapController.maxScale) {
			zoomInButton.setEnabled(false);
			return false;
		}
		if (mapController.getZoomTarget() <= mapController.minScale) {
			zoomOutButton.setEnabled(false);
			return false;
		}
		zoomOutButton.setEnabled(true);
		zoomInButton.setEnabled(true);
		return true;
	}


	public void hideDetailPanel() {
		if(mapController != null && mapController.getPopupView() != null){
		mapController.getPopupView().setVisibility(View.GONE);
		}
	}

	/**
	 * Assumes the popup view was set in onCreate; it replaces the drawable of its listIcon child.
	 */
	public void setListIcon(Drawable img) {
		ImageView listIcon = (ImageView) mapController.getPopupView().findViewById(R.id.listIcon);
		listIcon.setImageDrawable(img);
	}

	@Override
	public void onBackPressed() {
		DriveRoute current = null;
		if (AppCore.getInstance().navigation != null) {
			current = AppCore.getInstance().navigation.getRoute();
		}

		if (current != null && current.isModeZero() == false) {
			AppCore.getInstance().navigation.stop();
		}
		if ((AppCore.getInstance().navigation != null && (AppCore.getInstance().navigation.isNavigating() || AppCore.getInstance().navigation
				.getRoute() != null)) && !getIntent().getBooleanExtra("doNotEndGuide", false)) {
			DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						AppCore.getInstance().navigation.stop();
						GuidanceDelegate.getInstance().setHandler(null);
						onBackPressed();
					}
				}
			};

			createDialog(null, getString(R.string.INFO_DO_YOU_WISH_TO_STOP_NAVIGATION), R.string.BUTTON_NO, callback,
					R.string.BUTTON_YES, callback).show();
		} else {

			// With an AutoCompleteTextView focused, back only moves focus to the content root
			// instead of leaving the activity.
			View currentFocus = getCurrentFocus();
			if (currentFocus != null && currentFocus instanceof AutoCompleteTextView) {
				findViewById(android.R.id.content).requestFocus();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return mapController.getCenterLatLon();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (AppConfig.debug) {
			Log.d("ShowMapActivity", "trying to save center position");
		}

		if (mapController != null) {
			outState.putInt("centerPosition", ObjectRegistry.register(mapController.getCenterLatLon()));
			if (AppConfig.debug) {
				Log.d("ShowMapActivity", "center position saved " + mapController.getCenterLatLon());
			}
			Page selectedLocation = mapController.getSelectedLocation();
			if (selectedLocation != null) {
				outState.putInt("Destination", ObjectRegistry.register(selectedLocation));
			}
			TrafficMessage selectedTrafficItem = mapController.getSelectedTrafficItem();
			if (selectedTrafficItem != null) {
				outState.putInt("trafficMessage", ObjectRegistry.register(selectedTrafficItem));
			}
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void refresh() {

		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mapController.showPopupAtCenter();
				}
			});
		} catch (Throwable t) {
			Log.e("ShowMapActivity", "Exception in mapIsInitialized", t);
		}
	}

	@Override
	public void onAdStale() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				findViewById(R.id.frameLayout1).setVisibility(View.GONE);
				findViewById(R.id.clientAdSpace).setVisibility(View.VISIBLE);

			}
		});

	}

	@Override
	public void onAdLoaded() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				findViewById(R.id.clientAdSpace).setVisibility(View.GONE);
				findViewById(R.id.frameLayout1).setVisibility(View.VISIBLE);
				Message message = new Message();
				// The message is sent with what 0 after a 3000 ms delay; messageHandler only acts
				// on 2406 and 6.
				messageHandler.sendMessageDelayed(message, 3000);
			}
		});

	}

	public void reloadMap() {
		mapController.startFavouritesUpdate();
	}

	@Override
	public void onEvent(Request request, int event, Object data) {

		if (event == 73) {
			int mode = (Integer) request.payload;
			if (data == null) {
				return;
			}
			Message msg = new Message();
			msg.what = 9;
			msg.obj = new Pair(data, mode);
			BaseActivity.uiHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Only exact (0, 0) is rejected, with no range check, so (0, 18.0) or (95, 200) pass.
	 */
	private boolean isValidPosition(float latitude, float longitude) {
		final boolean validPosition = (latitude == 0 && longitude == 0) ? false : true;
		return validPosition;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

}

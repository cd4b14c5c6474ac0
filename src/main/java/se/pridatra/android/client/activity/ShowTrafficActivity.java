/*
 * Lists the traffic messages and congested legs still ahead on the active route, or the traffic in
 * an area around the last position when there is no route, and can swap the list for a map
 * highlighting the same traffic. onCreate builds the screen through setupTrafficList, then fills
 * the list at once from the route's active profile or sends a traffic request whose reply reaches
 * onEvent. updateTrafficList filters, sorts and fills the shared adapter and closes the progress
 * dialog. A non-null mAreaTraffic marks the no-route mode for item clicks and map highlighting.
 */
package se.pridatra.android.client.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Collections;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.MapController;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.android.client.widget.BottomBar;
import se.pridatra.android.client.widget.TrafficItem;
import se.pridatra.core.AppCore;
import se.pridatra.core.NavigationService;
import se.pridatra.model.BoundingBox;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Waypoint;
import se.pridatra.speech.DriveRoute;
import se.pridatra.route.RouteLeg;
import se.pridatra.route.TrafficMessage;
import se.pridatra.route.TrafficSituation;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.util.Util;

/**
 * Lists traffic messages and congested route legs along the active drive route, with a switchable
 * map view of the same route. Without a route it lists the traffic around the position.
 */
public class ShowTrafficActivity extends BaseActivity implements MessageListener {

	/** Half the side of the area around the position whose traffic is listed without a route. */
	private static final int	AREA_METRES		= 20000;

	private ProgressDialog					mProgressDialog;
	private CompositeAdapter<TrafficItem>	mAdapter;
	private ViewSwitcher					mViewSwitcher;
	private MapController					mMapController;
	/**
	 * Tracks which child of mViewSwitcher is shown: false for the list, true for the map.
	 */
	private boolean							mIsMapShowing	= false;
	/** The traffic around the position, when there is no route. */
	private TrafficSituation				mAreaTraffic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setupTrafficList finishes the screen if there is no navigation service, or neither a
		// route nor a last position.
		if (!checkReady()) return;
		setupTrafficList();
		// Without a route setupTrafficList finished the screen before setting its layout.
		if (isFinishing()) return;

		String loading_text = getString(R.string.GENERAL_LOADING);
		showProgress(null, loading_text, null);

		if (AppCore.getInstance().navigation.getRoute() == null) {
			// Without a route the traffic around the position is fetched; the reply fills the list.
			Waypoint position = AppCore.getInstance().mapController.getLastPosition();
			BoundingBox area = new BoundingBox(position, AREA_METRES);
			// Keeps the situation so that item clicks and the map highlight can tell the no-route
			// mode apart.
			mAreaTraffic = new TrafficSituation(area, 1f, 65535, 0);
			// The reply arrives in onEvent, or in onByteEvent, which only closes the progress
			// dialog.
			Request.trafficRequest(mAreaTraffic, area, null, 1f, null, -1, 0, false, this);
			return;
		}
		
		TrafficSituation trafficSituation = null;
		if( AppCore.getInstance().navigation.getRoute() != null ) {
			trafficSituation = AppCore.getInstance().navigation.getRoute().getActiveProfile();
		} 
				
		// The route legs are shown next to the messages so congested stretches appear even without
		// a message.
		RouteLeg[] routeLegs = trafficSituation == null ? null : trafficSituation.parts;

		String title = updateTrafficList(trafficSituation, routeLegs);
		if (title != null) setTitle(title);
	}

	private void setupTrafficList() {
		NavigationService navService = AppCore.getInstance().navigation;

		// Do some error checking
		if (navService == null || (navService.getRoute() == null && AppCore.getInstance().mapController.getLastPosition() == null)) {
			finish();
			return;
		}

		setContentView(R.layout.activity_show_traffic);
		setTitle(R.string.TRAFFIC_TRAFFIC_INFO);

		// Under a minute left shows a fixed text; otherwise the formatted duration is put into the
		// header text.
		int driveTimeSeconds = navService.getRemainingTime();
		String headerText;
		if( driveTimeSeconds < 60 ) {
			headerText = Util.getString(860);
		} else {
			headerText = Util.formatResource(858, Util.formatDuration(driveTimeSeconds));
		}
		((TextView) findViewById(R.id.header)).setText(headerText);
		if (navService.getRoute() == null) findViewById(R.id.header).setVisibility(View.GONE);
		findViewById(R.id.text1).setVisibility(View.GONE);
		findViewById(R.id.lower_drop_shadow).setVisibility(View.VISIBLE);

		mViewSwitcher = (ViewSwitcher)findViewById(R.id.view_switcher1);
		
		mAdapter = new CompositeAdapter<TrafficItem>(this, R.layout.composite_list_item_traffic_disruption);

		ListView lv = (ListView) View.inflate(this, R.layout.composite_traffic_disruptions_list, null);
		
		TextView tv = (TextView) View.inflate(this, R.layout.shop_product_footer_text, null);
		// Get last updated time
		int lastUpdateMinutes = 0;
		try {
			// With no route getRoute() returns null and this throws; the catch then leaves the
			// footer at 0 minutes.
			long lastUpdateMs = (System.currentTimeMillis() - navService.getRoute().getActiveProfile().getFetchTime());
			// Integer division truncates, e.g. 150000 ms gives 150000/1000/60 = 2 minutes.
			lastUpdateMinutes = (int) (lastUpdateMs / 1000 / 60);
		} catch (Exception e) {
			Log.w("ShowTrafficActivity", "Failed to get last updated time", e);
		}
		tv.setText(Util.formatResource(877, Integer.toString(lastUpdateMinutes)));
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(10, 10, 10, 10);
		
		TextView pad = new TextView(getApplicationContext());
		pad.setLines(0);
		
		// The empty padding footer is selectable and the text footer is not, so only the padding
		// footer passes its click to the listener.
		lv.addFooterView(pad, null, true);
		lv.addFooterView(tv, null, false);
		
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent intent = ActivityIntents.createIntent(ShowTrafficActivity.this, TrafficDetailsActivity.class);
				TrafficItem item = (TrafficItem) parent.getItemAtPosition(position);
				// The two modes hand the details screen different extras.
				if (mAreaTraffic != null) {
					// Traffic around the position is on no route: the details screen gets the message itself.
					intent.putExtra("key", ObjectRegistry.register(item.getMessage()));
				} else {
					intent.putExtra("Id", item.getMessage().messageId);
					intent.putExtra("fromRoute", true);
				}

				// Event type 9 also passes the message id as the delay index.
				if (item.getMessage().eventType == 9) {
					intent.putExtra("delayIndex", item.getMessage().messageId);
				}

				ActivityIntents.startActivity(ShowTrafficActivity.this, intent);
			}

		});

		ViewGroup content = (ViewGroup) findViewById(R.id.more_content);
		content.addView(lv);
	}

	private void showProgress(String title, String message, Request request) {

		// The cancel listener does nothing; cancelling only closes the dialog.
		mProgressDialog = showProgressDialog(this, title, message, false, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
	}

	private void dismissProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// Clearing the field makes a second call do nothing, since both updateTrafficList and
		// onByteEvent may close the dialog.
		mProgressDialog = null;
	}

	@Override
	protected void onPause() {
		if( mIsMapShowing ) {
			// The map controller is reloaded when leaving while the map is showing.
			mMapController.reload();
		}
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if( restarting ) return;
		if( !checkReady() ) return;
		
		if( mIsMapShowing ) {
			// After a configuration change the map stops following the position and recentres on
			// the point saved by onRetainCustomNonConfigurationInstance.
			mMapController.stopFollowing();
			Object o = getLastCustomNonConfigurationInstance();
			if( o != null ) {
				GeoPoint p = (GeoPoint)o;
				mMapController.getEngine().setLastPosition(p);
				mMapController.getEngine().refreshView();
			}
		}
	}


	/**
	 * Entry point to update the list with traffic situation.
	 * Optionally one can add the route legs to also have them displayed.
	 */
	public String updateTrafficList(TrafficSituation ts, RouteLeg[] routeLegs) {
		ArrayList<TrafficItem> allTrafficItems = new ArrayList<TrafficItem>();

		int count = 0;

		NavigationService navService = AppCore.getInstance().navigation;
		DriveRoute driveRoute = navService.getRoute();
		// Traffic behind the distance already driven is dropped. For example, with 5000 m
		// travelled, a message with maxDistance 4800 is skipped and one with 5200 is kept.
		float trafficThreshold = navService.getTraveledDistance();
		
		if (ts != null ) {
			for (int i = 0; i < ts.getMessageCount(); i++) {
				TrafficMessage tm = ts.getMessage(i);
				// Without a route nothing has been travelled, so every message in the situation is
				// kept.
				if( driveRoute == null || tm.maxDistance > trafficThreshold ) {
					count++;
					allTrafficItems.add(new TrafficItem(tm));
				}
			}
		}

		if (routeLegs != null) {
			for (RouteLeg leg : routeLegs) {
				// Only legs with a category above 1 are listed, each turned into a message built
				// from the route.
				if (leg.category > 1) {
					
					// A non-null routeLegs requires a route, because driveRoute is read here;
					// onEvent passes null for it.
					if( driveRoute.points[leg.endIndex].distance > trafficThreshold ) {
						count++;
						TrafficMessage tm = leg.buildSegment(driveRoute, true);
						allTrafficItems.add(new TrafficItem(tm));
					}					
				}
			}
		}

		// count equals the number of items, so zero means nothing to show: an empty text is added
		// and the bottom bar hidden.
		if( count == 0 ) {
			
			LinearLayout emptyLayout = (LinearLayout) findViewById(R.id.show_traffic_layout);
			TextView emptyText = (TextView) getLayoutInflater().inflate(R.layout.composite_list_empty_text, emptyLayout, false);
			emptyText.setText(R.string.TRAFFIC_THERE_ARE_NO_TRAFFIC_MESSAGES_ALONG_THE_ROUTE);
			emptyLayout.addView(emptyText);

			BottomBar bottomBar = (BottomBar) findViewById(R.id.bottom_bar);
			bottomBar.setVisibility(View.GONE);
			
		} else {
			// Sorting uses the TrafficItem ordering; the adapter is filled only when there is at
			// least one item.
			Collections.sort(allTrafficItems);
			mAdapter.addList(allTrafficItems);
		}
		mAdapter.notifyDataSetChanged();
		
		dismissProgress();

		// Return the headline
		return count == 0 ? null : Util.formatResource(845, Integer.toString(count));
	}

	public void onClickList(View v) {
		if( !mIsMapShowing ) return;
	
		// showPrevious goes back from the map to the list.
		mViewSwitcher.showPrevious();

		if( mMapController != null ) {
			mMapController.reload();
		}

		findViewById(R.id.bottombarshadow).setVisibility(View.VISIBLE);

		mIsMapShowing = false;
	}

	public void onClickMap(View v) {
		if( mIsMapShowing ) return;
	
		if (mMapController == null) {
			// The map controller is created lazily on the first switch to the map and reused
			// afterwards.
			mMapController = MapController.create(this, mViewSwitcher, false);
		}

		// The map highlights the area traffic when there is no route, otherwise the route's active
		// profile.
		mMapController.setHighlight(mAreaTraffic != null ? mAreaTraffic : AppCore.getInstance().navigation.getRoute().getActiveProfile());
		mViewSwitcher.showNext();
		findViewById(R.id.bottombarshadow).setVisibility(View.GONE);

		mIsMapShowing = true;
	}

	/** The traffic around the position (traffic10) arrived. */
	@Override
	public void onEvent(Request request, int serverId, Object data) {
		// The reply data is an array whose second element holds the traffic situation; the list is
		// updated on the UI thread.
		final TrafficSituation traffic = (TrafficSituation) ((Object[]) data)[1];
		runOnUiThread(new Runnable() {
			public void run() {
				String title = updateTrafficList(traffic, null);
				if (title != null) setTitle(title);
			}
		});
	}

	@Override
	public void onByteEvent(Request request, int serverId, byte error, Object data) {
		runOnUiThread(new Runnable() {
			public void run() {
				dismissProgress();
			}
		});
		// The progress dialog is closed on the UI thread before the base class handles the event.
		super.onByteEvent(request, serverId, error, data);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		if( mMapController == null ) return null;

		// Returns the map centre so onResume can restore it after a configuration change; null
		// when the map was never opened.
		return mMapController.getEngine().getCenterLatLon();
	}

}

/*
 * Shows a list of destinations produced by one of several searches, picked by the activity type
 * stored in the launching intent: 3 is a local or one-line search, 4 and 6 are company and person
 * YWP searches, 5 is an address search, 7 is an intersection search, 9 is a position lookup, and
 * any other type shows a list already carried in the intent. Callers fill the intent with the
 * static put*Extras helpers, and onCreate reads the same keys back to start a Request or a
 * LocalSearch with this activity as its MessageListener. Results come back through onEvent and
 * onByteEvent. They are posted to the list view, which fills the CompositeAdapter and the sort
 * spinner and applies any caches passed in the intent. The shared fields destinationList, adapter,
 * progressDialog and mapMode connect these steps, and a ViewSwitcher flips between the list and a
 * map of the same destinations.
 */
package se.pridatra.android.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.Tracker;
import se.pridatra.android.client.ads.AdBanner;
import se.pridatra.android.client.ads.AdHost;
import se.pridatra.android.client.ads.AdSpace;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.AddCacheContainer;
import se.pridatra.android.client.util.BundleUtils;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.MapController;
import se.pridatra.android.client.widget.BottomBarButton;
import se.pridatra.core.AppCore;
import se.pridatra.core.Settings;
import se.pridatra.model.Address;
import se.pridatra.model.Advertisement;
import se.pridatra.model.Attachment;
import se.pridatra.model.DestinationHistory;
import se.pridatra.model.DestinationStore;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.ItemTable;
import se.pridatra.model.Itinerary;
import se.pridatra.model.LocalSearch;
import se.pridatra.model.Page;
import se.pridatra.model.Route2;
import se.pridatra.model.SearchQuery;
import se.pridatra.model.TypedItem;
import se.pridatra.request.Favourites;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.support.Services;
import se.pridatra.util.Util;

public class DestinationSelectActivity extends BaseActivity implements MessageListener, AdHost {

	/**
	 * Up to two favourites matched by a one-line favourites search; updateAdapter puts them ahead
	 * of the search results, and null means none.
	 */
	private ArrayList<Page> favourites = null;

	/**
	 * The list currently shown. It is saved in onSaveInstanceState, handed to the map, and it
	 * receives the chosen sort criteria through setZoom.
	 */
	private Route2 destinationList = null;

	private ProgressDialog progressDialog;

	private AlertDialog alertDialog;

	private Spinner sortSpinner;

	private ListView listView;

	private FrameLayout adSpace;

	private RelativeLayout adContainer;

	private AdView adView;

	/**
	 * Time of the last footer refresh; deliverLocalSearch drops partial deliveries that arrive
	 * within 300 ms of it. It starts at 0, so the first delivery always passes.
	 */
	private long lastSearchTime;

	/**
	 * True while the view switcher shows the map; onClickMap and onClickList use it to ignore
	 * repeated taps, and the options menu uses it to choose its items.
	 */
	private boolean mapMode = false;

	private CompositeAdapter<Page> adapter;

	/**
	 * -1 until the user picks a sort order; onSortChanged then sets it to 0, 1 or 5.
	 */
	private int sortCriteria = -1;

	private MapController mapFragment;

	private View footerView;

	private ImageButton bannerButton;

	private AdBanner adController;

	/**
	 * Receives messages from the AdBanner built with this handler; a message whose what is 2406
	 * carries a Bitmap in obj, which is shown on the banner button.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 2406)
				if (bannerButton != null) {
					bannerButton.setVisibility(View.VISIBLE);
					bannerButton.setImageBitmap((Bitmap) msg.obj);
				}

		}
	};

	private ViewSwitcher viewSwitcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the base activity is not ready, the layout is never set and no search starts;
		// onResume repeats the check before touching any views.
		if (!checkReady())
			return;

		setContentView(R.layout.activity_destination_select);
		setTitle(getString(R.string.INFO_SEARCH_RESULTS));

		sortSpinner = (Spinner) findViewById(R.id.activity_destination_select_spinner);
		listView = (ListView) findViewById(android.R.id.list);
		// Inflated here but not attached; updateFooterView adds or removes it depending on the
		// search state.
		footerView = getLayoutInflater().inflate(R.layout.destination_select_list_footer, listView, false);

		viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher1);

		bannerButton = (ImageButton) findViewById(R.id.main_addIbtn);

		bannerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Tracker.logEvent(DestinationSelectActivity.this, "Clicked banner");
				// The same short event 2403 is what openItem sends for an Advertisement row, so
				// both paths start the same banner action.
				adController.onShortEvent((short) 2403, null);

			}
		});

		adController = new AdBanner(handler, 0);

		adSpace = (FrameLayout) findViewById(R.id.clientAdSpace);
		adContainer = (RelativeLayout) findViewById(R.id.relativeAdSpace);
		// The banner AdView is only built when this ad space has a unit id; otherwise adView stays
		// null and the frame stays empty.
		if (AdSpace.SEARCH_LIST_BOTTOM_BANNER_AD_SPACE.hasAdUnitId()) {
			adView = new AdView(this);
			adView.setAdUnitId(AdSpace.SEARCH_LIST_BOTTOM_BANNER_AD_SPACE.getAdUnitId());
			adView.setAdSize(AdSize.BANNER);
			adSpace.addView(adView);
		}

		// On recreation the list comes from the saved bundle instead of a new search, so no
		// request is sent again.
		if (savedInstanceState != null) {
			sortCriteria = savedInstanceState.getInt(extraKey("sortCriteria"));
			int selectedSortBy = savedInstanceState.getInt("sortBy.getSelectedItemPosition()");
			try {
				Route2 destinationList = null;
				// Types 4 and 6 saved an Itinerary, and the others saved a plain Route2. A missing
				// or empty plain list calls finish(), but the code below still runs with it.
				if (getActivityType() == 4
						|| getActivityType() == 6) {
					destinationList = BundleUtils.getStreamable(savedInstanceState, "destinationList",
							Itinerary.class);
				} else {
					destinationList = BundleUtils.getStreamable(savedInstanceState, "destinationList",
							Route2.class);
					if (destinationList == null || destinationList.size() == 0) {
						finish();
					}
				}
				applyDestinationList(destinationList);
				setSortByAdapter(this.destinationList, false);
				// Restores the spinner position saved under the same literal key in
				// onSaveInstanceState.
				sortSpinner.setSelection(selectedSortBy);
			} catch (IOException e) {
				Services.logger.error("Failed to restore saved instance state", e);
			}
		} else {

			// Each case sends its request and shows a progress dialog. The default case shows the
			// intent's list directly, with no request.
			switch (getActivityType()) {
			case 3:
				startSearchFromIntent();
				break;
			case 4:
				searchYwp(false, getYwpResponse());
				break;
			case 5:
				searchByAddress();
				break;
			case 6:
				searchYwp(true, getYwpResponse());
				break;
			case 7:
				searchByIntersection();
				break;
			case 9:
				searchByPosition();
				break;
			default:
				applyDestinationList(getDestinationList());
			}
		}

		sortSpinner.setPrompt(getString(R.string.BUTTON_SORT_BY));
		// The selection listener is registered from the spinner's message queue, so it is added
		// after onCreate returns rather than while the restored selection is applied.
		sortSpinner.post(new Runnable() {
			@Override
			public void run() {
				sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						onSortChanged(parent, view, position, id);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
			}
		});

	}

	/**
	 * Uses a listener with no LocalSearch, so a tap on the footer row does nothing for a list
	 * shown this way.
	 */
	private void applyDestinationList(Route2 destinations) {
		setDestinationList(destinations);
		updateAdapter(destinations);
		listView.setOnItemClickListener(createItemClickListener(null));
	}

	/**
	 * Sends an address lookup near the map's last position. The reply arrives in onEvent as a
	 * Route2 or an Object[] and is handled by handleDeliveredList. A missing address is only
	 * logged, leaving the screen empty.
	 */
	private void searchByAddress() {
		Address address = getAddress();
		if (address != null) {
			Request request = Request.lookupAddress(address, AppCore.getInstance().mapController.getLastPosition(),
					false, null, this);
			showProgress(getString(R.string.PROGRESSPOPUP_SEARCHING),
					getString(R.string.PROGRESSPOPUP_GETTING_ADDRESS), request);
			listView.setOnItemClickListener(createItemClickListener(null));
		} else {
			Services.logger.warn("Failed to initialize address search");
		}
	}

	/**
	 * Both branches make the same ywpRequest call; only the Itinerary differs, wrapped with the
	 * intent's qualifier when one is present. The reply comes back to handleYwpResult as an
	 * Itinerary.
	 */
	private void searchYwp(boolean persons, Itinerary ywpResponse) {
		if (ywpResponse != null) {
			Request request;
			if (getYwpQualifier() != null) {
				ywpResponse = new Itinerary(ywpResponse, getYwpQualifier());
				request = Request.ywpRequest(ywpResponse, 0, Services.imageFactory.current(), this);
			} else {
				request = Request.ywpRequest(ywpResponse, 0, Services.imageFactory.current(), this);
			}
			String subTitle = getString(persons ? R.string.PROGRESSPOPUP_GETTING_PERSONS
					: R.string.PROGRESSPOPUP_GETTING_COMPANIES);
			showProgress(getString(R.string.PROGRESSPOPUP_SEARCHING), subTitle, request);
			listView.setOnItemClickListener(createItemClickListener(null));
		} else {
			Services.logger.warn("Failed to initialize YWP search");
		}
	}

	/**
	 * Only the country code is required; city, street and crossing are passed on as they are,
	 * including null.
	 */
	private void searchByIntersection() {
		String country = getIntent().getStringExtra(extraKey("countryCode"));
		String city = getIntent().getStringExtra(extraKey("city"));
		String street = getIntent().getStringExtra(extraKey("streetName"));
		String crossing = getIntent().getStringExtra(extraKey("crossStreetName"));
		if (country != null) {

			Request request = Request.crossingLookup(country, city, street, crossing, this);
			showProgress(getString(R.string.PROGRESSPOPUP_SEARCHING),
					getString(R.string.PROGRESSPOPUP_GETTING_INTERSECTION), request);
			listView.setOnItemClickListener(createItemClickListener(null));
		} else {
			Services.logger.warn("Failed to initialize intersection search");
		}
	}

	/**
	 * Both coordinates must be present. Note that coordLookup takes longitude first, and a
	 * GeoPoint reply goes to showPosition.
	 */
	private void searchByPosition() {
		String lat = getIntent().getStringExtra(extraKey("lat"));
		String lon = getIntent().getStringExtra(extraKey("lon"));

		if (lat != null && lon != null) {

			Request request = Request.coordLookup(lon, lat, this);

			showProgress(getString(R.string.PROGRESSPOPUP_SEARCHING),
					getString(R.string.PROGRESSPOPUP_GETTING_POSITION), request);
			listView.setOnItemClickListener(createItemClickListener(null));
		} else {
			Services.logger.warn("Failed to initialize position search");
		}
	}

	/**
	 * Two modes. When a one-line text is present, a new limited LocalSearch is built around that
	 * text and the last map position. Otherwise the LocalSearch and SearchQuery serialised in the
	 * intent are restored and this activity is set as their receiver. Both pass the search to the
	 * click listener, so the footer row can resume it.
	 */
	private void startSearchFromIntent() {
		LocalSearch search;
		if (getIntent().getStringExtra(extraKey("oneLineSearchText")) != null) {
			setTitle(getString(R.string.INFO_SEARCH_RESULTS));
			setHeaderVisible(false);
			String oneLineQuery = getIntent().getStringExtra(extraKey("oneLineSearchText"));
			String title = Util.formatResource(334, oneLineQuery);
			search = new LocalSearch(this, title, false);
			// Without the favourites flag, stale favourites are cleared so updateAdapter shows
			// results only.
			if (getIntent().getBooleanExtra(extraKey("favouritesSearch"), false))
				filterFavourites(oneLineQuery);
			else
				favourites = null;
			search.setLimited(true);
			search.loadSearch(oneLineQuery, AppCore.getInstance().mapController.getLastPosition(),
					Services.imageFactory.current());
		} else {
			search = getSearchManager();
			SearchQuery query = getLocalSearchRequest();
			final String subTitle = getIntent().getStringExtra(extraKey("subtitle"));
			setSubtitle(subTitle);
			search.setReceiver(this);
			search.loadDestination(query, Services.imageFactory.current());

		}

		listView.setOnItemClickListener(createItemClickListener(search));
		showSearchProgress(search);

	}

	/**
	 * Collects at most two favourites: first names equal to the query ignoring case, then names
	 * merely containing it. For example, with the store holding "Home", "home" and "Home office"
	 * and the query "home", the first two match exactly, and the loop stops before the third. If
	 * only "Home office" were stored, it would go to exactList and be copied in after the loop.
	 */
	private void filterFavourites(String search) {
		ArrayList<Page> exactList = new ArrayList<Page>();
		DestinationStore destinationStore = Favourites.getStore();
		for (int i = 0, n = destinationStore.size(); i < n; i++) {
			if (favourites != null && favourites.size() >= 2)
				break;
			Page f = destinationStore.getDestination(i);
			if (f.getName().equalsIgnoreCase(search)) {
				if (favourites == null)
					favourites = new ArrayList<Page>();
				favourites.add(f);

			} else {
				if (f.getName().toLowerCase().contains(search.toLowerCase()))
					exactList.add(f);
			}
		}

		// Substring matches only fill whatever room the exact matches left, up to a total of two.
		if ((favourites == null || favourites.size() < 2) && !exactList.isEmpty()) {
			if (favourites == null)
				favourites = new ArrayList<Page>();
			for (Page f : exactList) {
				favourites.add(f);
				if (favourites.size() == 2)
					break;
			}
		}
	}

	/**
	 * Saving is only scheduled here. A failure is logged so it cannot stop the pause, and
	 * super.onPause still runs.
	 */
	@Override
	protected void onPause() {
		try {
			Settings.getInstance().scheduleSave();
		} catch (Exception e) {
			Log.w("DestinationSelectActivity", "Failed to trigger save settings", e);
		}
		if (!Settings.getInstance().isReady())
			;
		if (adController != null)
			adController.pause();

		// In map mode the map controller is reloaded before the screen pauses.
		if (mapMode) {
			mapFragment.reload();
		}
		super.onPause();
	}

	/**
	 * Drops the progress dialog when the screen is no longer visible; clearing the field makes a
	 * later dismissProgress a no-op.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!Settings.getInstance().isReady())
			;

		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registers this activity as the static AdBanner host, so banner callbacks reach
		// onAdLoaded and onAdStale here.
		AdBanner.host = this;
		if (!Settings.getInstance().isReady())
			;

		// The ad container is visible only while Settings reports not ready; otherwise it is
		// hidden.
		if (!Settings.getInstance().isReady()) {
			adContainer.setVisibility(View.VISIBLE);
		} else {
			if (adContainer != null)
				adContainer.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (restarting || !checkReady()) {
			return;
		}
		if (!Settings.getInstance().isReady())
			;

		// Back in map mode, the center retained by onRetainCustomNonConfigurationInstance is
		// restored before the engine is attached again.
		if (mapMode) {

			mapFragment.stopFollowing();
			GeoPoint savedLocation = (GeoPoint) getLastCustomNonConfigurationInstance();
			if (savedLocation != null) {
				mapFragment.getEngine().setLastPosition(savedLocation);
				mapFragment.getEngine().refreshView();
			}
			listShown = false;
			attachMapEngine(mapFragment.getEngine(), null);
		} else {
			listShown = true;
		}
		if (!Settings.getInstance().isReady())
			if (adController != null)
				adController.resume();

		// After recreation the bottom bar can still show the map as checked; onClickMap then
		// switches views again, and its mapMode guard keeps a second call from doing anything.
		BottomBarButton mapButton = ((BottomBarButton) findViewById(R.id.radio2));
		if (mapButton.isChecked())
			onClickMap(null);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys must match those read in onCreate; the list is streamed so the restore path
		// needs no new request.
		outState.putInt(extraKey("sortCriteria"), sortCriteria);
		outState.putInt("sortBy.getSelectedItemPosition()", sortSpinner.getSelectedItemPosition());
		try {
			BundleUtils.putStreamable(outState, "destinationList", destinationList);
		} catch (IOException e) {
			Services.logger.error("Failed to save DestinationList", e);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.destination_select, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem sortbyButton = menu.findItem(R.id.menu_item_sortby);
		MenuItem settingsButton = menu.findItem(R.id.menu_map_settings);

		// The sort item only applies to the list, and the map settings item only to the map, so
		// exactly one of them is visible.
		if (!mapMode) {
			sortbyButton.setVisible(true);
			settingsButton.setVisible(false);
		} else {
			sortbyButton.setVisible(false);
			settingsButton.setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_sortby:
			// The sort menu item simply opens the spinner, so sorting still goes through
			// onSortChanged.
			sortSpinner.performClick();
			break;
		case R.id.menu_map_settings:
			Intent intent = new Intent(DestinationSelectActivity.this, SettingsMapActivity.class);
			// The settings screen receives the list's string form under "listName" when a list
			// exists.
			if (destinationList != null)
				intent.putExtra("listName", destinationList.toString());
			startActivity(intent);
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	// **********************************************************************
	// Intent extras
	// **********************************************************************

	public static void putAddressSearchExtras(Intent intent, int activityType, Address address, boolean b,
			AddCacheContainer[] addCache) {
		// Fills an intent for the address search that onCreate runs for type 5.
		putActivityType(intent, activityType);
		putAddress(intent, address);
		putInitiateSearch(intent, b);
		putCachesToAdd(intent, addCache);
	}

	public static void putDestinationListExtras(Intent intent, int activityType, Route2 itinerary,
			AddCacheContainer[] caches, boolean initiate) {
		// Passes no qualifier, so no ywpQualifier extra is written.
		putDestinationListExtrasWithQualifier(intent, activityType, itinerary, caches, initiate, null);
	}

	/**
	 * A person or company search (types 6 and 4): the itinerary holds the query, which is sent
	 * when the screen opens.
	 */
	public static void putItineraryExtras(Intent intent, int activityType, Itinerary itinerary,
			AddCacheContainer[] caches, boolean initiate) {
		// The itinerary is stored under the same key as a plain list; getYwpResponse reads it back
		// as an Itinerary for types 4 and 6.
		putDestinationListExtras(intent, activityType, itinerary, caches, initiate);
	}

	public static void putDestinationListExtrasWithQualifier(Intent intent, int activityType,
			Route2 itinerary, Parcelable[] caches, boolean initiate, String qualifier) {
		// Also used by openItem to open the next level of attachments, with the attachment note as
		// qualifier.
		putActivityType(intent, activityType);
		putDestinationList(intent, itinerary);
		putInitiateSearch(intent, initiate);
		putCachesToAdd(intent, caches);
		putYwpQualifier(intent, qualifier);
	}

	public static void putLocalSearchExtras(Intent intent, LocalSearch search, SearchQuery query,
			String vehicleType, String vehicleDesc, AddCacheContainer[] addCache) {
		// Type 3 without a one-line text makes startSearchFromIntent restore this search and
		// query; the subtitle extra becomes the screen subtitle.
		putActivityType(intent, 3);
		putSearchManager(intent, search);
		putLocalSearchRequest(intent, query);
		putCachesToAdd(intent, addCache);
		intent.putExtra(extraKey("title"), vehicleType);
		intent.putExtra(extraKey("subtitle"), vehicleDesc);
	}

	public static void putOneLineSearchExtras(Intent intent, String oneLineSearch,
			AddCacheContainer[] addCache) {
		putActivityType(intent, 3);
		// The presence of this text alone selects the one-line branch of startSearchFromIntent.
		intent.putExtra(extraKey("oneLineSearchText"), oneLineSearch);
		putCachesToAdd(intent, addCache);
	}

	public static void putFavouritesSearchFlag(Intent intent) {
		// Only has an effect together with a one-line search text, since only that branch reads
		// it.
		intent.putExtra(extraKey("favouritesSearch"), true);
	}

	public static void putIntersectionExtras(Intent intent, String countryCode, String city, String street,
			String crossStreet, AddCacheContainer[] addCache) {
		putActivityType(intent, 7);
		putCachesToAdd(intent, addCache);
		intent.putExtra(extraKey("countryCode"), countryCode);
		intent.putExtra(extraKey("city"), city);
		intent.putExtra(extraKey("streetName"), street);
		intent.putExtra(extraKey("crossStreetName"), crossStreet);
	}

	/**
	 * Coordinates travel as strings. setFlags replaces any flags already on the intent with
	 * FLAG_ACTIVITY_NO_HISTORY, so the screen is not kept in the back stack once the user leaves
	 * it.
	 */
	public static void putPositionExtras(Intent intent, String lon, String lat, AddCacheContainer[] caches) {
		putActivityType(intent, 9);
		putCachesToAdd(intent, caches);
		intent.putExtra(extraKey("lon"), lon);
		intent.putExtra(extraKey("lat"), lat);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	}

	private static void putDestinationList(Intent intent, Route2 itinerary) {
		try {
			// A serialisation failure is only logged, and the intent goes out without the list.
			ActivityIntents.putBinary(intent, extraKey("destinationList"), itinerary);
		} catch (IOException e) {
			Services.logger.error("Failed to add DestinationList to intent", e);
		}
	}

	private static void putInitiateSearch(Intent intent, boolean initiateSearch) {
		intent.putExtra(extraKey("initiateSearch"), initiateSearch);
	}

	private static void putYwpQualifier(Intent intent, String qualifier) {
		// Written only when present, so getYwpQualifier returns null for a plain YWP search.
		if (qualifier != null)
			intent.putExtra(extraKey("ywpQualifier"), qualifier);
	}

	private String getYwpQualifier() {
		return getIntent().getStringExtra(extraKey("ywpQualifier"));
	}

	private static void putAddress(Intent intent, Address address) {
		try {
			ActivityIntents.putBinary(intent, extraKey("address"), address);
		} catch (IOException e) {
			Services.logger.error("Failed to add Address to intent", e);
		}
	}

	private Address getAddress() {
		try {
			return ActivityIntents.getBinary(getIntent(), extraKey("address"), Address.class);
		} catch (IOException e) {
			Services.logger.error("Failed to get Address from intent", e);
			return null;
		}
	}

	private Route2 getDestinationList() {
		try {
			// Reads the same key that getYwpResponse reads; which of the two is used depends on
			// the activity type.
			return ActivityIntents.getBinary(getIntent(), extraKey("destinationList"), Route2.class);
		} catch (IOException e) {
			Services.logger.error("Failed to get DestinationList from intent", e);
			return null;
		}
	}

	private Itinerary getYwpResponse() {
		try {
			return ActivityIntents.getBinary(getIntent(), extraKey("destinationList"), Itinerary.class);
		} catch (IOException e) {
			Services.logger.error("Failed to get YwpResponse from intent", e);
			return null;
		}
	}

	private static void putSearchManager(Intent intent, LocalSearch searchManager) {
		try {
			ActivityIntents.putBinary(intent, extraKey("searchManager"), searchManager);
		} catch (IOException e) {
			Services.logger.error("Failed to put AsyncSearchManager", e);
		}
	}

	/**
	 * Unlike the other getters, this one and getLocalSearchRequest return null on a read failure
	 * without logging.
	 */
	private LocalSearch getSearchManager() {
		try {
			return ActivityIntents.getBinary(getIntent(), extraKey("searchManager"),
					LocalSearch.class);
		} catch (IOException e) {
			return null;
		}
	}

	private static void putLocalSearchRequest(Intent intent, SearchQuery request) {
		try {
			ActivityIntents.putBinary(intent, extraKey("localSearchRequest"), request);
		} catch (IOException e) {
			Services.logger.error("Failed to put LocalSearchRequest", e);
		}
	}

	private SearchQuery getLocalSearchRequest() {
		try {
			return ActivityIntents.getBinary(getIntent(), extraKey("localSearchRequest"),
					SearchQuery.class);
		} catch (IOException e) {
			return null;
		}
	}

	private static void putCachesToAdd(Intent intent, Parcelable[] caches) {
		if (caches != null) {
			// Only stored when non-null, so takeCachesToAdd returns null when the caller gave
			// none.
			intent.putExtra(extraKey("cachesToAdd"), caches);
		}
	}

	/**
	 * With remove set, as clearCaches uses it, the caches are applied only once; openItem passes
	 * false to hand them to a child screen while keeping them here.
	 */
	private Parcelable[] takeCachesToAdd(boolean remove) {
		Parcelable[] caches = getIntent().getParcelableArrayExtra(
				extraKey("cachesToAdd"));
		if (remove) {
			getIntent().removeExtra(extraKey("cachesToAdd"));
		}
		return caches;
	}

	// **********************************************************************

	private AdapterView.OnItemClickListener createItemClickListener(final LocalSearch search) {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				ListView listView = (ListView) parent;
				// Rows at or past the item count minus the footers are the footer. For example, 10
				// results plus the footer give a count of 11, so loc is 10 and a tap at position
				// 10 resumes the search.
				int loc = listView.getCount() - listView.getFooterViewsCount();
				if (pos < loc) {
					openItem(parent.getItemAtPosition(pos));
				} else {
					if (search != null)
						prepareSearch(search);
				}
			}
		};
	}

	/**
	 * Rows of exactly TypedItem are converted to a Page of their own type. A row with a location
	 * is first offered to pickDestination, which can end the screen with results. A row without
	 * one that needs a position shows a notice. Other rows open an ad action or the info screen,
	 * and an Attachment opens another copy of this screen one level down.
	 */
	private void openItem(Object item) {
		if (item instanceof Page) {
			Page page;
			if (item.getClass() == TypedItem.class) {

				final TypedItem typed = (TypedItem) item;
				page = new Page(typed, typed.type);
			} else {

				page = (Page) item;
			}
			boolean hasPosition = page.location != null;
			if (hasPosition && pickDestination(page)) {
				ActivityIntents.finishWithResults(this);
			} else if (hasPosition == false && requiresPosition(page)) {
				showDialog(null, getString(R.string.YWP_NO_POSITION_INFO));
			} else {
				// The conversion is undone here, so the Advertisement check and openPage see the
				// original row object.
				if (item.getClass() == TypedItem.class)
					page = (Page) item;
				if (page.getClass() == Advertisement.class) {
					final Advertisement ad = (Advertisement) page;

					AdBanner bannerController = new AdBanner(ad);

					bannerController.onShortEvent((short) 2403, null);
				} else
					openPage(page);
			}
		} else if (item instanceof Attachment) {
			// Next level of attachments
			Intent subIntent = ActivityIntents.createIntent(this, DestinationSelectActivity.class);
			// The child keeps the same activity type and the current list, so its searchYwp wraps
			// that list with the attachment note.
			putDestinationListExtrasWithQualifier(subIntent, getActivityType(), destinationList,
					takeCachesToAdd(false), true, ((Attachment) item).note);
			ActivityIntents.startActivity(this, subIntent);
		}
	}

	private void openPage(Page page) {
		Intent intent = ActivityIntents.createIntent(this, DestinationInfoActivity.class);
		DestinationInfoActivity.putPage(intent, page);
		ActivityIntents.startActivity(this, intent);
	}

	private String pageLabel(Page destination) {
		// A null destination is labelled with the "nearby me" text.
		return destination != null ? destination.getName() : getString(R.string.BUTTON_NEARBY_ME);
	}

	// **********************************************************************
	// Data events
	// **********************************************************************

	@Override
	public void onByteEvent(final Request request, int sequence, final byte type, final Object data) {
		// Any type other than 16 and 61 closes the progress dialog and the screen, and is still
		// passed to the base class. Type 16 goes straight to the base class, and type 61 is
		// handled only here.
		if (type != 16 && type != 61) {
			dismissProgress();
			finish();
		}

		if (type == 61) {
			dismissProgress();
			// The dialog is built through runOnUiThread whichever thread delivers the event. Both
			// choices close this screen, and continuing first opens ShopActivity.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					};
					DialogInterface.OnClickListener purchaseListener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent shopIntent = ActivityIntents.createIntent(DestinationSelectActivity.this,
									ShopActivity.class);
							startActivity(shopIntent);
							finish();
						}
					};
					try {
						createDialog(null, Util.describeCode(type, data), R.string.BUTTON_CANCEL,
								cancelListener, R.string.GENERAL_CONTINUE, purchaseListener).show();
					} catch (Throwable ignore) {
					}
				}
			});
		} else
			super.onByteEvent(request, sequence, type, data);
	}

	@Override
	protected void showErrorDialog(String text) {
		// Skipped while finishing; otherwise the dialog's OK button closes the screen.
		if (!isFinishing())
			try {
				createDialog(text, null, R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
			} catch (Throwable ignore) {
			}
	}

	/**
	 * Builds and attaches the adapter the first time, then rebuilds its contents on every call,
	 * with favourites first and the results after them.
	 */
	private void updateAdapter(final Route2 destinationList) {

		if (adapter == null) {
			adapter = new CompositeAdapter<Page>(DestinationSelectActivity.this,
					R.layout.composite_list_item_two_row_with_dist);
			listView.setAdapter(adapter);
		}
		adapter.clearItems();
		if (favourites != null) {
			adapter.addList(favourites);
		}
		adapter.addLocationList(destinationList);
		adapter.notifyDataSetChanged();

	}

	private void showYwpResults(Itinerary destinationList) {
		// A list with attachments replaces the whole list view adapter with an Attachment
		// sub-list; the field adapter is left untouched for later updates.
		if (destinationList.attachments != null) {
			CompositeAdapter<Attachment> subListAdapter = new CompositeAdapter<Attachment>(this,
					R.layout.composite_list_item_two_row_with_dist);
			subListAdapter.addArray(destinationList.attachments);
			listView.setAdapter(subListAdapter);
		} else {
			updateAdapter(destinationList);
		}
	}

	/**
	 * Posting to the list view runs the update on the UI thread after the current work, since
	 * results can be delivered from request callbacks.
	 */
	private void postUpdateAdapter(final Route2 destinationList) {
		listView.post(new Runnable() {
			@Override
			public void run() {
				updateAdapter(destinationList);
			}
		});
	}

	private void updateFooterView(final LocalSearch search) {
		listView.post(new Runnable() {

			@Override
			public void run() {
				// The footer shows while a suspended search has unshown data, or when a finished
				// response overflowed; && binds tighter than ||.
				if (search.getSuspended() && search.getDirty()
						|| search.getResponseReceived() && search.hasOverflow()) {
					// Several deliveries can come before this runs: one footer only.
					if (listView.getFooterViewsCount() == 0)
						listView.addFooterView(footerView);
					// Clearing the field makes updateAdapter create and set a new adapter after
					// the footer has been added.
					adapter = null;
				} else
					listView.removeFooterView(footerView);
				updateAdapter(destinationList);
				lastSearchTime = System.currentTimeMillis();
			}
		});

	}

	private void postYwpUpdate(final Itinerary itinerary) {
		listView.post(new Runnable() {
			@Override
			public void run() {
				showYwpResults(itinerary);
			}
		});
	}

	/**
	 * Lists that are already resolved get a different set of sort titles. The post flag defers the
	 * change to the spinner's queue for event handlers, while the restore path runs it at once.
	 */
	private void setSortByAdapter(final Route2 destinationList, boolean post) {
		if (destinationList == null) {
			Services.logger.warn("DestinationList is null in setSortByAdapter");
			return;
		}

		Runnable setAdapterRunnable = new Runnable() {
			@Override
			public void run() {
				String[] titles = getResources().getStringArray(
						destinationList.isResolved()
								? R.array.destination_select_sort_resolved
								: R.array.destination_select_sort_items);

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(DestinationSelectActivity.this,
						android.R.layout.simple_spinner_dropdown_item, titles);
				adapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
				sortSpinner.setAdapter(adapter);
			}
		};
		if (post)
			sortSpinner.post(setAdapterRunnable);
		else
			setAdapterRunnable.run();
	}

	private void setDestinationList(Route2 list) {
		destinationList = list;
	}

	private void showMessage(final String message, final boolean finish) {
		listView.post(new Runnable() {
			@Override
			public void run() {
				// The latest dialog is kept in the field so that onDestroy and deliverLocalSearch
				// can dismiss it; with finish set, OK also closes the screen.
				alertDialog = createDialog(null, message, R.string.BUTTON_OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (finish)
									finish();
							}
						});
				alertDialog.show();
			}
		});
	}

	@Override
	public void onEvent(final Request request, int sequence, Object data) {

		// Dispatches on the runtime type of the reply: LocalSearch, Itinerary, GeoPoint, or else a
		// Route2. An Object[] is only accepted for type 5, where its first element is the list.
		if (data instanceof LocalSearch) {

			final LocalSearch search = (LocalSearch) data;
			deliverLocalSearch(search, sequence);
		} else if (data instanceof Itinerary) {
			final Itinerary newDestinationList = (Itinerary) data;
			handleYwpResult(newDestinationList);
		} else if (data instanceof GeoPoint) {
			final GeoPoint location = (GeoPoint) data;
			showPosition(location);
		} else {
			Route2 resultList = null;
			if (getActivityType() == 5)
				Tracker.logMessage("Address search");
			if (data instanceof Object[]) {
				if (getActivityType() == 5)
					resultList = (Route2) ((Object[]) data)[0];

			} else if (data instanceof Route2) {
				resultList = (Route2) data;
			}
			if (resultList != null)
				handleDeliveredList(resultList);
			else
				Services.logger.warn("DestinationSelectActivity.deliverData, Unknown data type: "
						+ data.getClass());
		}
	}

	private void deliverLocalSearch(final LocalSearch search, int sequence) {

		// Partial deliveries are throttled. With lastSearchTime at 1000, an unfinished delivery at
		// 1200 is ignored and one at 1301 is processed; a final response always passes.
		if (search.getResponseReceived() || System.currentTimeMillis() > lastSearchTime + 300) {
			if (sequence == 36)
				Tracker.logMessage("OLS search");
			else
				Tracker.logMessage("Local search");

			setDestinationList(search.getResults());

			// The list title doubles as a message, with "#destName" replaced by the search
			// destination's label.
			final String alertMessage = destinationList.title;
			final int resultCount = destinationList.size();
			if (alertMessage != null) {
				final String finalAlertMessage = Util.replaceFirst(alertMessage, "#destName",
						pageLabel(search.getDestination()));
				// An empty result also drops the newest history entry, and the message's OK then
				// closes the screen.
				if (resultCount == 0)
					try {
						DestinationHistory.INSTANCE.removeFirst();
					} catch (Exception e) {
						Log.i("DesetinationSelectActivity", "Failed to remove latest", e);
					}
				showMessage(finalAlertMessage, resultCount == 0);
			}

			if (search.getResponseReceived() || search.getSuspended()) {
				if (progressDialog != null)
					progressDialog.dismiss();

				// The sort spinner is installed once, and only when some result has a marker type
				// other than 11.
				if (sortSpinner.getAdapter() == null) {
					boolean candidateFound = false;
					for (int i = 0, n = destinationList.size(); i < n; i++) {
						candidateFound = destinationList.getMarker(i).type != 11;
						if (candidateFound) {
							setSortByAdapter(destinationList, true);
							break;
						}
					}
				}

			}
			// Caches are applied only when something was found; an empty result with no message
			// dismisses any earlier alert instead.
			if (resultCount > 0) {
				clearCaches();
				updateFooterView(search);
			} else if (alertMessage == null && alertDialog != null) {
				if (alertDialog.isShowing())
					alertDialog.dismiss();
				alertDialog = null;
			}

		}
	}

	private void handleYwpResult(final Itinerary newDestinationList) {
		dismissProgress();
		int count = newDestinationList.size();

		// The list's state follows its first marker's type.
		if (count > 0 && newDestinationList.getMarker(0).type != newDestinationList.state) {
			newDestinationList.state = newDestinationList.getMarker(0).type;
		}
		if (count > 0 || newDestinationList.attachments != null) {
			clearCaches();
			setDestinationList(newDestinationList);
			// Only a list of places is sorted: the spinner's first selection redraws the places
			// list, which would replace a sub-list.
			if (count > 0)
				setSortByAdapter(newDestinationList, true);
			// When a related list exists and count is positive, its spinner titles are set now,
			// but the titles posted above run later and replace them.
			postYwpUpdate(newDestinationList);
			if (newDestinationList.relatedList != null)
				setSortByAdapter(newDestinationList.relatedList, false);
		} else if (count == 0) {
			// Types 6 and 4 get a person or company message; any other type shows an empty
			// message, and either way OK closes the screen.
			String message = "";
			switch (getActivityType()) {
			case 6:
				message = getString(R.string.INFO_YWP_NO_PERSON_FOUND);
				break;
			case 4:
				message = getString(R.string.INFO_YWP_NO_COMPANY_FOUND);
				break;
			default:
				break;
			}
			showMessage(message, true);
		}
	}

	private void showPosition(final GeoPoint location) {
		dismissProgress();
		clearCaches();
		// A position reply skips the list and opens the info screen for a Page of type 3 at that
		// point.
		Page target = new Page((byte) 3, getString(R.string.GENERAL_MAP_POSITION), null, location);
		openPage(target);
	}

	private void handleDeliveredList(final Route2 resultList) {
		if (resultList == null)
			return;
		dismissProgress();

		switch (getActivityType()) {
		case 5:
		case 7:

			// Only for types 5 and 7. A non-zero index asks the user to refine but keeps the
			// screen open; otherwise a title is shown, and it closes the screen if the list is
			// empty.
			if (resultList.index != 0) {
				showMessage(getString(R.string.INFO_PLEASE_REFINE_YOUR_SEARCH), false);
			} else if (resultList.title != null) {
				showMessage(resultList.title, resultList.size() == 0);
			}
			if (resultList.size() > 0) {
				clearCaches();
				// The first result's city is remembered as a recent value for its country.
				Address address = resultList.getMarker(0).content;
				if (address != null && address.getCity() != null) {
					ItemTable.addRecentValue(address.getCountryCode(), address.getCity());
				}
				setDestinationList(resultList);
				setSortByAdapter(resultList, true);
				postUpdateAdapter(resultList);
			}
			break;
		default:
			Services.logger.error("DestinationSelectActivity.deliverData, Not implemented", new Exception());
		}
	}

	/**
	 * Adds each container to its cache once. The extra is removed from the intent, so later calls
	 * do nothing, and settings are saved only when caches existed.
	 */
	private void clearCaches() {
		Parcelable[] caches = takeCachesToAdd(true);
		if (caches != null) {
			for (int i = 0; i < caches.length; i++) {
				AddCacheContainer add = (AddCacheContainer) caches[i];
				if (add != null) {
					add.addToCache();
				}
			}
			Settings.getInstance().scheduleSave();
		}
	}

	private void onSortChanged(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// a two-entry spinner lacks the first option, so shift the position
		int sortCriteria = arg0.getCount() == 2 ? arg2 + 1 : arg2;
		// Maps spinner positions to criteria. In a three-entry spinner, positions 0, 1 and 2 give
		// 5, 0 and 1. In a two-entry spinner, position 0 is shifted to 1 and gives 0, and position
		// 1 gives 1.
		switch (sortCriteria) {
		case 1:
			this.sortCriteria = 0;
			break;
		case 2:
			this.sortCriteria = 1;
			break;
		default:
			this.sortCriteria = 5;
		}
		saveSortCriteria();
		updateAdapter(destinationList);
	}

	private void saveSortCriteria() {
		// The criteria are written into the list's zoom only when one was chosen and it differs
		// from the current value.
		if (destinationList == null || sortCriteria == -1 || sortCriteria == destinationList.zoom)
			return;
		destinationList.setZoom(sortCriteria);
	}

	private void continueSearch(LocalSearch search) {
		// Cancelling a running search that already has results suspends it and shows the footer,
		// which lets the user resume it with a tap.
		if (!search.getResponseReceived() && !search.getSuspended()) {
			search.suspend();
			updateFooterView(search);
		}
	}

	private void prepareSearch(LocalSearch search) {
		// Called from a footer tap: a suspended search resumes and shows progress again if it is
		// unfinished, and the footer and list are refreshed from its current results.
		if (search.getSuspended()) {
			search.resume();
			if (!search.getResponseReceived())
				showSearchProgress(search);
		}
		search.setLimited(true);
		setDestinationList(search.getResults());
		updateFooterView(search);
	}

	// **********************************************************************
	// Miscellaneous
	// **********************************************************************

	private void showProgress(String title, String subTitle, final Request request) {
		// Cancelling the progress dialog cancels the pending request and closes the screen.
		progressDialog = showProgressDialog(this, title, subTitle, false, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				request.cancel();
				finish();
			}
		});
	}

	private void showSearchProgress(final LocalSearch search) {
		progressDialog = createProgressDialog(getString(R.string.PROGRESSPOPUP_SEARCHING), search.getSearchText());
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

				// With results already shown, cancelling keeps them and suspends the search; with
				// none, the search is detached and cancelled and the screen closes. The Cancel
				// button below follows the same rule.
				if (destinationList != null && destinationList.size() != 0) {
					continueSearch(search);
				} else {
					search.setReceiver((MessageListener) null);
					search.cancelLoad();
					finish();
				}

			}
		});

		progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.BUTTON_CANCEL),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (destinationList != null && destinationList.size() != 0) {
							continueSearch(search);
						} else {
							search.setReceiver((MessageListener) null);
							search.cancelLoad();
							finish();
						}
					}
				});

		progressDialog.show();

	}

	private void dismissProgress() {

		// Clearing the field lets repeated calls, and the one in onStop, be harmless.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

	}

	public void onClickList(View v) {
		if (!mapMode)
			return;

		// Returns to the list and reloads the map controller while leaving it; mapMode is cleared
		// last.
		viewSwitcher.showPrevious();
		if (mapFragment != null) {
			mapFragment.reload();

		}
		setHeaderVisible(true);
		findViewById(R.id.bottombarshadow).setVisibility(View.VISIBLE);

		listShown = true;
		setListActive(true);

		mapMode = false;
	}

	public void onClickMap(View v) {

		if (mapMode)
			return;

		// The map controller is built once and reused, but its locations are reset to the current
		// list each time the map opens.
		if (mapFragment == null)
			mapFragment = MapController.create(this, viewSwitcher, false);

		mapFragment.setLocations(destinationList);
		viewSwitcher.showNext();

		setHeaderVisible(false);

		findViewById(R.id.bottombarshadow).setVisibility(View.GONE);
		listShown = false;
		setListActive(false);

		mapMode = true;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Keeps the map center across a configuration change; onResume reads it back through
		// getLastCustomNonConfigurationInstance.
		return mapFragment == null ? null : mapFragment.getEngine().getCenterLatLon();
	}

	@Override
	public void onAdLoaded() {
		// A loaded ad hides the client ad space and shows frameLayout1; onAdStale swaps them back.
		// Both run on the UI thread.
		DestinationSelectActivity.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				findViewById(R.id.clientAdSpace).setVisibility(View.GONE);
				findViewById(R.id.frameLayout1).setVisibility(View.VISIBLE);
			}
		});

	}

	@Override
	public void onAdStale() {
		DestinationSelectActivity.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				findViewById(R.id.frameLayout1).setVisibility(View.GONE);
				findViewById(R.id.clientAdSpace).setVisibility(View.VISIBLE);
			}
		});

	}

	@Override
	public Activity getActivity() {

		// Gives the ad code this screen as its host activity.
		return this;
	}
}

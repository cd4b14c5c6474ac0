/*
 * Base for screens that start a local search, holding where to search: near a destination page,
 * near a map position, or along the route. onCreate fills searchDestination or searchPosition from
 * the saved state or the launching intent and derives searchMode from them. The destination is
 * tried first, and the position only when there is no destination. onSaveInstanceState writes the
 * same keys back, so a recreated activity ends up in the same mode. Subclasses call startSearch or
 * startSearchWithQuery to build a SearchQuery. runSearch then sets its sort order, bounds and
 * labels by mode and hands the search to DestinationSelectActivity.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.Tracker;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.AddCacheContainer;
import se.pridatra.android.client.util.BundleUtils;
import se.pridatra.core.AppCore;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.LocalSearch;
import se.pridatra.model.Page;
import se.pridatra.core.model.SearchCategory;
import se.pridatra.model.SearchQuery;
import se.pridatra.util.Util;

public abstract class LocalSearchBaseActivity extends BaseActivity {

	// 0: near destination or current position, 1: along route, 3: near given position
	protected int searchMode;
	protected Page searchDestination;
	protected GeoPoint searchPosition;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Default mode; only the checks below raise it to 3 or 1.
		searchMode = 0;

		// bundle becomes the source of the alongRoute flag: the saved state, the intent extras, or
		// null when reading the saved state fails.
		Bundle bundle = savedInstanceState;
		if (savedInstanceState != null) {
			try {
				searchDestination = BundleUtils.getStreamable(savedInstanceState, "searchDestination", Page.class);
				// The position is read only when there is no destination, so at most one of the
				// two is set on restore.
				if (searchDestination == null) {
				    searchPosition = BundleUtils.getStreamable(savedInstanceState, "searchPosition", GeoPoint.class);
				}
			} catch (IOException e) {
				// A failed read also drops the alongRoute flag, so the mode falls back to 0 or 3,
				// depending on what was read before the failure.
				bundle = null;
			}
		}
		else {
			searchDestination = readDestinationExtra();
			if (searchDestination == null) {
		        searchPosition = readPositionExtra();
			}
			bundle = getIntent().getExtras();
		}
		
		// Checked before alongRoute, so alongRoute wins: a position plus alongRoute=true gives
		// mode 1.
		if (searchPosition != null) {
			// Position specified, use that
			searchMode = 3;
		}
		
		if (bundle != null && bundle.getBoolean("alongRoute", false)) {
			searchMode = 1;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (!restarting && checkReady()) {
			return;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// The destination and position are saved so that the search mode is restored when
			// the activity is recreated; a missing one is left out, as an empty entry fails to read.
			if (searchDestination != null)
				BundleUtils.putStreamable(outState, "searchDestination", searchDestination);
			if (searchPosition != null)
				BundleUtils.putStreamable(outState, "searchPosition", searchPosition);
		} catch (IOException e) {}
		// Only whether the mode is 1 is stored; modes 0 and 3 come back from which of destination
		// or position was saved.
		outState.putBoolean("alongRoute", searchMode == 1);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Serialization errors are swallowed, so the intent then lacks the extra and onCreate falls
	 * back to the position or to mode 0.
	 */
	protected static void putDestinationExtra(Intent intent, Page destination) {
		try {
			ActivityIntents.putBinary(intent, "searchDestination", destination);
		} catch (IOException e) {}
	}

	protected static void putPositionExtra(Intent intent, GeoPoint position) {
		try {
			ActivityIntents.putBinary(intent, "searchPosition", position);
		} catch (IOException e) {}
	}

	private Page readDestinationExtra() {
		try {
			// Any exception while reading yields null, which onCreate treats as no destination.
			return ActivityIntents.getBinary(getIntent(), "searchDestination", Page.class);
		} catch (Exception e) {
			return null;
		}
	}

	private GeoPoint readPositionExtra() {
		try {
			return ActivityIntents.getBinary(getIntent(), "searchPosition", GeoPoint.class);
		} catch (Exception e) {
			return null;
		}
	}

	protected void openDestinationSelect(String query) {
		Intent intent = new Intent(this, DestinationSelectActivity.class);
		// CLEAR_TOP brings an existing DestinationSelectActivity in the task forward and finishes
		// the activities above it.
		DestinationSelectActivity.putOneLineSearchExtras(intent, query, new AddCacheContainer[] { new AddCacheContainer(8, query) });
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	protected void openDestinationSelectFromRoute(String query) {
		Intent intent = new Intent(this, DestinationSelectActivity.class);
		DestinationSelectActivity.putOneLineSearchExtras(intent, query, new AddCacheContainer[] { new AddCacheContainer(8, query) });
		// The only difference from openDestinationSelect is the favourites search flag.
		DestinationSelectActivity.putFavouritesSearchFlag(intent);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	protected void startSearch(SearchCategory request) {
		startSearchWithQuery(request, null);
	}
	
	protected void startSearchWithQuery(SearchCategory request, String query) {
		SearchQuery searchQuery = new SearchQuery();
		// Trimmed so surrounding whitespace does not reach the validity check; a null query stays
		// null, and buildSearchQuery then uses the category's dispatchResponse text instead.
		searchQuery.query = query != null ? query.trim() : null;
		searchQuery.flags = request.activeRequests;

		runSearch(searchQuery, request);
	}

	private void runSearch(SearchQuery searchQuery, SearchCategory request) {
		// analytics
		Tracker.logError(this, "Local search");

        String searchTerms = null;
        String searchLabel = null;

        // Each mode sets sort order, bounds and the terms used in the description; mode 1 sets no
        // searchLabel, so the LocalSearch description stays null.
        switch (searchMode) {
            case 1: {
                // Along route
                searchQuery.sortOrder = 2;
                // For along-route searches, count carries the navigation's current point index
                // rather than a result count.
                searchQuery.count = AppCore.getInstance().navigation.getPointIndex();
                searchTerms = Util.getString(613);
                break;
            }
            
            case 3: {
                // Near position
                searchQuery.sortOrder = 1;
                // Mode 3 normally comes with searchPosition set by onCreate; this branch falls
                // back to the last map position when a subclass sets the mode without one.
                if (searchPosition == null) {
                    searchQuery.bounds = AppCore.getInstance().mapController.getLastPosition();

                    searchTerms = searchQuery.bounds.formatLatitude() + " " + searchQuery.bounds.formatLongitude();
                    
                    searchLabel = getString(R.string.BUTTON_NEAR) + ": " + getString(R.string.GENERAL_MY_CURRENT_LOCATION);
                }
                else {
                    searchQuery.bounds = searchPosition;

                    // The given position uses its toString, while the fallback branch formats
                    // latitude and longitude separately.
                    searchTerms = searchPosition.toString();
                    
                    searchLabel = getString(R.string.BUTTON_NEAR) + ": " + getString(R.string.GENERAL_MAP_POSITION);
                }
                
                break;
            }
            
            case 0:
                // Near current position or near specific place
                searchQuery.sortOrder = 1;
                if (searchDestination == null) {
                    searchQuery.bounds = AppCore.getInstance().mapController.getLastPosition();

                    searchTerms = searchQuery.bounds.formatLatitude() + " " + searchQuery.bounds.formatLongitude();
                    
                    searchLabel = getString(R.string.BUTTON_NEAR) + ": " + getString(R.string.GENERAL_MY_CURRENT_LOCATION);
                }
                else {
                    // A known destination also becomes the query's parent place, besides supplying
                    // the bounds and the name shown in the description.
                    searchQuery.parentPlace = searchDestination;
                    searchQuery.bounds = searchDestination.location;
                    
                    searchTerms = searchDestination.getName();
                    
                    searchLabel = getString(R.string.BUTTON_NEAR) + ": " + searchDestination.getName();
                }
                
                break;

            // Any other mode leaves bounds and sort order unset and searchTerms null.
            default:
                break;
        }

		// Start search if input is valid
		if (searchQuery.isValidName()) {
			// Prepare success action

			Intent intent;
			
	        // Description text built from the query name and mode, as worked out in
	        // buildSearchQuery.
	        String query = buildSearchQuery(searchQuery, request, searchTerms);
	        
	        LocalSearch search = new LocalSearch(null, query, false);
	        search.setDescription(searchLabel);
	        
			intent = new Intent(this, DestinationSelectActivity.class);
						
			// getSearchLabel is computed again from searchMode; for mode 1 it gives the
			// along-route label even though searchLabel is null.
			DestinationSelectActivity.putLocalSearchExtras(
				intent,
				search, 
				searchQuery, 
	            request.dispatchResponse(),
				getSearchLabel(),
				new AddCacheContainer[] { new AddCacheContainer(8, searchQuery.query) }
			);
			
			startActivity(intent);
		}
		else {
			// Search not valid, report error
			showMessage(R.string.INFO_POI_INVALID_INPUT);
		}
	}
	
	private String buildSearchQuery(SearchQuery searchQuery, SearchCategory request, String searchTerms) {
        // When there is no free-text query, the category's dispatchResponse text is used as the
        // name. Sort order 2 comes only from mode 1, so along-route searches use a one-argument
        // format without location terms, while other modes pass searchTerms as the second
        // argument.
        String searchName = searchQuery.query != null ? searchQuery.query : request.dispatchResponse();

        if (searchQuery.sortOrder == 2) {
            return Util.formatResource(332, searchName);
        }
        else {
            return Util.formatResource(333, searchName, searchTerms);
        }
	}
	
	/**
	 * Returns null for any mode other than 0, 1 or 3.
	 */
	protected String getSearchLabel() {
	    switch (searchMode) {
	        case 0:
	            return getString(R.string.BUTTON_NEAR) + ": " + (searchDestination != null ? searchDestination.getName() : getString(R.string.GENERAL_MY_CURRENT_LOCATION));
	            
	        case 3:
	            return getString(R.string.BUTTON_NEAR) + ": " + getString(R.string.GENERAL_MAP_POSITION);
	            
	        case 1:
	            return getString(R.string.BUTTON_FIND_ALONG_ROUTE);
	    }

	    return null;
	}
}

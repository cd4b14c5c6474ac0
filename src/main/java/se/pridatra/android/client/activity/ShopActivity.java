/*
 * Shows the shop's products for one region at a time and opens a product's detail screen when a
 * row is tapped. onCreate builds the list with its header, the region spinner and the click
 * handler, then starts PurchaseManager with this activity as its listener. When billing is
 * supported and the app is not on Qnx, that start waits for the billing helper's setup to finish.
 * onResult stores the delivered Journey in contents and, on the UI thread, fills the spinner and
 * installs its listener. Choosing a region loads Media from contents, drops repeated titles and
 * adds one ProductListItem per product. contents, selectedRegion and products are shared by these
 * steps and by the list rows.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.model.Journey;
import se.pridatra.model.JourneyLeg;
import se.pridatra.model.Media;
import se.pridatra.util.Util;
import se.pridatra.android.client.Application;
import se.pridatra.android.client.PurchaseManager;
import se.pridatra.android.client.PurchaseResultListener;
import se.pridatra.android.client.Tracker;
import se.pridatra.android.client.iab.billing.PurchaseResult;
import se.pridatra.android.client.iab.billing.PurchaseSupport;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.CachedBitmap;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.ObjectRegistry;

/**
 * Activity that displays the shop home screen.
 */
public class ShopActivity extends BaseActivity implements PurchaseResultListener{
	private Spinner regionSpinner;
	private ArrayAdapter regionAdapter;
	private CompositeAdapter<CompositeAdapter.AdapterItem> itemAdapter;

	/**
	 * Stays null until onResult delivers a Journey, yet the row click handler and getDetail
	 * dereference it.
	 */
	private Journey contents = null;
	private List<Media> products = null;
	/**
	 * Comes from saved state when the activity is recreated, otherwise from contents.getNotes in
	 * buildRegionMap; selectRegion and the spinner listener overwrite it.
	 */
	private CharSequence selectedRegion = null;
	/**
	 * Created only when billing is supported and the app is not on Qnx; onStop disposes it and
	 * sets it back to null.
	 */
	private se.pridatra.android.client.iab.billing.PurchaseManager purchaseManager = null;
	private boolean launchedFromNotification = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// When checkReady fails, no layout is set and none of the view fields are initialised.
    	if (!checkReady()) {
    		return;
    	}

    	setContentView(R.layout.activity_shop);

    	setTitle(getString(R.string.MOBILE_SHOP_MY_SHOP));

    	ListView productList = (ListView) findViewById(android.R.id.list);
    	// Inflating against productList without attaching gives the header the list's layout
    	// params; addHeaderView attaches it below.
    	View header = getLayoutInflater().inflate(R.layout.shop_list_header, productList, false);

    	itemAdapter = new CompositeAdapter<CompositeAdapter.AdapterItem>(this, R.layout.composite_list_item_shop_activity);

    	Intent launchIntent = getIntent();
		if (launchIntent != null ) {
			launchedFromNotification = launchIntent.getBooleanExtra("com.pridatra.extra.NOTIFICATION_LAUNCH", false);
		}else{
			launchedFromNotification = false;
		}
		// Headers are added before setAdapter because ListView on older platform versions rejects
		// addHeaderView after an adapter is set.
		productList.addHeaderView(header);
    	productList.setAdapter(itemAdapter);
    	productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = ActivityIntents.createIntent(ShopActivity.this, ShopProductActivity.class);
				// The header was added without data, so getItemAtPosition returns null for
				// position 0 and the check below ignores taps on it.
				ProductListItem item = (ProductListItem)parent.getItemAtPosition(position);
                if (item == null) return;
				Media media = item.getProduct();
				String region = selectedRegion == null ? 
						null : 
						selectedRegion.toString();
				// The untyped Vector of legs for this product and region is copied into a typed
				// JourneyLeg array before it is registered.
				Vector legs = contents.getLegsAt(media, region);
				JourneyLeg[] legArray = new JourneyLeg[legs.size()];
				for (int i = 0; i < legArray.length; i++) {
					legArray[i] = (JourneyLeg) legs.get(i);
				}
				// Each extra carries only the int key returned by ObjectRegistry.register,
				// including the subtitle, so the receiving activity must look the objects up by
				// key.
				intent.putExtra("ProductCategoryKey", ObjectRegistry.register(media));
				intent.putExtra("SubscriptionProposalsKey", ObjectRegistry.register(legArray));
				if (region != null) {
					intent.putExtra("subtitle", ObjectRegistry.register(region));
				}
				ActivityIntents.startActivity(ShopActivity.this, intent);
			}
    	});

		// The restored region is not applied here; buildRegionMap reads it once onResult arrives.
		if (savedInstanceState != null) {
			selectedRegion = savedInstanceState.getString("SelectedRegion");
		}

		// The spinner starts with an empty list that buildRegionMap fills after the shop contents
		// are loaded.
		ArrayList regionList = new ArrayList();
		regionAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, regionList);
		regionAdapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
		regionSpinner = (Spinner) findViewById(R.id.shopListSpinner);
		regionSpinner.setAdapter(regionAdapter);
		regionSpinner.setPrompt(Util.getString(125));

		// On the billing path the shop starts whatever the setup result is, because
		// onSetupFinished never reads purchaseResult.
		if(!Application.isQnx && PurchaseSupport.isSupported()) {
			purchaseManager = new se.pridatra.android.client.iab.billing.PurchaseManager(this);
			purchaseManager.startSetup(new se.pridatra.android.client.iab.billing.PurchaseManager.SetupListener() {
				@Override
				public void onSetupFinished(PurchaseResult purchaseResult) {
				PurchaseManager.getInstance().start(ShopActivity.this, ShopActivity.this);
				}
			});
		} else {
			PurchaseManager.getInstance().start(ShopActivity.this, ShopActivity.this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

    @Override
	protected void onStart() {
		super.onStart();
		Tracker.logMessage("Time to open shop");
		if (launchedFromNotification){
			Tracker.logEvent(this, "Opened shop from push notification");
			// The flag is cleared so a later onStart of the same instance logs a plain shop open.
			launchedFromNotification =   false;
		}else{
			Tracker.logEvent(this, "Shop opened");
		}
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	if (!restarting && checkReady()) {
    		return;
    	}
    }

	@Override
	protected void onStop() {
		super.onStop();
		if (purchaseManager != null) {
			purchaseManager.dispose();
			// Nulling the reference means a second onStop skips dispose.
			purchaseManager = null;
		}
	}

	@Override
	protected void onDestroy() {
		releaseResources();
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Region state is written only once contents has loaded; before that nothing is saved and
		// the region is chosen again on the next load.
		if (contents != null) {
			CharSequence current = selectedRegion;
			outState.putString("SelectedRegion", current == null ? null : current.toString());
			outState.putBoolean("RegionSpinnerClicked", regionSpinner != null && regionSpinner.isInTouchMode());
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Keys the map by each name's index in contents.getStops, skipping null names, and appends the
	 * same names to the spinner adapter. With stops [A, null, B] the map is {0: A, 2: B} and the
	 * adapter holds [A, B]. A region restored from saved state takes precedence over getNotes.
	 */
	private HashMap<Integer, CharSequence> buildRegionMap() {
		HashMap<Integer, CharSequence> regions = new HashMap<Integer, CharSequence>();
		Vector names = contents.getStops();
		CharSequence sample = null;
		for (int i = 0; i < names.size(); i++) {
			sample = (CharSequence) names.get(i);
			if (sample != null) {
				regions.put(i, sample);
				regionAdapter.add(sample);
			}
		}
		if (selectedRegion == null) {
			selectedRegion = contents.getNotes();
		}
		// A region missing from the names, such as a stale saved one, falls back to the first
		// spinner entry.
		if (names.size() > 0 && !names.contains(selectedRegion)) {
			regionSpinner.setSelection(0);
		} else if (regions.size() > 0) {
			regionSpinner.setSelection(regionAdapter.getPosition(selectedRegion));
		}
		// With at most one region the spinner is hidden and selectRegion is called directly with
		// sample, the last name read from the loop, which can be null.
		if (regions.size() > 1) {
			regionSpinner.setVisibility(View.VISIBLE);
		} else {
			regionSpinner.setVisibility(View.GONE);
			selectRegion(sample);
		}
		itemAdapter.notifyDataSetChanged();
		return regions;
	}
	
	private void setRegionListener(final HashMap<Integer, CharSequence> regions) {
		regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View view, int pos, long id) {
			    // selectRegion only appends, so the old rows are cleared first.
			    itemAdapter.clearItems();
				// The row id from the ArrayAdapter is used as the map key.
				Integer position = (int) id;
				selectedRegion = regions.get(position);
				Tracker.logEvent(ShopActivity.this, "Changed region in shop");
				selectRegion(selectedRegion);
			}

			@Override
			public void onNothingSelected(AdapterView arg0) {
			}

		});
	}

	/**
	 * Appends rows for the region's products without clearing, then records the region and
	 * refreshes the list.
	 */
	private void selectRegion(CharSequence region) {
		loadProducts(region);
		for (Media media: products) {
			itemAdapter.addItem(new ProductListItem(media));
		}
		selectedRegion = region;
		itemAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Fetches the region's products, removes repeated titles and keeps the result in products,
	 * which selectRegion then iterates.
	 */
	private List<Media> loadProducts(CharSequence region) {
		List<Media> proposals = new LinkedList<Media>();
		proposals = fetchProposals(region);
		proposals = filterDistinct(proposals);
		products = proposals;
		return products;
	}
	
	/**
	 * Keeps the first product for each product id in input order. The check is quadratic in list
	 * size and expects getTitle, the product id, to be non-null.
	 */
	private List<Media> filterDistinct(List<Media> all) {
		List<Media> filtered = new LinkedList<Media>();
		Iterator<Media> allIter = all.iterator();
		while (allIter.hasNext()) {
			Media proposal = allIter.next();
			boolean add = true;
            Iterator<Media> filteredIter = filtered.iterator();
            // The scan continues after a match, but the result is the same: the first product with
            // a given title is kept.
            while (filteredIter.hasNext()) {
                Media existing = filteredIter.next();
				if (proposal.getTitle().equals(existing.getTitle())) {
					add = false;
				}
			}
			if (add) {
				filtered.add(proposal);
			}
		}
		return filtered;
	}

	private List<Media> fetchProposals(CharSequence region) {
		List<Media> shop = new LinkedList<Media>();
		// The region is cast to String and the Vector returned by getStopsNamed is treated as
		// holding only Media.
		for (Media proposal : (Vector<Media>) contents.getStopsNamed((String) region)) {
			shop.add(proposal);
		}
		return shop;
	}

	/**
	 * Adapts one Media to a list row: its title comes from getSubtitle, its subtitle from getUrl
	 * and its detail from contents. The icon must be a CachedBitmap.
	 */
	private class ProductListItem extends CompositeAdapter.AdapterItem {
		private Media product;
		
		public ProductListItem(Media product) {
			this.product = product;
		}
		
		public Media getProduct() {
	        return product;
	    }
	
		@Override
		public void loadImage(ImageView view) {
			view.setImageBitmap(((CachedBitmap) product.getIcon()).getBitmap());
		}

		@Override
		public String getTitle() {
			return product.getSubtitle();
		}
		
		@Override
		public String getSubtitle() {
			return product.getUrl();
		}

		@Override
		public String getDetail() {
			// selectedRegion is read when the row is drawn, so the detail follows the current
			// region.
			String region = selectedRegion == null ? 
					null :
					selectedRegion.toString();
			return contents.findNameAt(product, region);
		}
		
	}

	@Override
	public void onResult(Journey journey) {
		contents = journey;
		// runOnUiThread posts the work when onResult runs off the UI thread, because
		// buildRegionMap changes the spinner and the adapters.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setRegionListener(buildRegionMap());
			}
		});
	}

	@Override
	public void onFailed() {

	}
}

/*
 * Shows the purchasable products of one shop category and sends a tapped product on to the right
 * payment step. The data comes from one of three sources. After a configuration change it comes
 * from a retained ProductState. Otherwise it comes from objects handed over through ObjectRegistry
 * keys in the launching intent. If neither gives a category and proposals, the client
 * PurchaseManager singleton is started with this activity as listener, and its onResult callback
 * picks the category and legs. showProducts builds the rows, an optional image header and a footer
 * parsed from the category key text. Its click handler reads each leg's steps as payment methods.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.PurchaseResultListener;
import se.pridatra.android.client.Tracker;
import se.pridatra.android.client.iab.billing.PurchaseManager;
import se.pridatra.android.client.iab.billing.PurchaseResult;
import se.pridatra.android.client.iab.billing.PurchaseSupport;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.model.Journey;
import se.pridatra.model.JourneyLeg;
import se.pridatra.model.Media;
import se.pridatra.model.PoiEntry;

public class ShopProductActivity extends BaseActivity implements PurchaseResultListener {

	/**
	 * Header and message of the informational buy dialog. A non-null buyNavigate means the dialog
	 * is open; OK clears it, and it is saved in the bundle so onCreate can show the dialog again.
	 */
	private String dialogHeader = null;
	private String buyNavigate = null;
	/**
	 * The category, proposals and subtitle currently shown; they are retained across configuration
	 * changes through ProductState.
	 */
	private JourneyLeg[] subscriptionProposals = null;
	private Media productCategory = null;
	private ListView listView = null;
	private String subtitle = null;
	/**
	 * Category id handed to journey.findStop in onResult; read from the saved bundle or the
	 * "categoryId" intent extra.
	 */
	private String categoryId = null;
	private LinearLayout footerLayout;
	private CompositeAdapter<CompositeAdapter.AdapterItem> adapter = null;
	/**
	 * Billing helper, created only when in-app billing is supported and not on QNX; released in
	 * onStop.
	 */
	private PurchaseManager iabHelper = null;
	/**
	 * Set only on a fresh launch from the intent; the first onStart consumes it, so later starts
	 * log the ordinary view event.
	 */
	private boolean fromNotification = false;

	/**
	 * Snapshot returned from onRetainCustomNonConfigurationInstance so a recreated instance can
	 * redraw without starting the purchase manager again.
	 */
	private class ProductState {

		private JourneyLeg[] proposals = null;
		private Media category = null;
		private String subtitle = null;

		public ProductState(final JourneyLeg[] newProposals, final Media newCategory,
				final String newSubtitle) {
			proposals = newProposals;
			category = newCategory;
			subtitle = newSubtitle;
		}

		public JourneyLeg[] getProposals() {
			return proposals;
		}

		public Media getCategory() {
			return category;
		}

		public String getSubtitle() {
			return subtitle;
		}

	}

	/**
	 * List row wrapping one JourneyLeg; every row shows the same question icon.
	 */
	private class ProductItem extends CompositeAdapter.AdapterItem {

		private JourneyLeg subscription;

		public ProductItem(final JourneyLeg newSubscription) {
			subscription = newSubscription;
		}

		public JourneyLeg getSubscription() {
			return subscription;
		}

		@Override
		public void loadImage(final ImageView icon) {
			icon.setImageResource(R.drawable.question_ic);
		}

		@Override
		public String getTitle() {
			// For example, id "Gold" and stopName "Monthly" give "Gold (Monthly)".
			return subscription.id + " (" + subscription.stopName + ")";
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkReady()) {
			return;
		}

		setContentView(R.layout.activity_shop_product);

		listView = (ListView)findViewById(android.R.id.list);
		// Raw CompositeAdapter construction, hence the unchecked suppression on onCreate.
		adapter = new CompositeAdapter(this, R.layout.composite_list_item_level_2_with_arrow_no_icon);

		// Non-null only when this instance replaces one destroyed by a configuration change.
		final ProductState state = (ProductState)getLastCustomNonConfigurationInstance();
		if (state != null) {
			productCategory = state.getCategory();
			subscriptionProposals = state.getProposals();
			subtitle = state.getSubtitle();
		} else {
			final Intent intent = getIntent();
			fromNotification = intent.getBooleanExtra("com.pridatra.extra.NOTIFICATION_LAUNCH", false);
			// Each object is looked up by the int key the caller registered; a missing extra
			// yields the key -1.
			productCategory = (Media)ObjectRegistry.unregister(intent.getIntExtra("ProductCategoryKey", -1));
			subscriptionProposals = (JourneyLeg[])ObjectRegistry.unregister(
					intent.getIntExtra("SubscriptionProposalsKey", -1));
			subtitle = (String)ObjectRegistry.unregister(
					intent.getIntExtra("subtitle", -1));
		}

		// Both the category and the proposals are needed to draw at once. If either is missing,
		// which includes a retained state whose load had not finished, loading starts.
		if (productCategory != null && subscriptionProposals != null) {
			showProducts(productCategory, subscriptionProposals, subtitle);
		} else {
			// The saved "productCategory" value takes precedence over the intent extra.
			if (savedInstanceState != null) {
				categoryId = savedInstanceState.getString("productCategory");
			} else {
				categoryId = getCategoryId();
			}

			// The client purchase manager is started once setup finishes. The setup result is not
			// checked.
			if (Application.isQnx || !PurchaseSupport.isSupported()) {
				se.pridatra.android.client.PurchaseManager.getInstance().start(this, this);
			} else {
				// Load the catalog once in-app billing has been set up
				iabHelper = new PurchaseManager(this);
				iabHelper.startSetup(new PurchaseManager.SetupListener() {

					@Override
					public void onSetupFinished(final PurchaseResult newResult) {
						se.pridatra.android.client.PurchaseManager.getInstance().start(ShopProductActivity.this,
								ShopProductActivity.this);
					}
				});
			}
		}

		// Reopens the buy dialog that was showing when the state was saved.
		if (savedInstanceState != null) {
			buyNavigate = savedInstanceState.getString("BuyNavigate");
			dialogHeader = savedInstanceState.getString("DialogHeader");
			if (buyNavigate != null) {
				showBuyDialog(dialogHeader, buyNavigate);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (restarting) {
			return;
		}

		if (!checkReady()) {
			return;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Map<String, String> params = new HashMap<String, String>();
		// Both branches log the category, or "N/A" when it is not loaded yet.
		if (fromNotification) {
			params.put("Category", productCategory != null ? productCategory.toString() : "N/A");
			Tracker.logEventWithParams(this, "Opened product list from push notification", params);
			fromNotification = false;
		} else {
			params.put("Category", productCategory != null ? productCategory.toString() : "N/A");
			Tracker.logEventWithParams(this, "Shop product list viewed", params);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putString("BuyNavigate", buyNavigate);
		outState.putString("DialogHeader", dialogHeader);
		// Prefers the loaded category's title and falls back to the still-unresolved id. The saved
		// value becomes categoryId in the next instance.
		if (productCategory != null) {
			outState.putString("productCategory", productCategory.getTitle());
		} else if (categoryId != null) {
			outState.putString("productCategory", categoryId);
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Counterpart of getCategoryId; callers use it when building the intent that opens this
	 * screen.
	 */
	public static void putCategoryId(final Intent intent, final String categoryId) {
		intent.putExtra("categoryId", categoryId);
	}

	private String getCategoryId() {
		return getIntent().getStringExtra("categoryId");
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Fields may still be null if onResult has not run; the next instance then loads again.
		return new ProductState(subscriptionProposals, productCategory, subtitle);
	}

	private void showBuyDialog(final String header, final String subtitle) {
		createDialog(header, subtitle, R.string.BUTTON_OK,
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Clearing buyNavigate stops onCreate from reopening the dialog after
					// recreation.
					buyNavigate = null;
				}
			}).show();
	}

	@SuppressWarnings("unchecked")
	private void showProducts(final Media category, final JourneyLeg[] proposals, final String subtitle) {
		// Rows are added in the order of the proposals array.
		ProductItem[] products = new ProductItem[proposals.length];
		for (int i = 0; i < proposals.length; i++) {
			products[i] = new ProductItem(proposals[i]);
			adapter.addItem(products[i]);
		}

		// A header is added only when the category carries a payload. The payload is decoded to a
		// bitmap and appended as an image to the inflated header layout, which is marked not
		// selectable.
		if (category != null) {
			byte[] bitmap = category.getPayload();
			if (bitmap != null) {
				Bitmap bitmapDecoded = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);

				LinearLayout imageTextLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.product_list_header, listView, false);
				if (imageTextLayout != null) {
					ImageView categoryImage = new ImageView(imageTextLayout.getContext());
					categoryImage.setAdjustViewBounds(true);
					categoryImage.setImageBitmap(bitmapDecoded);
					imageTextLayout.addView(categoryImage);
					listView.addHeaderView(imageTextLayout, null, false);
				}
			}
		}

		footerLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.product_list_footer, listView, false);
		// The footer is attached only when addFooterText returns true, that is, when a category
		// exists.
		if (addFooterText(footerLayout, category)) {
			listView.addFooterView(footerLayout, null, false);
		}

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				final Intent intent = ActivityIntents.createIntent(
						ShopProductActivity.this, ShopPaymentActivity.class);

				// The item is read through the parent so that positions shifted by the header row
				// still map to the right product.
				ProductItem product = (ProductItem)parent.getItemAtPosition(position);
				Vector paymentMethods = null;
				if (product != null) {
					if (product.getSubscription() != null) {
						paymentMethods = product.getSubscription().getSteps();
					}
				}

				if (paymentMethods == null) {
					return;
				}

				// A single type-0 step only shows a message: its category field is the text and
				// its code field the header. An all-blank header such as "  " becomes null, so the
				// dialog has no title.
				if (paymentMethods.size() == 1 && ((PoiEntry)paymentMethods.get(0)).type == 0) {
					buyNavigate = ((PoiEntry)paymentMethods.get(0)).category;
					dialogHeader = ((PoiEntry)paymentMethods.get(0)).code;
					showBuyDialog(dialogHeader.trim().equals("") ? null : dialogHeader, buyNavigate);
				} else if (paymentMethods.size() == 1) {
					final PoiEntry method = (PoiEntry)paymentMethods.get(0);
					// Type 11 goes straight to the in-progress screen without confirmation.
					if (method.type == 11) {
						Intent shopRedirect = ActivityIntents.createIntent(
								ShopProductActivity.this,
								ShopPurchaseInProgressActivity.class);
						try {
							ActivityIntents.putBinary(shopRedirect, "PaymentMethod", method);
						} catch (IOException e) {
							e.printStackTrace();
						}
						// The leg's cancelled flag becomes the in-progress screen's subscription
						// flag, which there chooses between the "subs" and "inapp" item types.
						shopRedirect.putExtra("com.pridatra.extra.SUBSCRIPTION", product.getSubscription().cancelled);
						ActivityIntents.startActivity(ShopProductActivity.this, shopRedirect);
					} else {
						confirmPurchase(method, product);
					}
				} else {
					PoiEntry[] paymentTypes;

					// The Vector is copied into a typed array before being registered in
					// ObjectRegistry for ShopPaymentActivity.
					paymentTypes = new PoiEntry[paymentMethods.size()];
					for (int index = 0; index < paymentMethods.size(); index++) {
						paymentTypes[index] = (PoiEntry)paymentMethods.get(index);
					}

					intent.putExtra("PaymentMethodsKey", ObjectRegistry.register(paymentTypes));
					intent.putExtra("Header", category.getSubtitle());
					intent.putExtra("com.pridatra.extra.SUBSCRIPTION", product.getSubscription().cancelled);
					// For example, departure "A" and id "B" give the subtitle "A - B".
					String productTitle = product.getSubscription().departure + " - "
						+ product.getSubscription().id;
					intent.putExtra("Subtitle", productTitle);

					Map<String, String> params = new HashMap<String, String>();
					params.put("Product", category.getSubtitle() + " " + productTitle);
					Tracker.logEventWithParams(ShopProductActivity.this, "Shop select payment", params);

					ActivityIntents.startActivity(ShopProductActivity.this, intent);
				}
			}
		});

		// Falls back to the generic shop title when there is no category.
		setTitle( category != null ? category.getSubtitle() : getResources().getString(R.string.MOBILE_SHOP_MY_SHOP) );

		setSubtitle(subtitle);
	}

	/**
	 * Hides any children already in the footer layout, then splits the category key on "<b>". Text
	 * before the first "<b>" is dropped. Each later chunk is split on "</b>\n": the part before it
	 * becomes a header and the part after it becomes a trimmed paragraph. For "x<b>Fees</b>\nPaid
	 * monthly", the header is "Fees" and the paragraph is "Paid monthly". A chunk without "</b>\n"
	 * becomes a header only. The method returns true whenever the layout and category are
	 * non-null, even if nothing was added.
	 */
	private boolean addFooterText(final LinearLayout layout, final Media category) {

		if (layout == null || category == null) {
			return false;
		}

		for (int i = 0; i < layout.getChildCount(); i++) {
			layout.getChildAt(i).setVisibility(View.GONE);
		}

		//Try to split it into headers and paragraphs.
		String keyArray[] = category.getKey().split("<b>");
		for (int i = 1; i < keyArray.length; i++) {
			String headerArray[] = keyArray[i].split( "</b>\n" );
			LinearLayout header = (LinearLayout)getLayoutInflater()
				.inflate(R.layout.composite_header_with_line, layout, false);
			((TextView)header.findViewById(R.id.headerTextView)).setText(headerArray[0]);

			layout.addView(header);

			if (headerArray.length > 1) {
				TextView footerTextView = (TextView) getLayoutInflater().inflate(
						R.layout.shop_product_footer_text, layout, false);
				footerTextView.setText(headerArray[1].trim());

				layout.addView(footerTextView);
			}
		}

		return true;
	}

	/**
	 * The message is the entry's category text with literal backslash-n pairs removed, or a
	 * default text when it is null. Buy serializes the entry into the intent for the in-progress
	 * screen; Cancel only dismisses.
	 */
	private void confirmPurchase(final PoiEntry entry, final ProductItem item) {
		final String confirmBuyButton = getResources().getText(R.string.GENERAL_BUY).toString();
		final String cancelButton = getResources().getText(R.string.BUTTON_CANCEL).toString();
		messageDialog = createDialogBuilder(null, entry.category != null ? entry.category.replace("\\n", "") : getString(R.string.CONFIRM_PURCHASE_MESSAGE)).create();
		messageDialog.setButton(confirmBuyButton, new DialogInterface.OnClickListener() {
		  public void onClick(final DialogInterface dialog, final int which) {
				Intent intent = ActivityIntents.createIntent(ShopProductActivity.this, ShopPurchaseInProgressActivity.class);
				try {
					ActivityIntents.putBinary(intent, "PaymentMethod", entry);
				} catch (IOException e) {
					e.printStackTrace();
				}
				intent.putExtra("com.pridatra.extra.SUBSCRIPTION", item.getSubscription().cancelled);
				ActivityIntents.startActivity(ShopProductActivity.this, intent);
			}
		});
		messageDialog.setButton2(cancelButton, new DialogInterface.OnClickListener() {
		  public void onClick(final DialogInterface dialog, final int which) {}
		});
		messageDialog.show();
	}

	@Override
	public void onFailed() {

	}

	/**
	 * Chooses the subtitle first. It is the journey notes when the stop list contains them,
	 * otherwise the first stop, and null when the stop list is null or empty. For example, stops
	 * ["A","B"] with notes "B" give "B", and notes "C" give "A". That subtitle and categoryId then
	 * select the category and its legs.
	 */
	@Override
	public void onResult(final Journey journey) {
		JourneyLeg[] proposals = null;
		String selectedSubtitle = null;

		hideProgress();

		Vector subtitles = journey.getStops();
		if (subtitles != null && subtitles.size() != 0) {
			if (subtitles.contains(journey.getNotes())) {
				selectedSubtitle = journey.getNotes();
			} else {
				selectedSubtitle = (String)subtitles.get(0);
			}
		}

		final Media media = journey.findStop(categoryId, selectedSubtitle);

		Vector subscriptions = journey.getLegsAt(media, selectedSubtitle);
		proposals = new JourneyLeg[subscriptions.size()];
		for (int index = 0; index < proposals.length; index++) {
			proposals[index] = (JourneyLeg)subscriptions.get(index);
		}

		// Fields are updated before drawing so onSaveInstanceState and the retained state see the
		// loaded data.
		productCategory = media;
		subscriptionProposals = proposals;
		subtitle = selectedSubtitle;
		final JourneyLeg[] proposalsUI = proposals;
		final String subtitleUI = selectedSubtitle;

		// Rendering goes through runOnUiThread because it touches views, whatever thread delivers
		// this callback.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showProducts(media, proposalsUI, subtitleUI);
			}

		});
	}

}

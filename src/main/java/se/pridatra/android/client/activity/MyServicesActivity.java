/*
 * Lists the user's subscriptions and the proposals that can be bought. With no saved state,
 * onCreate starts purchase request type 2 behind a progress dialog, and onEvent turns the returned
 * Journey's name into section text and its legs of type 2 into proposal buttons. showSubscriptions
 * stores all three values, so onSaveInstanceState can write them and onCreate can rebuild the
 * screen without a new request. Clicking a proposal passes its first step, a PoiEntry, to
 * onProposalClicked, which shows a message, asks for confirmation, or opens
 * ShopPurchaseInProgressActivity.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.model.Journey;
import se.pridatra.model.JourneyLeg;
import se.pridatra.model.PoiEntry;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.util.Util;
import se.pridatra.android.client.PurchaseManager;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.BundleUtils;

public class MyServicesActivity extends BaseActivity implements MessageListener {

	private AlertDialog dialog;
	private boolean hasSubscriptions = false;
	private JourneyLeg[] proposals = null;
	private String infoText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if (!checkReady()) {
			return;
		}
		setContentView(R.layout.activity_my_services);
		setTitle(getString(R.string.MOBILE_SHOP_SUBSCRIPTIONS));

		if (savedInstanceState != null) {
			infoText = savedInstanceState.getString("infoText");
			hasSubscriptions = savedInstanceState.getBoolean("hasSubscriptions", false);

			try {
				// If reading the proposals fails they stay null, and only the saved text and shop
				// button are rebuilt.
				proposals = BundleUtils.getStreamableArray(savedInstanceState, "proposals", JourneyLeg.class);
			} 
			catch (IOException e) {  Log.e("MyServicesActivity", "Failed to get subscription proposals", e); }
			showSubscriptions(infoText, proposals, hasSubscriptions);
		} else {
			final Request req = PurchaseManager.createPurchaseRequest(this, 2, this);
			showProgress(null, Util.getString(326), req);
		}

	}

	private void showSubscriptions(String infoText, JourneyLeg[] proposals, boolean hasSubscriptions) {
		this.infoText = infoText;
		this.proposals = proposals;
		this.hasSubscriptions = hasSubscriptions;

		if (infoText != null) {
			// infoText is read as "<b>header</b>\n" followed by the body for each entry. Text
			// before the first <b> is dropped. An entry without a body after "</b>\n" shows
			// only its header.
			String[] subscriptions = infoText.split("<b>");

			for (int i = 1; i < subscriptions.length; i++) {
				// Example: "Intro<b>Gold</b>\nValid monthly" splits into "Intro" and
				// "Gold</b>\nValid monthly"; the loop starts at the second piece, giving header
				// "Gold" and body "Valid monthly".
				String[] subscrStrings = subscriptions[i].split("</b>\n");
				addSectionHeader(subscrStrings[0]);
				if (subscrStrings.length > 1) {
					addInfoText(subscrStrings[1]);
				}
			}
		}

		final Button openShopButton = (Button) findViewById(R.id.open_shop_button);

		openShopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyServicesActivity.this, ShopActivity.class);
				MyServicesActivity.this.startActivity(intent);
			}
		});

		// With subscriptions, the shop button moves from the outer layout into the inner list,
		// after the section views added above and before the proposal buttons added below; onEvent
		// always passes true.
		if (hasSubscriptions) {
			LinearLayout parentLayout = (LinearLayout) findViewById(R.id.my_services_layout);
			parentLayout.removeView(openShopButton);
			LinearLayout list = (LinearLayout) findViewById(R.id.my_services_inner_layout);
			list.addView(openShopButton);
			openShopButton.setVisibility(View.VISIBLE);
		}

		LinearLayout list = (LinearLayout) findViewById(R.id.my_services_inner_layout);

		int length = 0;
		if (proposals != null) {
			length = proposals.length;
		}

		for (int i = 0; i < length; i++) {
			final JourneyLeg proposal = proposals[i];
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.composite_styled_button, list, false);

			Button myServiceButton = (Button) view.findViewById(R.id.my_services_button);
			myServiceButton.setVisibility(View.VISIBLE);
			// Each button is labelled with the leg's id, and its click uses the first step of that
			// same leg.
			myServiceButton.setText(proposal.id);

			myServiceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PoiEntry buttonPoi = (PoiEntry) proposal.steps.elementAt(0);
					onProposalClicked(buttonPoi);
				}
			});

			list.addView(myServiceButton);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (restarting == false) {
			if (checkReady()) {
				return;
			}
		}
	}

	private void addInfoText(String text) {
		TextView mTextView = new TextView(this);

		LinearLayout list = (LinearLayout) findViewById(R.id.my_services_inner_layout);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int dpMargin = 9;
		// 9 dp is converted to pixels for the left margin; at a display density of 2.0 that is 18
		// px.
		int pxMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpMargin, getResources().getDisplayMetrics());
		params.setMargins(pxMargin, 0, 0, 0);
		mTextView.setTextColor(getResources().getColor(R.color.COL_FG));

		mTextView.setLayoutParams(params);
		mTextView.setText(text);
		list.addView(mTextView);
	}

	private void addSectionHeader(String header) {
		LinearLayout list = (LinearLayout) findViewById(R.id.my_services_inner_layout);

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.composite_header_with_line, list, false);

		((TextView) view.findViewById(R.id.headerTextView)).setText(header);

		list.addView(view);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("hasSubscriptions", hasSubscriptions);
		savedInstanceState.putString("infoText", infoText);
		// Proposals are written only when present; a write failure is dropped, leaving no
		// proposals to restore.
		if (proposals != null) {
			try {
				BundleUtils.putStreamableArray(savedInstanceState, "proposals", proposals);
			}
			catch (IOException e) {}
		}
	}

	private void onProposalClicked(final PoiEntry poi) {

		// A category with type 0 only shows that text; any other type asks for confirmation first;
		// a null category opens the purchase screen at once, with the PoiEntry stored under
		// "PaymentMethod".
		if (poi.category != null) {
			if (poi.type == 0) {
				showMessageDialog(poi.category);
			} else {
				showPurchaseConfirmation(poi);
			}
		} else {
			Intent intent = ActivityIntents.createIntent(MyServicesActivity.this, ShopPurchaseInProgressActivity.class);
			try {
				ActivityIntents.putBinary(intent, "PaymentMethod", poi);
			} catch(IOException e) {
				e.printStackTrace();
			}
			ActivityIntents.startActivity(MyServicesActivity.this, intent);
		}
	}

	private void showPurchaseConfirmation(final PoiEntry poi) {
		dialog = createDialog(null, poi.category, R.string.BUTTON_CANCEL, null, R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = ActivityIntents.createIntent(MyServicesActivity.this, ShopPurchaseInProgressActivity.class);
				try {
					ActivityIntents.putBinary(intent, "PaymentMethod", poi);
				} catch(IOException e) {
					e.printStackTrace();
				}
				ActivityIntents.startActivity(MyServicesActivity.this, intent);
			}
		});
		dialog.show();
	}

	private void showMessageDialog(String category) {
		dialog = createDialog(null, category, R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyServicesActivity.this.dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onEvent(Request request, int event, Object data) {
		// The data is cast to a Journey whatever the event number, and the screen is rebuilt on
		// the UI thread.
		final Journey journey = (Journey) data;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String infoText = journey.getName();

				Vector subscrLegs = journey.getLegsOfType(2);
				JourneyLeg[] proposals = null;

				// With no legs of type 2, proposals stays null and showSubscriptions adds no
				// proposal buttons.
				if (subscrLegs.size() > 0) {
					proposals = new JourneyLeg[subscrLegs.size()];
					subscrLegs.toArray(proposals);
				}

				hideProgress();

				showSubscriptions(infoText, proposals, true);
			}
		});
	}
}

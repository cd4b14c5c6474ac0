/*
 * Shows the terms for one chosen payment method, a PoiEntry, and lets the user buy only after both
 * checkboxes are ticked. onCreate takes the entry from saved state or from the ObjectRegistry key
 * in the intent. It picks one of three text resources by the entry's description and fills in the
 * entry's imageUrl. It then splits the text on bold tags into header and paragraph views inside
 * shop_inner. One click handler serves both checkboxes and the buy button. Buy opens a
 * confirmation dialog that starts ShopPurchaseInProgressActivity with the entry serialized into
 * the intent.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.model.PoiEntry;
import se.pridatra.util.Util;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.BundleUtils;
import se.pridatra.android.client.util.ObjectRegistry;

/**
 * Activity that displays shop additional info .
 */
public class ShopAdditionalInfoActivity extends BaseActivity implements View.OnClickListener
{

	/**
	 * onCreate dereferences description right after reading this field, so it must be non-null by
	 * then.
	 */
	private PoiEntry paymentMethod;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!checkReady()) {
			return;
		}
		// Saved state wins over the intent; an IOException is swallowed and leaves the field null.
		if (savedInstanceState != null){
			try {
				paymentMethod = (PoiEntry)BundleUtils.getStreamable(savedInstanceState, "PaymentMethod", PoiEntry.class);
			} catch (IOException e) {
			}
		}else{
			Intent intent = getIntent();
			int key = intent.getIntExtra("PaymentMethodKey", -1);
			// The key defaults to -1 when the intent has no PaymentMethodKey extra.
			paymentMethod = (PoiEntry) ObjectRegistry.unregister(key);
		}
		
		setContentView(R.layout.activity_shop_additional_info);

		setTitle(R.string.MOBILE_SHOP_ADDITIONAL_INFO_HEADER);
		int mainTextId;
		// Any description other than the two national passes gets the third text.
		if (paymentMethod.description.equals("1MonthNational")){
			mainTextId = R.string.MOBILE_SHOP_ADDITIONAL_INFO_MAIN_TEXT_PROD_1;
		} else if(paymentMethod.description.equals("1DayNational")){
			mainTextId = R.string.MOBILE_SHOP_ADDITIONAL_INFO_MAIN_TEXT_PROD_2;
		} else{
			mainTextId = R.string.MOBILE_SHOP_ADDITIONAL_INFO_MAIN_TEXT_PROD_3;
		}
		String mainText = (String) getResources().getText(mainTextId);
		// imageUrl is filled into the placeholder, and any remaining "$s" markers are then
		// removed.
		String parsedText = Util.fillPlaceholder(mainText,paymentMethod.imageUrl);
		parsedText = parsedText.replace("$s", "");

		// The text must hold at least six "<b>" sections after its opening part, each header
		// but the last ending in "</b>" followed by a newline before its paragraph; otherwise indexing throws
		// ArrayIndexOutOfBoundsException.
		String[] textParts = parsedText.split("<b>");
		// textParts[0] is the text before the first bold tag and is not shown. For
		// "Intro<b>Price</b>\nPay once<b>..." part 1 is "Price</b>\nPay once", which becomes
		// header "Price" and paragraph "Pay once".
		String[] headerTextParts = textParts[1].split("</b>\n");
		String headerText = headerTextParts[0];
		addHeader(headerText);
		addParagraph(headerTextParts[1]);

		headerTextParts = textParts[2].split("</b>\n");
		headerText = headerTextParts[0];
		addHeader(headerText);
		addParagraph(headerTextParts[1]);

		headerTextParts = textParts[3].split("</b>\n");
		headerText = headerTextParts[0];
		addHeader(headerText);
		addParagraph(headerTextParts[1]);

		headerTextParts = textParts[4].split("</b>\n");
		headerText = headerTextParts[0];
		addHeader(headerText);
		addParagraph(headerTextParts[1]);

		headerTextParts = textParts[5].split("</b>\n");
		headerText = headerTextParts[0];
		addHeader(headerText);
		addParagraph(headerTextParts[1]);

		// The last section is split on the closing tag alone, and only its header is added; any
		// text after that tag is not shown.
		headerTextParts = textParts[6].split("</b>");
		headerText = headerTextParts[0];
		addHeader(headerText);

		String link1 = (String)getResources().getText(R.string.MOBILE_SHOP_ADDITIONAL_INFO_LINK_1);
		String link2 = (String)getResources().getText(R.string.MOBILE_SHOP_ADDITIONAL_INFO_LINK_2);
		TextView link1TextView = (TextView) findViewById(R.id.link1);
		// Html.fromHtml turns the anchor into a link span, and LinkMovementMethod makes it respond
		// to taps.
		link1TextView.setText(Html.fromHtml("<a href=\"http://terms.example/agb/direkt?AGBID=2121\">"+ link1+" "+"</a>"));
		link1TextView.setMovementMethod(LinkMovementMethod.getInstance());

		TextView link2TextView = (TextView) findViewById(R.id.link2);
		link2TextView.setText(Html.fromHtml("<a href=\"http://terms.example/agb/direkt?AGBID=1313\">"+ link2+"</a>"));
		link2TextView.setMovementMethod(LinkMovementMethod.getInstance());


		CheckBox checkBox1 = (CheckBox) findViewById(R.id.checkbox1);
		CheckBox checkBox2 = (CheckBox) findViewById(R.id.checkbox2);
		String checkBoxText1 = (String)getResources().getText(R.string.MOBILE_SHOP_ADDITIONAL_INFO_BOX_1);
		String checkBoxText2 = (String)getResources().getText(R.string.MOBILE_SHOP_ADDITIONAL_INFO_BOX_2);

		checkBox1.setText(checkBoxText1);
		checkBox2.setText(checkBoxText2);
		// The checkboxes share this activity's onClick with the buy button, which tells them apart
		// by view identity.
		checkBox1.setOnClickListener(this);
		checkBox2.setOnClickListener(this);

		Button buyButton = (Button) findViewById(R.id.button1);
		// The button's enabled state changes only in onClick, when a checkbox is clicked.
		buyButton.setOnClickListener(this);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(paymentMethod != null){
			try {
				// The key matches the one onCreate reads back with getStreamable.
				BundleUtils.putStreamable(outState, "PaymentMethod", paymentMethod);
			} catch (IOException e) {
			}
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Adds a paragraph to the view.
	 * 
	 * @param text paragraph text 
	 */
	private void addParagraph(String text)
	{
		// Looks up shop_inner on every call, so sections appear in the order they are added. A 9
		// dp left margin is converted to pixels, for example 18 px at density 2.0.
		TextView item = new TextView(this); 
		LinearLayout rogView = (LinearLayout) findViewById(R.id.shop_inner);
		LinearLayout.LayoutParams param  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
       	param.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, getResources().getDisplayMetrics()), 0, 0, 0);
       	item.setLayoutParams(param);
       	item.setText(text);   	
		rogView.addView(item);
	}	


	/**
	 * Adds header to the view.
	 * 
	 * @param text header text 
	 */	
	private void addHeader(String text){

		// Inflating with attachToRoot false and then calling addView places the header after the
		// views already in shop_inner.
		LinearLayout rogView = (LinearLayout) findViewById(R.id.shop_inner);
		View inflated = getLayoutInflater().inflate(R.layout.composite_header_with_line, rogView, false);
		TextView headerTextView = (TextView) inflated.findViewById(R.id.headerTextView);
		headerTextView.setText(text);
		rogView.addView(inflated);

	}	


	/**
	 * Shows the purchase confirmation dialog.
	 * 
	 * @param paymentMethod payment method
	 */		
	private void showPurchaseDialog(final PoiEntry paymentMethod) {

		String buyText = getResources().getText(R.string.GENERAL_BUY).toString();
		String cancelText = getResources().getText(R.string.BUTTON_CANCEL).toString();

		// A category message has its literal backslash-n sequences removed; without a category the
		// default confirmation text is shown.
		messageDialog = createDialogBuilder(null, paymentMethod.category == null? getString(R.string.CONFIRM_PURCHASE_MESSAGE) :
				paymentMethod.category.replace("\\n", "")).create();

		messageDialog.setButton(buyText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = ActivityIntents.createIntent(ShopAdditionalInfoActivity.this,
						ShopPurchaseInProgressActivity.class);
				try {
					// If serialization fails, the stack trace is printed and the purchase screen
					// is started anyway.
					ActivityIntents.putBinary(intent, "PaymentMethod", paymentMethod);
				} catch (IOException e) {
					e.printStackTrace();
				}
				ActivityIntents.startActivity(ShopAdditionalInfoActivity.this, intent);
			}
		});

		messageDialog.setButton2(cancelText, new DialogInterface.OnClickListener() {
			// Cancel does nothing beyond the dialog's own dismissal.
			public void onClick(DialogInterface dialog, int which) {}
		});

        messageDialog.show();
	}


	@Override
	public void onClick(View v) {
		CheckBox checkBox1 = (CheckBox) findViewById(R.id.checkbox1);
		CheckBox checkBox2 = (CheckBox) findViewById(R.id.checkbox2);
		Button buyButton = (Button) findViewById(R.id.button1);
		// The buy button opens the dialog whatever the checkboxes show; any other click rechecks
		// both boxes and enables buy only when both are ticked.
		if (v == buyButton){
			showPurchaseDialog(paymentMethod);
		}else if ((checkBox1.isChecked()) && (checkBox2.isChecked())){
			buyButton.setEnabled(true);
		}else {
			buyButton.setEnabled(false);
		}
	}

}

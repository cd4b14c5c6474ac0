/*
 * Lists the payment methods offered for a product and starts a purchase with the chosen one. The
 * method array comes from saved state or from an ObjectRegistry key in the intent, and the
 * activity finishes when none is found. Tapping a national pass opens ShopAdditionalInfoActivity;
 * any other method opens a confirmation dialog whose buy button starts
 * ShopPurchaseInProgressActivity. The selected method and the list are saved across recreation,
 * and a restored selection reopens the dialog. onStart registers an Amazon purchase observer when
 * the core's build suffix setting matches a fixed value.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;

import java.io.IOException;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.core.AppCore;
import se.pridatra.model.PoiEntry;
import se.pridatra.android.client.amazon.AmazonPurchaseObserver;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.BundleUtils;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.ObjectRegistry;

/**
 * Activity that displays shop payment options.
 */
public class ShopPaymentActivity extends BaseActivity
{

    /**
     * Dismissed in onSaveInstanceState; onCreate shows a new one if a selected method was
     * restored.
     */
    private AlertDialog paymentDialog;
	private PoiEntry[] methods = null;
	private CompositeAdapter<CompositeAdapter.AdapterItem> methodAdapter;
	/**
	 * Set when a row is tapped and cleared by Cancel; a non-null value at save time brings the
	 * dialog back after recreation.
	 */
	private PoiEntry selectedMethod;

	@Override
	protected void onStart() {
		super.onStart();

		try {
			// A new observer is registered on every onStart, and any exception while reading the
			// core settings is only logged.
			if ("AMAZAPPSTORE".equals(AppCore.getInstance().settings.getString("configBuildSuffix"))) {
				PurchasingManager.registerObserver(new AmazonPurchaseObserver(getApplicationContext()));
			}

		} catch (Exception e) {
			Log.e("ShopPaymentActivity", "Borked core?", e);
		}
	}

    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	if (!checkReady()) {
    		return;
    	}

		setContentView(R.layout.activity_shop_payment);

		Intent startIntent = getIntent();

		// Title and subtitle come straight from the extras, so a missing extra passes null to the
		// setters.
		setTitle(startIntent.getStringExtra("Header"));
		String subtitle = startIntent.getStringExtra("Subtitle");
		setSubtitle(subtitle);

    	ListView methodsList = (ListView) findViewById(android.R.id.list);
    	methodAdapter = new CompositeAdapter<CompositeAdapter.AdapterItem>(this,
    			R.layout.composite_list_item_level_2_with_arrow_with_icon);

    	LinearLayout header = (LinearLayout) findViewById(R.id.payment_header);
		TextView headerText = (TextView)header.findViewById(R.id.headerTextView);
        headerText.setText(R.string.MOBILE_SHOP_SELECT_PAYMENT_METHOD);

        // Saved state wins; an IOException is swallowed and leaves methods null.
        if (savedInstanceState != null){
            try {
                methods = (PoiEntry[]) BundleUtils.getStreamableArray(savedInstanceState, "PaymentMethodList", PoiEntry.class);
            } catch (IOException e) {
            }
        }else{
            int paymentMethodsKey = startIntent.getIntExtra("PaymentMethodsKey", -1);
            methods = ((PoiEntry[]) ObjectRegistry.unregister(paymentMethodsKey));
        }
		// methods is null when the registry key was missing or the restore failed, so the screen
		// closes without showing anything.
		if (methods == null) {
			finish();
			return;
		}

		populateMethods(methods);

		methodsList.setAdapter(methodAdapter);
		methodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// This list has no header, so every position holds a PaymentMethodListItem.
				PaymentMethodListItem item = (PaymentMethodListItem)parent.getItemAtPosition(position);
				selectedMethod = item.getMethod();
				// The national passes show their terms (ShopAdditionalInfoActivity) before the
				// purchase; that screen confirms and starts it.
				if ("1MonthNational".equals(selectedMethod.description) || "1DayNational".equals(selectedMethod.description)) {
					Intent intent = ActivityIntents.createIntent(ShopPaymentActivity.this, ShopAdditionalInfoActivity.class);
					intent.putExtra("PaymentMethodKey", ObjectRegistry.register(selectedMethod));
					ActivityIntents.startActivity(ShopPaymentActivity.this, intent);
				} else {
					showConfirmDialog();
				}
			}
		});

        // The selection is restored after the adapter is set up, and the dialog is shown again so
        // the pending confirmation is not lost on recreation.
        if (savedInstanceState != null){
            try {
	            selectedMethod = (PoiEntry) BundleUtils.getStreamable(savedInstanceState, "PaymentMethod", PoiEntry.class);
	            if (selectedMethod != null)
	            	showConfirmDialog();
            } catch (IOException e) {
            	e.printStackTrace();
            }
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
	protected void onSaveInstanceState(Bundle outState) {
	    // Without braces each if guards only the try that follows it.
	    if (selectedMethod != null)
	    	try {
				BundleUtils.putStreamable(outState, "PaymentMethod", selectedMethod);
			} catch (IOException e) {
			}
        if (paymentDialog != null)
            paymentDialog.dismiss();
	    if (methods != null)
	    	try {
				BundleUtils.putStreamableArray(outState, "PaymentMethodList", methods);
			} catch (IOException e) {
			}
		super.onSaveInstanceState(outState);
	}

    private void showConfirmDialog() {
		String buyText = getResources().getText(R.string.GENERAL_BUY).toString();
		String cancelText = getResources().getText(R.string.BUTTON_CANCEL).toString();

		paymentDialog = createDialogBuilder(null, selectedMethod.category == null? getString(R.string.CONFIRM_PURCHASE_MESSAGE) : 
				selectedMethod.category.replace("\\n", "")).create();

        // Type 0 gets only an OK button that closes the dialog, so no purchase starts; every other
        // type gets Buy and Cancel.
        if (selectedMethod.type == 0){
            paymentDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.BUTTON_OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();                    
                }
            });
        }else{
		
			paymentDialog.setButton(buyText, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int which) {
			        Intent intent = ActivityIntents.createIntent(ShopPaymentActivity.this,
							ShopPurchaseInProgressActivity.class);
					try {
						// If serialization fails, the stack trace is printed and the purchase
						// screen still starts.
						ActivityIntents.putBinary(intent, "PaymentMethod", selectedMethod);
					} catch (IOException e) {
						e.printStackTrace();
					}
					ActivityIntents.startActivity(ShopPaymentActivity.this, intent);
			    }
			});
			paymentDialog.setButton2(cancelText, new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int which) {
                     // Clearing the selection stops the dialog from reopening after the next
                     // recreation.
                     selectedMethod = null;
			    }
			});
		}

        paymentDialog.show();
  }

	/**
	 * Adds one row per entry in array order.
	 */
	private void populateMethods(PoiEntry[] methods) {
        for (PoiEntry method : methods) {
        	methodAdapter.addItem(new PaymentMethodListItem(method));
        }
	}
	
    private class PaymentMethodListItem extends CompositeAdapter.AdapterItem {
        private PoiEntry method;

        public PaymentMethodListItem(PoiEntry method) {
            this.method = method;
        }

        public PoiEntry getMethod() {
            return method;
        }

        @Override
        public void loadImage(ImageView view) {
            // Type 5 shows a fixed drawable with right padding; other types leave the image view
            // as it is.
            if (method.type == 5) {
                view.setPadding(0, 0, getResources().getDimensionPixelOffset(R.dimen.list_item_padding_1_horz), 0);
                view.setImageResource(R.drawable.paypal);
            }
        }

        @Override
        public String getTitle() {
        	// Type 5 takes its title from imageUrl instead of name.
        	if (method.type != 5)
        		return method.name;
        	else 
        		return method.imageUrl;
        }
    }
}

/*
 * Listens to Amazon in-app purchasing SDK callbacks, and only two of them do any work. A
 * successful purchase response goes to a shop event handler. That handler is fetched lazily from
 * the app core's network handler delegate and cached in a static field shared by every instance.
 * When the SDK reports it is available outside sandbox mode, a flag is stored in the default
 * shared preferences, and supportsAmazon reads it back; nothing shown here ever clears it.
 */
package se.pridatra.android.client.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;

import se.pridatra.android.client.ShopEventHandler;
import se.pridatra.core.AppCore;

public class AmazonPurchaseObserver extends BasePurchasingObserver {
	/**
	 * Static, so the handler found on the first successful purchase is reused by every observer
	 * instance afterwards.
	 */
	private static ShopEventHandler shopEventHandler = null;
	
	private Context context;
	public AmazonPurchaseObserver(Context context){
		super(context);
		this.context= context;
	}
	
	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
	}

	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
	}
	
	/**
	 * Forwards successful purchases to the shop event handler.
	 */
	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse){
					switch (purchaseResponse.getPurchaseRequestStatus()) {
			                case SUCCESSFUL:
			                	if(shopEventHandler == null){
			                		// The cast requires the delegate at that moment to be a
			                		// ShopEventHandler; any other type throws ClassCastException.
			                		shopEventHandler = (ShopEventHandler) AppCore.getInstance().networkHandler.getDelegate();
			                	}
			                	shopEventHandler.handlePurchaseResponse(purchaseResponse);
			                	break;
			                // Every status other than SUCCESSFUL is ignored without any callback
			                // or log.
			                default:
			                	break;
					}
	 }

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse){
		}
	
	@Override
     public void onSdkAvailable(boolean isSandboxMode) {
         // In sandbox mode the flag is left untouched, so a test environment never marks the
         // device as supporting Amazon.
         if(!isSandboxMode){
        	 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        	 prefs.edit().putBoolean("wisepilot.supportsAmazon", true).commit();
         }	                 
     }
	
	public static boolean supportsAmazon(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns false until onSdkAvailable has stored the flag on this device.
		return prefs.getBoolean("wisepilot.supportsAmazon", false);
	}
	

}

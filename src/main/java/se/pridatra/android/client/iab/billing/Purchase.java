/*
 * Holds one purchase record, parsed once in the constructor from the store's JSON, with the raw
 * JSON and its signature kept beside the extracted fields. PurchaseManager builds these from query
 * results and from the answer of the purchase screen.
 */
package se.pridatra.android.client.iab.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Play purchase, read from the purchase data JSON the store returns.
 */
public class Purchase {

	private final String itemType;
	private final String orderId;
	private final String packageName;
	private final String sku;
	private final long purchaseTime;
	private final int purchaseState;
	private final String token;
	private final String originalJson;
	private final String signature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		// Malformed JSON throws here; missing fields do not, since the opt getters give empty
		// strings and zeros instead.
		JSONObject o = new JSONObject(originalJson);
		orderId = o.optString("orderId");
		packageName = o.optString("packageName");
		sku = o.optString("productId");
		purchaseTime = o.optLong("purchaseTime");
		purchaseState = o.optInt("purchaseState");
		// The token is read from "token" and, when that is absent, from "purchaseToken". With
		// neither it is empty, and consumePurchase refuses an empty token.
		token = o.optString("token", o.optString("purchaseToken"));
		this.signature = signature;
	}

	public String getItemType() {
		return itemType;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public String getToken() {
		return token;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "Purchase(type:" + itemType + "):" + originalJson;
	}
}

/*
 * Collects owned purchases in a map keyed by SKU. PurchaseManager fills it page by page, and
 * callers look purchases up by SKU.
 */
package se.pridatra.android.client.iab.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store reports as owned, by SKU.
 */
public class Inventory {

	public Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	public void addPurchase(Purchase purchase) {
		// A second purchase with the same SKU replaces the first.
		purchaseMap.put(purchase.getSku(), purchase);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchaseMap.containsKey(sku);
	}
}

/*
 * Stand-in for com.amazon.inapp.purchasing.Receipt of the Amazon In-App Purchasing SDK v1 (not
 * served by any Maven registry): the SKU and token of a purchase.
 */
package com.amazon.inapp.purchasing;

public class Receipt {

    private final String sku;
    private final String purchaseToken;

    public Receipt(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}

/*
 * Stand-in for com.amazon.inapp.purchasing.PurchasingManager of the Amazon In-App Purchasing SDK v1
 * (not served by any Maven registry). There is no Amazon Appstore here: the registered observer is
 * told that the SDK runs in sandbox mode, and every purchase request is answered FAILED (unpaid).
 * Only a test's own call to setPaid(true) makes the next purchases SUCCESSFUL.
 */
package com.amazon.inapp.purchasing;

public final class PurchasingManager {

    private static BasePurchasingObserver observer;
    private static boolean paid = false;
    private static int requestCount = 0;

    private PurchasingManager() {
    }

    /**
     * The observer hears onSdkAvailable(true) inside this call; the SDK reports availability
     * later, through its own callback.
     */
    public static synchronized void registerObserver(BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        if (observer != null) {
            observer.onSdkAvailable(true);
        }
    }

    /**
     * For tests only: whether the stand-in store reports purchases as paid.
     */
    public static synchronized void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static synchronized String initiatePurchaseRequest(String sku) {
        String requestId = "request-" + (++requestCount);
        if (observer != null) {
            PurchaseResponse.PurchaseRequestStatus status = paid ? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL
                    : PurchaseResponse.PurchaseRequestStatus.FAILED;
            Receipt receipt = paid ? new Receipt(sku, "token-" + requestCount) : null;
            // The response reaches the observer before this method returns; the SDK delivers it
            // later, asynchronously.
            observer.onPurchaseResponse(new PurchaseResponse(requestId, "local-user", receipt, status));
        }
        return requestId;
    }
}

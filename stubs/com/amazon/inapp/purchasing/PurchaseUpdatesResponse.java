/*
 * Stand-in for com.amazon.inapp.purchasing.PurchaseUpdatesResponse of the Amazon In-App Purchasing SDK v1 (not
 * served by any Maven registry). The app receives it in an observer callback and reads nothing of it.
 */
package com.amazon.inapp.purchasing;

/**
 * Empty here; the SDK's PurchaseUpdatesResponse carries a status, receipts and revoked SKUs.
 */
public class PurchaseUpdatesResponse {
}

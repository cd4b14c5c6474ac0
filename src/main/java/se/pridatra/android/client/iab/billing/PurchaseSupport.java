/*
 * Process-wide flags that PurchaseManager.startSetup writes and that other code can read without a
 * helper.
 */
package se.pridatra.android.client.iab.billing;

/**
 * What the last billing setup found out about Play billing on this device, kept for the process.
 */
public class PurchaseSupport {

	public enum BillingSupport {
		UNKNOWN, SUPPORTED, NOT_SUPPORTED
	}

	public enum SubscriptionSupport {
		UNKNOWN, SUPPORTED, NOT_SUPPORTED
	}

	public static BillingSupport billingSupport = BillingSupport.UNKNOWN;

	public static SubscriptionSupport subscriptionSupport = SubscriptionSupport.UNKNOWN;

	/**
	 * True until a setup has found that in-app billing is not available.
	 */
	public static boolean isSupported() {
		// UNKNOWN also counts as supported, so this is true before any setup has run.
		return billingSupport != BillingSupport.NOT_SUPPORTED;
	}
}

/*
 * Receives PurchaseManager's outcome: a Journey, or a bare failure call.
 */
package se.pridatra.android.client;

import se.pridatra.model.Journey;

public interface PurchaseResultListener {
	public void onFailed();
	public void onResult(Journey journey);
}

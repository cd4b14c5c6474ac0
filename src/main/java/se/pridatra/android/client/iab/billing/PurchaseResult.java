/*
 * Carries a billing result code and a message that always ends with the code's name from
 * describeResponse.
 */
package se.pridatra.android.client.iab.billing;

/**
 * The outcome of a billing operation: the Play billing response code and a message for it.
 */
public class PurchaseResult {

	private final int response;
	private final String message;

	public PurchaseResult(int response, String message) {
		this.response = response;
		// A blank message becomes the name alone; otherwise the name is appended. For example,
		// code 7 with "Unable to buy item" gives "Unable to buy item (response: Item already
		// owned)".
		this.message = message == null || message.trim().length() == 0 ? PurchaseManager.describeResponse(response)
				: message + " (response: " + PurchaseManager.describeResponse(response) + ")";
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == PurchaseManager.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "PurchaseResult: " + message;
	}
}

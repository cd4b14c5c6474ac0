/*
 * Callback given a failure, or null on success, from asynchronous work.
 */
package se.pridatra.android.client.report;

public interface ErrorListener
{
	void onError(Throwable t);
}

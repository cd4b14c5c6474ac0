/*
 * Callback for the result of an asynchronous database open; ServicesDataSource passes null on
 * success.
 */
package se.pridatra.android.client.n;

public interface DatabaseErrorListener {
	void onError(Throwable th);
}

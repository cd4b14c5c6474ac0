/*
 * Checked exception that carries only a message.
 */
package se.pridatra.android.client.loader;

public class StorageException extends Exception {

	public StorageException(String message) {
		super(message);
	}
}

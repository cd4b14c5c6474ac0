/*
 * Callbacks for a popup being closed or being dismissed, with no arguments.
 */
package se.pridatra.android.client.util;

public interface PopupListener {
    public void onPopupClosed();
    public void onPopupDismissed();
}

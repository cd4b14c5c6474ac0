package se.pridatra.android.client.util;

/**
 * Called after a closed or dismissed popup leaves the queue.
 */
public interface PopupAdvanceListener {
    public void onPopupAdvanced();
}

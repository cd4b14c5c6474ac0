package se.pridatra.android.client.util;

import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

import se.pridatra.android.client.fragment.PopupDialogFragment;

/**
 * Shows one popup dialog at a time, in order. The head of the queue is the one on screen.
 */
public class PopupQueue implements PopupListener {
    private static PopupQueue popupQueue = null;
    private ArrayList<PopupDialogFragment> queue = new ArrayList<PopupDialogFragment>();
    private PopupDialogFragment currentPopup = null;
    private PopupAdvanceListener listener = null;

    private PopupQueue() {

    }

    /**
     * Not synchronized, so it must be called from one thread.
     */
    public static PopupQueue getInstance() {
        if (popupQueue == null) {
            popupQueue = new PopupQueue();
        }
        return popupQueue;
    }

    public void enqueue(FragmentActivity activity, PopupDialogFragment popup) {
        synchronized (this) {
            if (popup != null) {
                // if message exists in queue do not add;
                for (int i = 0; i < queue.size(); i++) {
                    // At most one queued popup per message type; duplicates are dropped.
                    if (queue.get(i).getPopupMessageType() == popup.getPopupMessageType()) {
                        return;
                    }
                }
                queue.add(popup);
                showNext(activity);
            }
        }
    }

    /**
     * Removes the current popup from the head of the queue and notifies the listener.
     */
    @Override
    public synchronized void onPopupClosed() {
        // Clears the queue head first, so the listener can then show the next popup.
        queue.remove(0);
        currentPopup = null;
        if (listener != null) {
            listener.onPopupAdvanced();
        }
    }

    /**
     * Removes the current popup and notifies the listener.
     */
    @Override
    public synchronized void onPopupDismissed() {
        onPopupClosed();
    }

    public synchronized void showNext(FragmentActivity activity) {
        if (!activity.isFinishing() && queue.size() > 0) {

            // Holds off while a popup is still on screen; the next one appears on a later
            // showNext.
            if (currentPopup == null) {
                // Ok, display the next
                currentPopup = queue.get(0);
                currentPopup.setListener(this);
                currentPopup.show(activity.getSupportFragmentManager(), "popupDialog");
            }
        }
    }

    public void restorePopup(FragmentActivity activity) {
        // Reattaches to a dialog restored by the fragment manager after the activity was
        // recreated.
        // A dialog restored after the process was gone has no entry in the queue and is left alone.
        if (queue.isEmpty()) {
            return;
        }
        currentPopup = (PopupDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("popupDialog");
        if (currentPopup != null) {
            currentPopup.setListener(this);
        }
    }

    public void setListener(PopupAdvanceListener listener) {
        this.listener = listener;
    }
}

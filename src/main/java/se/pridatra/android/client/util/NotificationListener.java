/*
 * Callback contract for view click and dismiss events, an action chosen by integer index, a
 * context source, and a request to finish notifications.
 */
package se.pridatra.android.client.util;

import android.content.Context;
import android.view.View;

public interface NotificationListener {
    public void onNotificationClicked(View view);
    public void onNotificationDismissed(View view);
    public void onNotificationAction(int which);
    public Context getContext();
    public void finishNotifications();
}

package se.pridatra.core.model;

import se.pridatra.model.NotificationListener;

/**
 * Base of the platform's notification manager: the NotificationListener that AppCore keeps as
 * platformCallbacks.
 */
public abstract class AbstractNotificationManager extends NotificationListener {
}

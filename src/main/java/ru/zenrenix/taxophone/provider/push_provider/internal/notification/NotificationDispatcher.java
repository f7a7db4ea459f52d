/*
 * Passes incoming push messages to PushNotifier only while the stored notifications switch is on,
 * and cancels all shown notifications on request.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.notification;

import com.google.firebase.messaging.RemoteMessage;

import ru.zenrenix.taxophone.provider.push_provider.PushProvider;

public class NotificationDispatcher {
 
    private PushNotifier notifier;
 
    public NotificationDispatcher() {
        notifier = new PushNotifier();
    }
 
    public void cancelAll() {
        notifier.cancelAllNotifications();
    }
 
    public void dispatchMessage(RemoteMessage remoteMessage) {
        // The preference is read for every message, so toggling it affects the next push.
        if (PushProvider.getInstance().areNotificationsAvailable())
            notifier.handleMessage(remoteMessage);
    }
}

/*
 * Firebase messaging entry point. Each received message goes to PushProvider for display, and each
 * new FCM token is saved in PushPreferences for a later server registration.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.zenrenix.taxophone.provider.push_provider.PushProvider;
import ru.zenrenix.taxophone.provider.push_provider.internal.PushPreferences;

public class FcmMsgListenerService extends FirebaseMessagingService {
 
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        routeMessage(remoteMessage);
    }
 
    public void routeMessage(RemoteMessage remoteMessage) {
        PushProvider.getInstance().showNotification(remoteMessage);
    }
 
    @Override
    public void onNewToken(String token) {
        // Only stores the token. Nothing is sent here; registerStoredToken posts it later.
        PushPreferences.setPushToken(token);
    }
}

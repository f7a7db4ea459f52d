/*
 * Feeds Firebase messaging intents straight into the app's FCM listener service and checks what
 * follows. A new token is registered with the push server at sign-in. An order-state message posts
 * a notification whose tap opens the crew screen. A message without a type still lands on the
 * order channel. deliver builds and starts the service under Robolectric, then idles so posted
 * work runs before the assertions.
 */
package ru.zenrenix.taxophone.provider.push_provider;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import ru.zenrenix.taxophone.AppTestBase;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.address.CoordinatesOnlyAddress;
import ru.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmMsgListenerService;
import ru.zenrenix.taxophone.view.view.model.GeoPoint;

import stubs.server.PushServerStub;
import stubs.server.TaxiServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PushTest extends AppTestBase {

    /** Delivers an intent to the FCM service as Firebase does. */
    private void deliver(Intent intent) {
        // Creating the service and calling startCommand follows the lifecycle by which the intent
        // is handed over, here with flags 0 and start id 1.
        Robolectric.buildService(FcmMsgListenerService.class, intent).create().startCommand(0, 1);
        idle();
    }

    @Test
    public void tokenReachesPushServerOnSignIn() {
        Activity main = openMain();
        // The token arrives before sign-in, so the app must hold it until the user signs in. The
        // push server keys devices by token and stores the user's server token as device_id.
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-token-1"));
        signIn(main);
        JsonObject device = waitFor(() -> PushServerStub.devices().get("fcm-token-1"));
        assertEquals(TaxiServerStub.tokenOf(USER_PHONE), device.get("device_id").getAsString());
    }

    @Test
    public void orderStateMessageOpensTheOrder() {
        signIn(openMain());
        OrderManager.getInstance().replaceAddress(new CoordinatesOnlyAddress(new GeoPoint(59.94, 30.31)));
        long orderId = OrderManager.getInstance().createOrder().toBlocking().first().getOrderId();
        // Nothing has opened the crew screen yet, so the start checked later can only come from
        // the notification.
        assertNull(nextStarted("SelectCrewActivity"));
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("type", "orderState")
                .putExtra("order_id", String.valueOf(orderId)).putExtra("state", "crew_assigned")
                .putExtra("msg", "The crew is on its way"));
        NotificationManager manager = (NotificationManager) TaxophoneApplication.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 is the one that the order message posts.
        Notification notification = waitFor(() -> Shadows.shadowOf(manager).getNotification(0));
        assertEquals("ORDER_CHANNEL_ID", notification.getChannelId());
        // Starting the intent saved in the content PendingIntent imitates a tap on the
        // notification.
        start(Shadows.shadowOf(notification.contentIntent).getSavedIntent());
        next("SelectCrewActivity");
    }

    @Test
    public void messageWithoutTypeIsShownOnTheOrderChannel() {
        openMain();
        // Only msg is given, with no type key, yet the message must still produce a notification.
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("msg", "Your taxi news"));
        NotificationManager manager = (NotificationManager) TaxophoneApplication.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = waitFor(() -> Shadows.shadowOf(manager).getAllNotifications().stream()
                .findFirst().orElse(null));
        assertEquals("ORDER_CHANNEL_ID", notification.getChannelId());
    }
}

/*
 * Turns push data into system notifications. handleMessage first refreshes settings when an order
 * has finished, then posts building and showing the notification to the main looper. The text
 * comes from "msg", and "type" picks the channel (API 26+), the notification id and the
 * PendingIntent request code. Tapping the notification opens PushActivity with a copy of the whole
 * data map. A message without "msg" can still trigger the settings refresh but shows nothing.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.settings.SettingsLoader;
import ru.zenrenix.taxophone.view.activities.load.PushActivity;

class PushNotifier {
 
    void cancelAllNotifications() {
        NotificationManager notificationManager = (NotificationManager)
                TaxophoneApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null, in which case nothing is cancelled.
        if (notificationManager != null)
            notificationManager.cancelAll();
    }
 
    void handleMessage(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // The refresh runs on the calling thread, while display is posted to the main thread, so
        // the refresh is started first.
        handleOrderFinished(data);
        showPushNotification(data);
    }
 
    void showPushNotification(Map<String, String> data) {
        final Context context = TaxophoneApplication.getContext();
        // A handler on the main looper makes the build, notify and vibrate steps run on the main
        // thread. The runnable is posted with no delay.
        Handler mainHandler = new Handler(context.getMainLooper());
        final Runnable setLocalePostDelayed = () -> {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = buildNotification(context, data);
            if (notification != null && notificationManager != null) {
                // Vibration for 1000 ms happens only after a notification was actually posted.
                notificationManager.notify(notificationId(data), notification);
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null)
                    v.vibrate(1000);
            }
        };
        mainHandler.post(setLocalePostDelayed);
    }
 
    private Notification buildNotification(Context context, Map<String, String> data) {
        String text = data.get("msg");
        if (text == null)
            return null;
        NotificationCompat.Builder builder;
        // From API 26 the builder needs a channel id, so the channel is created first; older
        // versions use the channel-less constructor.
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = ensureChannel(context, data);
            builder = new NotificationCompat.Builder(context, channelId);
        } else
            builder = new NotificationCompat.Builder(context);
        Bitmap icon = null;
        BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_launcher);
        // The large icon is set only when the launcher drawable resolves to a bitmap.
        if (bitmapDrawable != null)
            icon = bitmapDrawable.getBitmap();
        if (icon != null)
            builder.setLargeIcon(icon);
        builder.setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setStyle((new NotificationCompat.BigTextStyle()).bigText(text))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(createContentIntent(context, data))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        // Lollipop and later use the dedicated small icon; earlier versions fall back to the
        // launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setSmallIcon(R.drawable.ic_notification_small);
        else
            builder.setSmallIcon(R.drawable.ic_launcher);
        return builder.build();
    }
 
    private void handleOrderFinished(Map<String, String> data) {
        String type = data.get("type");
        // Only an "orderState" message with state "finished" triggers the settings refresh.
        if ("orderState".equals(type)) {
            String state = data.get("state");
            if ("finished".equals(state)) {
                SettingsLoader.getInstance().refresh();
            }
        }
    }
 
    private static int timestampRequestCode() {
        // The mask keeps the low 28 bits, so the result is never negative. For example, millis
        // 0x18F2A3B4C5D gives 0x0A3B4C5D. Values repeat about every 74.6 hours (2^28 ms).
        return (int) (System.currentTimeMillis() & 0x0fffffffL);
    }
 
    // Order state pushes share one id so a newer one replaces the previous notification
    private static int notificationId(Map<String, String> data) {
        String type = data.get("type");
        // Every "orderState" message uses id 0, so a newer order notification replaces the
        // previous one.
        if (type != null && type.equals("orderState"))
            return 0;
        // Other types get increasing ids starting at 2, because the counter starts at 1 and
        // increments before returning. The counter restarts with the process.
        return RequestIdCounter.next();
    }
 
    private static class RequestIdCounter {
        private static final AtomicInteger counter = new AtomicInteger(1);
 
        private static int next() {
            return counter.incrementAndGet();
        }
    }
 
    private PendingIntent createContentIntent(Context context, Map<String, String> data) {
        Intent pushIntent = new Intent(context, PushActivity.class);
        // The HashMap copy is Serializable, which this putExtra overload needs.
        pushIntent.putExtra("ru.zenrenix.taxophone.push_extra", new HashMap<>(data));
        int requestCode;
        // News notifications get a time-based request code so each keeps its own PendingIntent.
        // All other types share code 0, and FLAG_UPDATE_CURRENT overwrites that intent's extras
        // with the latest data.
        if ("client_news".equals(data.get("type")))
            requestCode = timestampRequestCode();
        else
            requestCode = 0;
        return PendingIntent.getActivity(context, requestCode, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
 
    /**
     * A null "type" is treated like any other unlisted type. Recreating an existing
     * channel id only updates its name and description.
     */
    private String ensureChannel(Context context, Map<String, String> data) {
        String type = data.get("type");
        String channelId, channelName, channelDescription;
        // "client_news" and "referralCode" go to the news channel; every other type, including
        // "orderState", goes to the orders channel.
        switch (type != null ? type : "") {
            case "client_news":
            case "referralCode":
                channelId = "NEWS_CHANNEL_ID";
                channelName = context.getString(R.string.push_provider_channel_name_news);
                channelDescription = context.getString(R.string.push_provider_channel_desc_news);
                break;
            default:
                channelId = "ORDER_CHANNEL_ID";
                channelName = context.getString(R.string.push_provider_channel_name_orders);
                channelDescription = context.getString(R.string.push_provider_channel_desc_orders);
                break;
        }
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(channelDescription);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null)
            notificationManager.createNotificationChannel(channel);
        return channelId;
    }
}

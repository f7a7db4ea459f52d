/*
 * A single shared instance that routes push work. Incoming messages go to NotificationDispatcher,
 * and server registration goes to FcmRegistrationSource. It also holds one pending action name and
 * its data map, set through setAction and setPushData. The handler methods later consume that
 * pair: a handler whose name matches clears both fields, so an action is handled at most once,
 * while a handler whose name does not match leaves them in place for the others. The user's
 * notifications switch lives in PushPreferences.
 */
package ru.zenrenix.taxophone.provider.push_provider;

import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.util.Map;

import ru.zenrenix.taxophone.provider.news.NewsRepository;
import ru.zenrenix.taxophone.provider.news.model.NewsItem;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.push_provider.internal.PushPreferences;
import ru.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmRegistrationSource;
import ru.zenrenix.taxophone.provider.push_provider.internal.notification.NotificationDispatcher;
import ru.zenrenix.taxophone.provider.profile.ReferralProvider;
import rx.Observable;

public class PushProvider {
 
    private static PushProvider instance;
 
    private FcmRegistrationSource fcmRegistration = new FcmRegistrationSource();
    private NotificationDispatcher notificationDispatcher = new NotificationDispatcher();
 
    /**
     * Pending action name and its payload. Each handler below clears both when the name matches.
     */
    private String action;
    private Map<String, String> actionData;
 
    private PushProvider() {
    }
 
    public static PushProvider getInstance() {
        // The check outside the lock skips locking once the instance exists. The check inside
        // stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (PushProvider.class) {
                if (instance == null)
                    instance = new PushProvider();
            }
        }
        return instance;
    }
 
    /**
     * An empty or null device id yields an observable of null instead of a network call.
     */
    public Observable<?> unregisterDevice(String deviceId) {
        // FcmRegistrationSource wraps the request in defer, so the network call runs only when the
        // result is subscribed.
        return TextUtils.isEmpty(deviceId) ? Observable.just(null) : fcmRegistration.unregisterDevice(deviceId);
    }
 
    public void showNotification(RemoteMessage remoteMessage) {
        notificationDispatcher.dispatchMessage(remoteMessage);
    }
 
    public void setPushData(Map<String, String> data) {
        actionData = data;
    }
 
    public void setPushNotificationsAvailable(boolean available) {
        PushPreferences.setPushNotificationsEnabled(available);
    }
 
    public Observable<JsonObject> registerStoredToken() {
        return fcmRegistration.getStoredRegistration();
    }
 
    public void setAction(String action) {
        this.action = action;
    }
 
    public void clearNotifications() {
        notificationDispatcher.cancelAll();
    }
 
    /**
     * Returns true only for an "orderState" action whose order_id is missing or differs from
     * OrderManager's tariff id. For example, order_id "42" against tariff id 7 gives true, and
     * against 42 gives false. Any other action returns false and keeps the pending state.
     */
    public boolean isStaleOrderState() {
        boolean res = false;
        if ("orderState".equals(action)) {
            String pushOrderId = null;
            if (actionData != null)
                pushOrderId = actionData.get("order_id");
            // The state is cleared before the comparison, so the action is consumed whatever the
            // result.
            action = null;
            actionData = null;
            res = (pushOrderId == null || Long.valueOf(pushOrderId) != OrderManager.getInstance().getTariffId());
        }
        return res;
    }
 
    /**
     * Consumes a "needAuth" action; its data is discarded unread.
     */
    public boolean isNeedAuthAction() {
        boolean res = "needAuth".equals(action);
        if (res) {
            action = null;
            actionData = null;
        }
        return res;
    }
 
    /**
     * Consumes a "referralCode" action. It returns true only when the data carries referral_code,
     * which is then saved and marked opened. If the code is missing, the action is still cleared
     * but the method returns false.
     */
    public boolean handleReferralCode() {
        boolean res = "referralCode".equals(action);
        if (res) {
            String referralCode = null;
            if (actionData != null)
                referralCode = actionData.get("referral_code");
            if (referralCode != null) {
                ReferralProvider.getInstance().saveReferralCode(referralCode);
                ReferralProvider.getInstance().setReferralOpened(true);
            }
            action = null;
            actionData = null;
            res = (referralCode != null);
        }
        return res;
    }
 
    /**
     * Consumes a "client_news" action. When the repository maps the data to an item, the item is
     * saved and a session is started with its id and link. The method returns false when there was
     * no data or the mapping gave null, though the action is still cleared.
     */
    public boolean handleClientNews() {
        boolean res = "client_news".equals(action);
        if (res) {
            NewsItem item = null;
            if (actionData != null)
                item = NewsRepository.getInstance().mapItem(actionData);
            if (item != null) {
                NewsRepository.getInstance().saveItem(item);
                NewsRepository.getInstance().setSession(item.getId(), item.getLink());
            }
            action = null;
            actionData = null;
            res = (item != null);
        }
        return res;
    }
 
    public boolean areNotificationsAvailable() {
        return PushPreferences.isPushNotificationsAvailable();
    }
}

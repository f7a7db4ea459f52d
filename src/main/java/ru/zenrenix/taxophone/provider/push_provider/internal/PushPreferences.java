/*
 * Static accessors over AppPreferences that keep the FCM push token and the user's notifications
 * switch under fixed keys.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal;

import ru.zenrenix.taxophone.provider.preferences.AppPreferences;

public class PushPreferences {
 
    public static String getPushToken() {
        return AppPreferences.getStringValue("PushToken");
    }
 
    public static void setPushToken(String token) {
        AppPreferences.setStringValue("PushToken", token);
    }
 
    public static void setPushNotificationsEnabled(boolean enabled) {
        AppPreferences.setBooleanValue("PushNotificationsAvailable", enabled);
    }
 
    public static boolean isPushNotificationsAvailable() {
        // Defaults to true, so notifications show until false has been stored.
        return AppPreferences.getBooleanValue("PushNotificationsAvailable", true);
    }
}

/*
 * Persists session and sign-in state in AppPreferences under fixed keys: auth token, phone number,
 * user name, last SMS request time and accepted privacy policy version.
 */
package ru.zenrenix.taxophone.provider.auth.prefs;

import java.util.Date;

import ru.zenrenix.taxophone.provider.preferences.AppPreferences;

public class AuthStorage {

    public static String getAuthToken() {
        return AppPreferences.getStringValue("AuthToken");
    }

    public static void setAuthToken(String authToken) {
        AppPreferences.setStringValue("AuthToken", authToken);
    }

    public static String getPhoneNumber() {
        return AppPreferences.getStringValue("PhoneNumber");
    }

    public static void setPhoneNumber(String phoneNumber) {
        AppPreferences.setStringValue("PhoneNumber", phoneNumber);
    }

    public static Date getLastSmsRequestTime() {
        // -1 marks an absent value, so null is returned when no request time was saved;
        // ResendTimer treats null as no cooldown.
        long l = AppPreferences.getLongOrMinusOne("LastSmsRequestTime");
        if (l != -1) {
            return new Date(l);
        } else {
            return null;
        }
    }

    /**
     * value must be non-null, since getTime is called on it.
     */
    public static void setLastSmsRequestTime(Date value) {
        AppPreferences.setLongValue("LastSmsRequestTime", value.getTime());
    }

    public static String getUserName() {
        return AppPreferences.getStringValue("UserName");
    }

    public static void setUserName(String value) {
        AppPreferences.setStringValue("UserName", value);
    }

    public static int getPrivacyPolicyVersion() {
        // Defaults to 0 when never set.
        return AppPreferences.getIntValue("PrivacyPolicyVersion", 0);
    }

    public static void setPrivacyPolicyVersion(int value) {
        AppPreferences.setIntValue("PrivacyPolicyVersion", value);
    }

}

/*
 * Static access to the app's default SharedPreferences, fetched through the application instance
 * on every call. Getters fall back to fixed defaults (empty string, -1, false) or to one the
 * caller supplies. Each setter opens its own editor and calls apply(), which updates memory at
 * once and writes to disk in the background. migrate() runs only while the stored AppVersion is
 * missing or below 1500. It reads a fixed set of keys, clears the store, writes them back, passes
 * the saved address-history JSON to AddressHistoryParser, and finally stamps the current version
 * code.
 */
package ru.zenrenix.taxophone.provider.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.preferences.history.AddressHistoryParser;

public class AppPreferences {

    /**
     * Reads versionCode of the running package and throws NameNotFoundException if the package
     * manager cannot find it.
     */
    public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
        return info.versionCode;
    }

    public static int getIntValue(String key, int defaultValue) {
        SharedPreferences preferences = getPreferences();
        return preferences.getInt(key, defaultValue);
    }

    public static long getLongValue(String key, long defaultValue) {
        SharedPreferences preferences = getPreferences();
        return preferences.getLong(key, defaultValue);
    }

    /**
     * A missing key yields an empty string, so callers cannot tell an absent key from a stored
     * empty one.
     */
    public static String getStringValue(String key) {

        SharedPreferences preferences = getPreferences();
        return preferences.getString(key, "");
    }

    // Wipes old preferences, keeping the user's key values and importing the address history
    public static void migrate() {
        if (needsMigration()) {
            // Every kept value must be read here, before clearAll(); any key not in this list,
            // including AddressesHistory itself, is gone after the clear.
            String value = getStringValue("AuthToken");
            String phone = getStringValue("PhoneNumber");
            String user = getStringValue("UserName");
            String key = getStringValue("LastProgramKey");
            String city = getStringValue("selectedCity");
            String push = getStringValue("PushToken");
            String crew = getStringValue("PreferdeCrewGroupType");
            String appID = getStringValue("AppId");
            String history = getStringValue("AddressesHistory");
            String promoCode = "";

            // The promo code lives under a composite key, e.g. phone "P" and program key "K" give
            // "InvitePromoCodePK", so it is only looked up when both parts are non-empty.
            if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(key)){
                promoCode = AppPreferences.getStringValue("InvitePromoCode" + phone + key);
            }

            clearAll();

            // Values are written back even when empty, so a key that was absent before comes back
            // as an empty string.
            setStringValue("AuthToken", value);
            setStringValue("PhoneNumber", phone);
            setStringValue("UserName", user);

            setStringValue("LastProgramKey", key);
            setStringValue("selectedCity", city);
            setStringValue("PushToken", push);
            setStringValue("PreferdeCrewGroupType", crew);
            setStringValue("AppId", appID);

            // The history string is not restored as a preference; entries the parser accepts go to
            // the address cache, and malformed input is skipped or logged there.
            AddressHistoryParser.importHistory(history);

            if (!TextUtils.isEmpty(promoCode)){
                AppPreferences.setStringValue("InvitePromoCode" + phone + key, promoCode);
            }

            // AppVersion is written last so that needsMigration() returns false on the next call;
            // a version-lookup failure surfaces as a RuntimeException after the store was already
            // cleared.
            Context context = TaxophoneApplication.getInstance();
            try {
                AppPreferences.setIntValue("AppVersion", AppPreferences.getVersionCode(context));
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException("Could not get package name: " + e);
            }


        }

    }

    public static void setStringValue(String key, String value) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static boolean getBooleanValue(String key, boolean defValue) {
        SharedPreferences preferences = getPreferences();
        return preferences.getBoolean(key, defValue);
    }

    public static int getIntOrMinusOne(String key) {
        SharedPreferences preferences = getPreferences();
        return preferences.getInt(key, -1);
    }

    private static void clearAll() {

        SharedPreferences preferences = getPreferences();
        preferences.edit().clear().apply();
    }

    public static void setIntValue(String key, int value) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setLongValue(String key, long value) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void setBooleanValue(String key, boolean value) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static long getLongOrMinusOne(String key){
        SharedPreferences preferences = getPreferences();
        return preferences.getLong(key,-1);
    }

    /**
     * Needs TaxophoneApplication.getInstance() to return the application context before any
     * preference call.
     */
    private static SharedPreferences getPreferences() {

        return PreferenceManager.getDefaultSharedPreferences(TaxophoneApplication.getInstance());
    }

    private static boolean needsMigration() {
        // Example: no AppVersion or a stored 1499 gives true; 1500 or higher gives false.
        return !getPreferences().contains("AppVersion") || getIntOrMinusOne("AppVersion") < 1500;
    }

    public static boolean getBooleanOrFalse(String key){
        SharedPreferences preferences = getPreferences();
       return preferences.getBoolean(key, false);
    }

    public static void removeValue(String key) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }
}

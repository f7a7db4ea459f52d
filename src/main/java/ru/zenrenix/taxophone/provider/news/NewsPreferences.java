package ru.zenrenix.taxophone.provider.news;

import ru.zenrenix.taxophone.provider.preferences.AppPreferences;

/**
 * Settings are stored per key by appending the key to a fixed name, so each key has its own
 * version and counter.
 */
public class NewsPreferences {

    public static int getNewsVersion(String tmKey) {
        return AppPreferences.getIntValue("news_version" + tmKey, 0);
    }

    public static void setNewsVersion(int v, String tmKey) {
        AppPreferences.setIntValue("news_version" + tmKey, v);
    }

    static void setUnreadCount(long count, String tmKey) {
        AppPreferences.setLongValue("unread_news_num" + tmKey, count);
    }

    public static long getUnreadCount(String tmKey) {
        return AppPreferences.getLongValue("unread_news_num" + tmKey, 0L);
    }

    /**
     * Read and write are separate steps, so concurrent increments can lose an update.
     */
    static void incrementUnreadCount(String tmKey) {
        long currentUnreadNewsCount = getUnreadCount(tmKey);
        setUnreadCount(currentUnreadNewsCount + 1, tmKey);
    }

    /**
     * Never goes below zero. At zero the stored value is left unchanged.
     */
    public static void decrementUnreadCount(String tmKey) {
        long currentUnreadNewsCount = getUnreadCount(tmKey);
        if (currentUnreadNewsCount > 0) {
            setUnreadCount(currentUnreadNewsCount - 1, tmKey);
        }
    }
}

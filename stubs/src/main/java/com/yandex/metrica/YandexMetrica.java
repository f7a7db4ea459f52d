// Stand-in for Yandex Metrica (com.yandex.metrica.YandexMetrica), an analytics SDK no registry here serves.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

import java.util.Map;

/**
 * Sends nothing anywhere: once activated, each reported event is kept in ReportedEvents.
 * Events reported before activate are dropped, as the real SDK drops them.
 */
public final class YandexMetrica {

    private static volatile YandexMetricaConfig config;

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        YandexMetrica.config = config;
    }

    /**
     * Does nothing in this stub; the real SDK starts tracking activity lifecycle events here.
     */
    public static void enableActivityAutoTracking(Application application) {
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
        if (config != null)
            ReportedEvents.add(eventName, attributes);
    }
}

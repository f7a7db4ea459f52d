/*
 * Turns analytics on or off from the provider configuration. initMetrica resets the shared
 * AnalyticsState and activates Yandex Metrica only when the options enable it and supply an API
 * key. It then marks the state enabled so that AnalyticsEvents starts reporting.
 */
package ru.zenrenix.taxophone.provider.analytics.metrica;

import android.app.Application;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.analytics.metrica.state.AnalyticsState;
import ru.zenrenix.taxophone.provider.config.model.ProviderConfig;

public class AnalyticsInit
{
    /**
     * initMetrica discards the state instance, so city and VTM set through this method before
     * initMetrica are lost; call it afterwards.
     */
    public static void setCityAndVtm(String city, String vtm)
    {
        AnalyticsState.getInstance().setCityAndVtm(city, vtm);
    }

    /* Инициализация и активация Yandex Metrica SDK */
    public static void initMetrica(ProviderConfig providerConfig)
    {
        AnalyticsState.getInstance().clearInstance();

        if (providerConfig == null || providerConfig.getOptions() == null)
            return;

        if (!providerConfig.getOptions().getUseYandexMetrika())
            return;

        String apiKey = providerConfig.getOptions().getYandexMetrikaApiKey();
        if (apiKey == null)
            return;

        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(apiKey).build();

        YandexMetrica.activate(TaxophoneApplication.getAppContext(), config);
        // The app context is cast to Application here, so getAppContext must return the
        // Application object itself.
        YandexMetrica.enableActivityAutoTracking((Application) TaxophoneApplication.getAppContext());

        // The state is enabled last, after activation. Every early return above leaves the fresh
        // state disabled, so all events are dropped.
        AnalyticsState.getInstance().setEnabled(true);
    }
}

// Stand-in for Yandex Metrica (com.yandex.metrica.YandexMetricaConfig), an analytics SDK no registry here serves.
package com.yandex.metrica;

/**
 * Activation settings (the stand-in sends nothing, so it keeps no API key).
 */
public class YandexMetricaConfig {

    private YandexMetricaConfig() {
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder();
    }

    public static class Builder {
        public YandexMetricaConfig build() {
            return new YandexMetricaConfig();
        }
    }
}

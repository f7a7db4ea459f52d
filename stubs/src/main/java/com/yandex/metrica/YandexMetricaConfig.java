// Stand-in for Yandex Metrica (com.yandex.metrica.YandexMetricaConfig), an analytics SDK no registry here serves.
package com.yandex.metrica;

/**
 * Activation settings: only the API key.
 */
public class YandexMetricaConfig {

    public final String apiKey;

    private YandexMetricaConfig(String apiKey) {
        this.apiKey = apiKey;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static class Builder {
        private final String apiKey;

        Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(apiKey);
        }
    }
}

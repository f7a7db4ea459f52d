/*
 * Gson-mapped root of the provider configuration: a title exposed through Titled, the company list
 * under tm_keys, and an options block with the Metrica switch and API key.
 * AnalyticsManager.applyConfig passes this object to Metrica initialisation.
 */
package ru.zenrenix.taxophone.provider.config.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import ru.zenrenix.taxophone.common.Titled;

public class ProviderConfig implements Titled {

    @SerializedName("title")            private String              title;
    @SerializedName("tm_keys")          private ArrayList<Company>  tmKeys;
    @SerializedName("options")          private Options             options;

    public ArrayList<Company> getTmKeys() {
        return tmKeys;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * Inner, non-static class holding the analytics settings. If use_yandex_metrika is absent from
     * the JSON, the flag keeps Java's default of false.
     */
    public class Options {

        @SerializedName("use_yandex_metrika")           private boolean useYandexMetrika;
        @SerializedName("yandex_metrika_api_key")       private String yandexMetrikaApiKey;

        public boolean getUseYandexMetrika() {
            return useYandexMetrika;
        }

        public String getYandexMetrikaApiKey() {
            return yandexMetrikaApiKey;
        }
    }
}

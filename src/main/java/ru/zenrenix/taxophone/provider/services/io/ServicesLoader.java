/*
 * Fetches the company and city configuration from the API, using an alias read from a string
 * resource, and maps the JSON into a ProviderConfig. Network and parse failures are logged and
 * turned into null, which ServicesManager.loadServices reports as an IOException error.
 */
package ru.zenrenix.taxophone.provider.services.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Modifier;

import retrofit2.Response;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.config.model.Alias;
import ru.zenrenix.taxophone.provider.config.model.GeoObject;
import ru.zenrenix.taxophone.provider.config.model.ProviderConfig;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class ServicesLoader {

    public static ProviderConfig fetchServices() {
        Alias alias = new Alias();
        alias.setValue(TaxophoneApplication.getInstance().getString(R.string.virtual_services_list_key));

        return parseGroup(fetchResponse(alias));
    }

    /**
     * Returns the body only for a successful response with a non-null body. Any exception from the
     * call is logged and yields null.
     */
    private static JsonElement fetchResponse(Alias alias) {
        try {
            Response<JsonObject> response = TaxophoneApiClient.getInstance().getVtmGroup(alias.getValue());
            if (response != null && response.body() != null && response.isSuccessful()) {
                return response.body();
            }
        } catch (Exception ex) {
            AppLogger.getInstance().logError(ex);
        }
        return null;
    }

    /**
     * Expects the body to contain data.group. GeoObjects are built by ServiceDeserializer, and
     * final, transient and static fields are skipped when mapping. A missing data object throws,
     * which is logged and returns null.
     */
    private static ProviderConfig parseGroup(JsonElement data) {
        try {
            Gson gson = new GsonBuilder()
                .registerTypeAdapter(GeoObject.class, new ServiceDeserializer())
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();

            if (data != null) {
                return gson.fromJson(data.getAsJsonObject().getAsJsonObject("data").getAsJsonObject("group"), ProviderConfig.class);
            } else {
                AppLogger.getInstance().logDetailedMessage(ProviderConfig.class, "taxophone_api", "json object null");
                return null;
            }
        } catch (Exception ex) {
            AppLogger.getInstance().logError(ex);
        }
        return null;
    }

}

/*
 * Follows the same flow as DoubleGisSearch, but takes no latitude and calls reverseGeocode on
 * DoubleGisClient. When the request fails or returns no body, fetch logs and returns null, and the
 * shared parser then yields an empty list.
 */
package ru.zenrenix.taxophone.provider.doublegis;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.double_gis.DoubleGisClient;
import ru.zenrenix.taxophone.provider.info.model.Place;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class DoubleGisTextSearch {
    private static DoubleGisParser parser = new DoubleGisParser();

    public static ArrayList<Place> search(String query, String lang, String sort, String key, String fields) {

        JsonObject obj = fetch(query, lang, sort, key, fields);

        return parser.parseItems(obj);
    }

    private static JsonObject fetch(String query, String lang, String sort, String key, String fields) {
        JsonObject obj = null;

        Response<JsonObject> response = DoubleGisClient.getInstance().reverseGeocode(query, lang, sort, key, fields);
        // The body is used only when all three checks pass. Any other outcome, including an
        // unsuccessful status, falls through to the log and a null result.
        if (response != null && response.body() != null && response.isSuccessful()) {
            return response.body();
        } else {
            AppLogger.getInstance().logDetailedMessage(DoubleGisTextSearch.class, "double gis api", "response или response.body null");
        }

        return obj;
    }
}

/*
 * Runs a 2GIS forward geocode through DoubleGisClient and parses the response with a shared
 * DoubleGisParser. fetch returns the body only when the response is non-null, has a body and is
 * successful. Otherwise it logs and returns null, which parseItems turns into an empty list.
 */
package ru.zenrenix.taxophone.provider.doublegis;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.double_gis.DoubleGisClient;
import ru.zenrenix.taxophone.provider.info.model.Place;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class DoubleGisSearch
{
    /**
     * Shared by all calls, which is possible because DoubleGisParser holds no fields and keeps no
     * state between parses.
     */
    private static DoubleGisParser parser = new DoubleGisParser();

    public static ArrayList<Place> search(String query, double latitude, String lang, String sort, String key, String fields)
    {

        // The result is never null: a failed fetch passes null to parseItems, which catches the
        // failure.
        JsonObject obj = fetch(query, latitude, lang, sort, key, fields);

        return parser.parseItems(obj);
    }

    private static JsonObject fetch(String query, double latitude, String lang, String sort, String key, String fields)
    {
        JsonObject obj = null;

        Response<JsonObject> response = DoubleGisClient.getInstance().forwardGeocode(query, latitude, lang, sort, key, fields);
        if (response != null && response.body() != null && response.isSuccessful())
        {
            return response.body();
        }
        else
        {
            AppLogger.getInstance().logDetailedMessage(DoubleGisSearch.class, "double gis api", "response или response.body null");
        }

        return obj;
    }
}

/*
 * Forward address search through Yandex. geocodeAddress passes the query, region and locationInfo
 * to the shared YandexGeocodeClient through its reverseGeocode method. A static
 * YandexGeocodeParser then turns every returned feature into a Place.
 */
package ru.zenrenix.taxophone.provider.yandex.geocoder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.yandex.YandexGeocodeClient;
import ru.zenrenix.taxophone.provider.info.model.Place;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class YandexSearchGeocoder {

    private static YandexGeocodeParser parser = new YandexGeocodeParser();

    public static ArrayList<Place> geocodeAddress(String address, String region, String locationInfo){
        JsonElement json = fetchSearchJson(address, region, locationInfo);
        return parser.parseSearchResults(json);
    }

    private static JsonElement fetchSearchJson(String searchQuery, String region, String locationInfo){

        YandexGeocodeClient client = YandexGeocodeClient.getInstance();
        Response<JsonObject> responseBody = client.reverseGeocode(searchQuery, region, locationInfo);

        // A failed or empty response becomes null and therefore an empty list; a parse error
        // midway still keeps the places parsed before it.
        if (responseBody == null || responseBody.body() == null || !responseBody.isSuccessful()) {
            AppLogger.getInstance().logDetailedMessage(YandexReverseGeocoder.class, "yandex api", "response null");
            return null;
        }

        return responseBody.body();
    }

}

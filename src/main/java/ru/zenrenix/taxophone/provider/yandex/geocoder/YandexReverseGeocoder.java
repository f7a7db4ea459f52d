/*
 * Reverse geocoding through Yandex. reverseGeocode sends a point through the shared
 * YandexGeocodeClient's forwardGeocode call and hands the JSON body to a static
 * YandexGeocodeParser, which returns at most one Place.
 */
package ru.zenrenix.taxophone.provider.yandex.geocoder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.yandex.YandexGeocodeClient;
import ru.zenrenix.taxophone.provider.info.model.GeoPoint;
import ru.zenrenix.taxophone.provider.info.model.Place;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class YandexReverseGeocoder {

    /**
     * One instance is shared across calls, which works because the parser keeps no state.
     */
    private static YandexGeocodeParser parser = new YandexGeocodeParser();

    public static ArrayList<Place> reverseGeocode(GeoPoint geoPoint){
        JsonElement json = fetchReverseJson(geoPoint);
        return parser.parseFirstResult(json);
    }

    private static JsonElement fetchReverseJson(GeoPoint geoPoint){
        YandexGeocodeClient client = YandexGeocodeClient.getInstance();

        // %s formats each double with Double.toString, so the decimal separator is always a dot
        // and the text reads "lon,lat"; latitude 50.4 and longitude 30.5 give "30.5,50.4".
        String yandexPoint = String.format("%s,%s", geoPoint.getLongitude(), geoPoint.getLatitude());
        Response<JsonObject> responseBody = client.forwardGeocode(yandexPoint);

        // A null response, an empty body or an unsuccessful response is logged and becomes null,
        // which the parser turns into an empty list.
        if (responseBody == null || responseBody.body() == null || !responseBody.isSuccessful()) {
            AppLogger.getInstance().logDetailedMessage(YandexReverseGeocoder.class, "yandex api", "response null");
            return null;
        }

        return responseBody.body();
    }
}

/*
 * Searches for places by street, house and city text through the taxophone API client and turns
 * the JSON reply into Place objects. searchAddresses first calls requestAddresses, which shapes
 * the text into one or two query strings and returns the reply body, or null. It then hands that
 * body to parseAddresses, which reads data.addresses into CoordinatePlace entries tagged
 * TAXI_MASTER. parseAddresses is public and reads only the fields each entry's kind needs, so
 * sparse entries still become places.
 */
package ru.zenrenix.taxophone.provider.address.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.info.model.CoordinatePlace;
import ru.zenrenix.taxophone.provider.info.model.GeoPoint;
import ru.zenrenix.taxophone.provider.info.model.Place;
import ru.zenrenix.taxophone.provider.address.filter.Geocoder;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class ZenreNixSearch {

    /**
     * A null input or a missing data object throws inside the try, is logged and yields an empty
     * list; a failure on a later entry keeps the places already collected and drops the rest.
     */
    public static ArrayList<Place> parseAddresses(JsonObject addresses) {
        ArrayList<Place> places = new ArrayList<>();
        try {
            JsonArray addressesJsonArray = addresses.getAsJsonObject("data").getAsJsonArray("addresses");
            if (addressesJsonArray == null) return places;

            for (JsonElement addressJson : addressesJsonArray) {
                JsonObject addressJsonObject = (JsonObject) addressJson;

                // The fields default to empty strings, so a kind other than point, street or house
                // still produces a place with blank text, no coordinates and a null type.
                String city = "";
                String street = "";
                String house = "";
                String point = "";

                String kind = addressJsonObject.get("kind").getAsString();
                Place.PlaceType type = null;
                switch (kind) {
                    case "house":
                        type = Place.PlaceType.HOUSE;
                        break;
                    case "street":
                        type = Place.PlaceType.STREET;
                        break;
                    case "point":
                        type = Place.PlaceType.POINT;
                        break;
                }

                GeoPoint point1 = null;

                // Only point entries read the point name; street and house entries leave it empty.
                if (kind.equals("point")) {
                    city = addressJsonObject.get("city").getAsString();
                    street = addressJsonObject.get("street").getAsString();
                    house = addressJsonObject.get("house").getAsString();
                    point = addressJsonObject.get("point").getAsString();

                    // Coordinate errors are caught per entry, so a point with a bad or absent lat
                    // or lon is still added with a null GeoPoint instead of ending the whole
                    // parse.
                    try {
                        double latitude = addressJsonObject.get("lat").getAsDouble();
                        double longitude = addressJsonObject.get("lon").getAsDouble();
                        point1 = new GeoPoint(latitude, longitude);
                    }
                    catch (Exception e) {
                        AppLogger.getInstance().logError(e);
                    }
                } else if (kind.equals("street") || kind.equals("house")) {
                    // Street and house entries still need the city, street and house keys; a
                    // missing one throws to the outer catch and stops parsing.
                    city = addressJsonObject.get("city").getAsString();
                    street = addressJsonObject.get("street").getAsString();
                    house = addressJsonObject.get("house").getAsString();

                    try {
                        double latitude = addressJsonObject.get("lat").getAsDouble();
                        double longitude = addressJsonObject.get("lon").getAsDouble();
                        point1 = new GeoPoint(latitude, longitude);
                    }
                    catch (Exception e) {
                        AppLogger.getInstance().logError(e);
                    }
                }

                Place place = new CoordinatePlace(street, house, city, point, point1, type, Geocoder.ProviderType.TAXI_MASTER);
                places.add(place);
            }
        }
        catch (Exception ex) {
            AppLogger.getInstance().logError(ex);
        }

        return places;
    }

    public static ArrayList<Place> searchAddresses(String street, String house, String city, String maxCount, boolean isSearchGoogle, boolean isSearchTm, boolean isInCity) {
        JsonObject response = requestAddresses(street, house, city, maxCount, isSearchGoogle, isSearchTm, isInCity);

        return parseAddresses(response);
    }

    public static JsonObject requestAddresses(String street, String house, String city, String maxCount, boolean isSearchGoogle, boolean isSearchTm, boolean isInCity) {
        // When isInCity is true, street and house go as separate strings; otherwise they are
        // joined into the first string. For example, street "Lenina" with house "5" gives "Lenina
        // 5", and a null house gives "Lenina " with the second string null.
        String request_1_str = isInCity ? street : street + " " + (house != null ? house : "");
        String request_2_str = isInCity ? house : null;

        // The two leading true arguments and maxCount are passed through unchanged; maxCount stays
        // a string and is not checked here.
        Response<JsonObject> response = TaxophoneApiClient.getInstance().reverseGeocode(true, true, isInCity, request_1_str, request_2_str, city, maxCount, isSearchGoogle, isSearchTm);
        // As in the coordinate request, a missing reply is logged and returned as null, and
        // parseAddresses turns that null into an empty list.
        if (response == null || response.body() == null) {
            AppLogger.getInstance().logMessage(ZenreNixSearch.class, "taxi master geocoding api", "response или response.body null");
            return null;
        }

        return response.body();
    }
}

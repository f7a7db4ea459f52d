/*
 * Looks up places near a coordinate through the taxophone API client and turns the JSON reply into
 * Place objects. searchNearby turns the point's latitude and longitude into strings.
 * requestGeocode packs them with the radius and two search flags into a JSON body and returns the
 * reply body, or null. parseAddresses then walks data.addresses into CoordinatePlace entries
 * tagged with the TAXI_MASTER provider, and no state is kept between calls.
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

public class ZenreNixGeocoder {
    
    /**
     * Builds the request body with the keys radius, lat, lon, search_in_google and search_in_tm;
     * the string coordinates are parsed with Float.valueOf, so a non-numeric string throws
     * NumberFormatException to the caller instead of returning null.
     */
    private static JsonObject requestGeocode(double radius, String latitude, String longitude, boolean isSearchGoogle, boolean isSearchTm) {
        JsonObject queryObject = new JsonObject();
        queryObject.addProperty("radius", radius);
        queryObject.addProperty("lat", Float.valueOf(latitude));
        queryObject.addProperty("lon", Float.valueOf(longitude));
        queryObject.addProperty("search_in_google", isSearchGoogle);
        queryObject.addProperty("search_in_tm", isSearchTm);

        Response<JsonObject> response = TaxophoneApiClient.getInstance().forwardGeocode(queryObject);
        // A missing response or an empty body is logged and reported as null rather than thrown,
        // and parseAddresses then turns that null into an empty list.
        if (response == null || response.body() == null) {
            AppLogger.getInstance().logMessage(ZenreNixGeocoder.class, "taxi master geocoding api", "response или response.body null");
            return null;
        }

        return response.body();
    }
    
    /**
     * Returns whatever entries were built before the first failure: any exception is logged and
     * stops the loop, keeping earlier entries and dropping the rest of the array; this covers a
     * null input, a missing data object, a non-object array element or an absent field.
     */
    private static ArrayList<Place> parseAddresses(JsonObject addresses) {
        ArrayList<Place> places = new ArrayList<>();
        try {
            JsonArray addressesJsonArray = addresses.getAsJsonObject("data").getAsJsonArray("addresses");
            if (addressesJsonArray == null) return places;

            for (JsonElement addressJson : addressesJsonArray) {
                JsonObject addressJsonObject = (JsonObject) addressJson;

                // Every entry must carry city, street, house, point, kind, lat and lon; Gson's get
                // returns null for an absent key, so calling getAsString on it throws and ends
                // parsing.
                String city = addressJsonObject.get("city").getAsString();
                String street = addressJsonObject.get("street").getAsString();
                String house = addressJsonObject.get("house").getAsString();
                String point = addressJsonObject.get("point").getAsString();

                String kind = addressJsonObject.get("kind").getAsString();
                Place.PlaceType type = null;
                // Only house, street and point are mapped; any other kind leaves type null, and
                // the entry is still added.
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

                double latitude = addressJsonObject.get("lat").getAsDouble();
                double longitude = addressJsonObject.get("lon").getAsDouble();
                GeoPoint point1 = new GeoPoint(latitude, longitude);

                Place place = new CoordinatePlace(street, house, city, point, point1, type, Geocoder.ProviderType.TAXI_MASTER);
                places.add(place);
            }
        }
        catch (Exception ex) {
            AppLogger.getInstance().logError(ex);
        }

        return places;
    }

    /**
     * The coordinates go through String.valueOf here and back through Float.valueOf in
     * requestGeocode, so 55.7558 becomes "55.7558" and then the float nearest to that value.
     */
    public static ArrayList<Place> searchNearby(GeoPoint location, double radius, boolean isSearchGoogle, boolean isSearchTm) {
        JsonObject geocodeResult = requestGeocode(radius, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), isSearchGoogle, isSearchTm);

        return parseAddresses(geocodeResult);
    }
}

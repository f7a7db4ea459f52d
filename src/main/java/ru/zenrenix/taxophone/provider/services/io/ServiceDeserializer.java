/*
 * Gson adapter that builds one GeoObject from a service JSON object. The name and visible fields
 * are copied directly. latitude, longitude and radius become a Location2, and the ranges array
 * becomes a GeoCategory of GeoPoints. The two helper parsers return null instead of throwing, so a
 * service can lack either one; a missing name or visible still fails the parse.
 */
package ru.zenrenix.taxophone.provider.services.io;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.geo.vector.GeoCategory;
import ru.zenrenix.taxophone.geo.vector.GeoPoint;
import ru.zenrenix.taxophone.provider.config.model.GeoObject;

class ServiceDeserializer implements JsonDeserializer {

    /**
     * Each element must be an object with numeric lat and lon fields, and the points keep the
     * array's order. A null array or a missing field throws NullPointerException, which is caught
     * here so the whole ranges value becomes null.
     */
    private GeoCategory parseRanges(JsonArray array) {
        try {
            GeoPoint[] points = new GeoPoint[array.size()];
            for (int i = 0; i < array.size(); i++) {
                JsonObject point = array.get(i).getAsJsonObject();
                double latitude = point.get("lat").getAsDouble();
                double longitude = point.get("lon").getAsDouble();

                points[i] = new GeoPoint(latitude, longitude);
            }
            return new GeoCategory(points);
        } catch (JsonParseException | NullPointerException e) {
            return null;
        }
    }

    /**
     * A missing key throws NullPointerException and yields null. The radius is read as an int.
     */
    private GeoObject.Location2 parseRegion(JsonObject serviceJson) {
        try {
            double latitude = serviceJson.get("latitude").getAsDouble();
            double longitude = serviceJson.get("longitude").getAsDouble();
            int radius = serviceJson.get("radius").getAsInt();

            return new GeoObject.Location2(latitude, longitude, radius);
        } catch (JsonParseException | NullPointerException e) {
            return null;
        }
    }

    public GeoObject parseService(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject serviceJson = json.getAsJsonObject();

        GeoObject service = new GeoObject();
        service.setName(serviceJson.get("name").getAsString());
        service.setActive(serviceJson.get("visible").getAsBoolean());
        service.setDetails(parseRegion(serviceJson));
        service.setType(parseRanges(serviceJson.getAsJsonArray("ranges")));

        return service;
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseService(json, typeOfT, context);
    }

}

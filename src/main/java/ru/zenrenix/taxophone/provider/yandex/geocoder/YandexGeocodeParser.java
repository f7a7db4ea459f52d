/*
 * Converts Yandex geocoder JSON into Place objects. The public entry points descend from response
 * through GeoObjectCollection to featureMember and call parseGeoObject on every feature or only on
 * the first. parseGeoObject reads the point and the GeocoderMetaData kind. It then walks
 * AddressDetails down from Country through AdministrativeArea, SubAdministrativeArea, Locality and
 * DependentLocality to Thoroughfare and Premise, filling gaps according to the PlaceType. The
 * class keeps no mutable state, so each geocoder holds one static instance, and failures are
 * logged through AppLogger rather than thrown.
 */
package ru.zenrenix.taxophone.provider.yandex.geocoder;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.address.filter.Geocoder.ProviderType;
import ru.zenrenix.taxophone.provider.info.model.GeoPoint;
import ru.zenrenix.taxophone.provider.info.model.Place;
import ru.zenrenix.taxophone.provider.info.model.ResolvedPlace;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class YandexGeocodeParser {
    private final static String[] PRECISION_KINDS = new String[] {
        "street",
        "exact",
        "other"
    };

    private final static String[] HOUSE_KINDS = new String[] {
            "house",
            "street",
            "metro",
            "railway",
            "vegetation",
            "airport"
    };

    private final static String[] AREA_KINDS = new String[] {
            "locality",
            "area",
            "province",
            "country"
    };

    private String getStringField(JsonObject json, String field){
        return getStringOrDefault(json, field, "");
    }

    /**
     * Returns def only when the member is absent; a present member is read as a string.
     */
    private String getStringOrDefault(JsonObject json, String field, String def){
        if(json.has(field)){
            return json.get(field).getAsString();
        }
        return def;
    }

    /**
     * Descends through nested objects along the path and reads the last key as a string. For
     * example, the path Thoroughfare, Premise, PremiseNumber enters Thoroughfare, then Premise,
     * and reads PremiseNumber. A null json, an empty path or any missing level gives null, which
     * tells callers to try their next source.
     */
    private String getNestedString(JsonObject json, String[] path){
        if (json == null){
            return null;
        }
        else if(path.length < 1){
            return null;
        } else if (path.length == 1){
            return getStringOrDefault(json, path[0], null);
        }

        if(!json.has(path[0])){
            return null;
        }
        JsonObject res = json.getAsJsonObject(path[0]);

        for (int i = 1; i < path.length - 1; i++) {
            if(!res.has(path[i])){
                return null;
            }
            res = res.getAsJsonObject(path[i]);
        }
        return getStringOrDefault(res, path[path.length - 1], null);
    }

    /**
     * The pos string holds two space-separated numbers with longitude first, so "30.5 50.4" gives
     * latitude 50.4 and longitude 30.5. Without a Point member the result is null, which Place
     * stores as 0,0.
     */
    private GeoPoint parsePoint(JsonObject root){
        if(root.has("Point")) {
            JsonObject pointObj = root.getAsJsonObject("Point");
            String posStr = pointObj.get("pos").getAsString();
            String[] latLonPair = posStr.split(" ");

            double lat = Double.parseDouble(latLonPair[1]);
            double lon = Double.parseDouble(latLonPair[0]);
            return new GeoPoint(lat, lon);
        } else {
            return null;
        }
    }

    /**
     * Maps a Yandex kind: house becomes HOUSE, route and street become STREET, and every other
     * kind, listed or not, becomes POINT.
     */
    private Place.PlaceType toPlaceType(String kind){
        switch (kind) {
            case "house" :
                return Place.PlaceType.HOUSE;
            case "route" :
                return Place.PlaceType.STREET;
            case "street" :
                return Place.PlaceType.STREET;
            case "km" :
            case "hydro" :
            case "railway" :
            case "metro" :
            case "district" :
            case "other" :
            case "locality" :
            case "area" :
            case "province" :
            case "country" :
            case "vegetation" :
            case "airport" :
            case "cemetery" :
            case "poi" :
            case "bridge" :
                return Place.PlaceType.POINT;
        }
        return Place.PlaceType.POINT;
    }

    /**
     * Builds one ResolvedPlace from a featureMember element. The title starts as the country
     * AddressLine and is replaced by the object's name when that is non-empty. The name also
     * becomes the display name, and the GeoObject description becomes the full address.
     */
    private ResolvedPlace parseGeoObject(JsonElement json) throws JsonParseException{
        JsonObject root = json.getAsJsonObject().getAsJsonObject("GeoObject");

        String country = "";
        String province = "";
        String subprovince = "";
        String locality = "";
        String dependantLocality = null;
        String street = null;
        String building = null;
        GeoPoint point = parsePoint(root);
        String description = getStringOrDefault(root, "description", null);

        JsonObject meta = root.getAsJsonObject("metaDataProperty")
                .getAsJsonObject("GeocoderMetaData");
        String precision = meta.get("precision").getAsString();
        String kind = meta.get("kind").getAsString();
        // The type chosen here drives the locality, street and building fallbacks below.
        Place.PlaceType entityType = toPlaceType(kind);

        // В title хранится строка адреса, пока её не заменит собственное имя объекта
        String title;

        // Parse address fields
        try {
            JsonObject addressDetails = meta.getAsJsonObject("AddressDetails");
            JsonObject countryObj = addressDetails.getAsJsonObject("Country");

            country = title = countryObj.get("AddressLine").getAsString();
            JsonObject provinceObj = countryObj.getAsJsonObject("AdministrativeArea");
            JsonObject subProvinceObj = null;
            JsonElement localityObj = null;

            // The hierarchy may skip levels, so Locality can sit under SubAdministrativeArea,
            // under AdministrativeArea, or directly under Country.
            if (provinceObj != null) {
                province = provinceObj.get("AdministrativeAreaName").getAsString();
                subProvinceObj = provinceObj.getAsJsonObject("SubAdministrativeArea");

                if (subProvinceObj == null){
                    localityObj = provinceObj.get("Locality");
                } else {
                    subprovince = subProvinceObj.get("SubAdministrativeAreaName").getAsString();
                    localityObj = subProvinceObj.get("Locality");
                }
            } else {
                localityObj = countryObj.get("Locality");
            }

            // Without a Locality object the result is an area-level place named after the
            // subprovince, or after the country when there is none. It has no street, building or
            // locality, and it returns before the point is cleared for streets.
            if (!(localityObj instanceof  JsonObject)){
                String pl = subProvinceObj != null && !TextUtils.isEmpty(subprovince) ? subprovince : country;
                return new ResolvedPlace(null, null, null, pl, pl, description, point, entityType, ProviderType.YANDEX);
            }

            JsonObject loc = (JsonObject) localityObj;

            // This is read early because the later street, building and house-street lookups fall
            // back to it.
            JsonObject dependantLocalityObj = loc.getAsJsonObject("DependentLocality");
            locality = getStringField(loc, "LocalityName");
            if(dependantLocalityObj != null){
                dependantLocality = dependantLocalityObj.get("DependentLocalityName").getAsString();
            }

            // Points and streets without a LocalityName take the subprovince, then the province.
            // For example, kind street with no LocalityName and an empty subprovince in province
            // "Region" gets the locality "Region". Houses keep LocalityName unchanged.
            switch (entityType) {
                case POINT:
                case STREET:
                    locality = TextUtils.isEmpty(locality) ? subprovince : locality;
                    locality = TextUtils.isEmpty(locality) ? province : locality;
            }

            // The street is looked up under Locality first, then under DependentLocality;
            // getNestedString returns null when dependantLocalityObj is null.
            street = getNestedString(loc, new String[] {
                    "Thoroughfare", "ThoroughfareName"
            });
            if(street == null){
                street = getNestedString(dependantLocalityObj, new String[] {
                        "Thoroughfare", "ThoroughfareName"
                });
            }
            building = getNestedString(loc, new String[]{
                    "Thoroughfare", "Premise", "PremiseNumber"
            });
            if(building == null){
                building = getNestedString(dependantLocalityObj, new String[]{
                        "Thoroughfare", "Premise", "PremiseNumber"
                });
            }

            // A non-empty name replaces the address-line title.
            String name = root.get("name").getAsString();
            if (!TextUtils.isEmpty(name)) {
                title = name;
            }

            // Missing parts are filled by type. A street takes the dependent locality name, then
            // the object name. A house does the same for its street, tries
            // DependentLocality.Premise for the number, and ends with an empty building rather
            // than null. Points keep whatever was found, possibly null.
            switch (entityType) {
                case STREET:
                    street = street == null ? dependantLocality : street;
                    street = street == null ? name : street;
                    break;
                case HOUSE:
                    street = street == null ? dependantLocality : street;
                    building = building == null ? getNestedString(dependantLocalityObj,
                            new String[] {"Premise", "PremiseNumber"}) : building;
                    street = street == null ? name : street;
                    building = building == null ? "" : building;
                    break;
                default:
                    break;
            }

            // On the success path the locality is normalised to a non-null string.
            locality = !TextUtils.isEmpty(locality) ? locality : "";
        } catch (JsonParseException jpe) {
            // After a parse failure any street already found is kept, building and locality become
            // null, and the name becomes the title.
            AppLogger.getInstance().logError(jpe);
            title = root.get("name").getAsString();
            building = null;
            locality = null;
        }

        String displayName = getStringOrDefault(root, "name", null);

        // Streets are returned without a point, so their ResolvedPlace reports no coordinates.
        if (entityType == Place.PlaceType.STREET) {
            point = null;
        }

        // Example: kind house, LocalityName "Town", ThoroughfareName "Main", PremiseNumber "5" and
        // name "Main, 5" give street Main, building 5, locality Town, the label "Main, 5" and the
        // description "Town".
        return new ResolvedPlace(street, building, locality, title, displayName, description, point, entityType, ProviderType.YANDEX);
    }

    /**
     * Parses the features in order. A null input gives an empty list; any exception is logged, and
     * the places parsed before the failing feature are still returned.
     */
    public ArrayList<Place> parseSearchResults(JsonElement json) {
        ArrayList<Place> res = new ArrayList<Place>();
        if (json == null) {
            return res;
        }

        try {
            JsonObject response = json.getAsJsonObject()
                    .getAsJsonObject("response")
                    .getAsJsonObject("GeoObjectCollection");
            JsonArray features = response.getAsJsonArray("featureMember");

            for (JsonElement feature : features) {
                res.add(parseGeoObject(feature));
            }
        } catch (Exception e){
            AppLogger.getInstance().logError(e);
        }
        return res;
    }

    /**
     * Holds zero or one place. An empty featureMember array throws inside the try, so the result
     * is then an empty list.
     */
    public ArrayList<Place> parseFirstResult(JsonElement json) {
        ArrayList<Place> res = new ArrayList<Place>();
        if (json == null) {
            return res;
        }

        try {
            JsonObject response = json.getAsJsonObject()
                    .getAsJsonObject("response")
                    .getAsJsonObject("GeoObjectCollection");
            JsonArray features = response.getAsJsonArray("featureMember");
            res.add(parseGeoObject(features.get(0)));
        } catch (Exception e){
            AppLogger.getInstance().logError(e);
        }
        return res;
    }
}

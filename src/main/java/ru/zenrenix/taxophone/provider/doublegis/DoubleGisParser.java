/*
 * Turns a 2GIS search response into Place objects. For each entry of result.items it takes city
 * and district from adm_div, uses the item type to decide whether it is a house, street or point,
 * reads coordinates from the geometry, and builds a StreetAddressPlace tagged DOUBLE_GIS. Any
 * exception while reading stops parsing and returns the items built so far. A null or malformed
 * response therefore yields an empty or partial list rather than an exception.
 */
package ru.zenrenix.taxophone.provider.doublegis;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.provider.address.filter.Geocoder;
import ru.zenrenix.taxophone.provider.address.filter.SearchSettings;
import ru.zenrenix.taxophone.provider.info.model.GeoPoint;
import ru.zenrenix.taxophone.provider.info.model.Place;
import ru.zenrenix.taxophone.provider.info.model.StreetAddressPlace;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class DoubleGisParser {
    /**
     * Replaces non-breaking spaces (U+00A0) with ordinary spaces; only the administrative names
     * pass through here.
     */
    private String normalizeSpaces(String value) {
        return value
                .replaceAll("\u00A0", " ");
    }

    public ArrayList<Place> parseItems(JsonElement obj) {
        ArrayList<Place> items = new ArrayList<>();

        try {
            // A null obj passes the cast and then fails on this call, and the catch below returns
            // the empty list.
            JsonObject jsResult = ((JsonObject) obj).getAsJsonObject("result");
            JsonArray jsItems = jsResult.getAsJsonArray("items");
            for (JsonElement jsItemEl : jsItems) {
                JsonObject jsItem = (JsonObject) jsItemEl;

                String city = null, district = null, house = null, street = null, point = null, pointCity = null;
                boolean isPoiDistinct = false;

                JsonArray jsAdmDiv = jsItem.getAsJsonArray("adm_div");
                if (jsAdmDiv != null) {
                    // Later entries overwrite earlier ones, so when two city or settlement entries
                    // appear, the last one wins. district and district_area share the same
                    // district slot.
                    for (JsonElement jsAdmElem : jsAdmDiv) {
                        JsonObject jsAdm = (JsonObject) jsAdmElem;

                        String type = jsAdm.get("type").getAsString();
                        if (type.equalsIgnoreCase("city") || type.equalsIgnoreCase("settlement")) {
                            city = normalizeSpaces(jsAdm.get("name").getAsString());
                        } else if (type.equalsIgnoreCase("district")) {
                            district = normalizeSpaces(jsAdm.get("name").getAsString());
                        } else if (type.equalsIgnoreCase("district_area")) {
                            district = normalizeSpaces(jsAdm.get("name").getAsString());
                        }
                    }
                }

                // The type decides which fields are filled. A building gives street and house, or
                // a point when both are missing. A street gives only a street name. A district
                // subtype gives a point with isPoiDistinct set. Anything else gives a point with
                // pointCity set to the item's city.
                String type = jsItem.get("type").getAsString();
                if (type.equalsIgnoreCase("building")) {
                    JsonObject jsAddress = jsItem.getAsJsonObject("address");
                    if (jsAddress != null) {
                        JsonArray jsComps = jsAddress.getAsJsonArray("components");
                        if (jsComps != null && jsComps.size() > 0) {
                            // Only the first address component is read. street_number supplies
                            // both street and number, while number supplies just the house.
                            JsonObject comp = jsComps.get(0).getAsJsonObject();

                            String compType = comp.get("type").getAsString();
                            if (compType.equalsIgnoreCase("street_number")) {
                                street = comp.get("street").getAsString();
                                house = comp.get("number").getAsString();
                            } else if (compType.equalsIgnoreCase("number")) {
                                house = comp.get("number").getAsString();
                            } else if (compType.equalsIgnoreCase("location")) {
                            }
                        }
                    }

                    // A building without street and number is treated as a point
                    if ((street == null || street.length() == 0) && (house == null || house.length() == 0)) {
                        // name is preferred over full_name. If neither exists, get returns null
                        // and getAsString throws, which ends the whole parse.
                        point = jsItem.has("name") ? jsItem.get("name").getAsString() : jsItem.get("full_name").getAsString();
                        pointCity = city;
                    }
                } else if (type.equalsIgnoreCase("street")) {
                    street = jsItem.has("name") ? jsItem.get("name").getAsString() : jsItem.get("full_name").getAsString();
                } else if (jsItem.has("subtype") && jsItem.get("subtype").getAsString().equalsIgnoreCase("district")) {
                    point = jsItem.has("name") ? jsItem.get("name").getAsString() : jsItem.get("full_name").getAsString();
                    isPoiDistinct = true;
                } else {
                    point = jsItem.has("name") ? jsItem.get("name").getAsString() : jsItem.get("full_name").getAsString();
                    pointCity = city;
                }

                // A point with no city or district in adm_div takes the configured region name
                // from SearchSettings as its city. pointCity was set earlier and stays null, and
                // houses and streets keep a null city.
                if ((city == null && district == null) && (point != null)) {
                    city = SearchSettings.getTwoGisRegionName();
                }

                double latitude = 0, longitude = 0;
                // A missing geometry leaves g null, so the coordinates stay 0,0.
                JsonObject g = jsItem.getAsJsonObject("geometry");
                if (g != null) {
                    // selection holds a WKT point: POINT(longitude latitude)
                    String selection = g.has("selection") ? g.get("selection").getAsString() : null;
                    if (selection != null && selection.length() > 0) {
                        Pattern pattern = Pattern.compile("POINT\\((.*)\\)");
                        Matcher matcher = pattern.matcher(selection);
                        if (matcher.find()) {
                            if (matcher.groupCount() > 0) {
                                // For "POINT(37.62 55.75)" the group is "37.62 55.75", giving
                                // longitude 37.62 and latitude 55.75. Fewer than two parts leaves
                                // both at 0.
                                String xy = matcher.group(1);
                                String[] arr = xy.split(" ");
                                if (arr.length > 1) {
                                    longitude = Double.parseDouble(arr[0]);
                                    latitude = Double.parseDouble(arr[1]);
                                }
                            }
                        }
                    }
                }

                GeoPoint location = new GeoPoint(latitude, longitude);

                // Precedence is point, then house, then street. A building with neither street nor
                // number becomes POINT, and a street item with no house falls through to STREET.
                Place.PlaceType placeType;
                if (point != null) {
                    placeType = Place.PlaceType.POINT;
                } else if (house != null) {
                    placeType = Place.PlaceType.HOUSE;
                } else {
                    placeType = Place.PlaceType.STREET;
                }

                items.add(new StreetAddressPlace(street, house, city, point, district, pointCity, isPoiDistinct, location, placeType, Geocoder.ProviderType.DOUBLE_GIS));
            }
        } catch (Exception e) {
            AppLogger.getInstance().logError(e);
        }

        return items;
    }
}

/*
 * Looks up houses, points of interest and streets in the bundled address database through
 * LocalDbHelper, and turns each result row into a NamedPlace tagged with the LOCAL provider.
 * searchNearby filters rows by a latitude/longitude box around a point. searchHouses matches city,
 * street and house patterns passed as bound parameters. searchAll builds its WHERE clauses as text
 * with WhereClauseBuilder. Each search runs its queries, hands every cursor to a row reader,
 * closes the cursor, and returns one list with houses first, then points, then (in searchAll)
 * streets.
 */
package ru.zenrenix.taxophone.provider.address.local;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.address.filter.Geocoder;
import ru.zenrenix.taxophone.provider.info.model.AddressText;
import ru.zenrenix.taxophone.provider.info.model.GeoPoint;
import ru.zenrenix.taxophone.provider.info.model.NamedPlace;
import ru.zenrenix.taxophone.provider.info.model.Place;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.geo.BoundingBox;
import ru.zenrenix.taxophone.geo.GeoBounds;

public class LocalAddressSearch {

    /**
     * Reads every remaining row of a house query, so the cursor must carry the house_name,
     * street_name, city_name, latitude and longitude aliases that searchNearby selects.
     * Coordinates arrive as strings and go through Double.parseDouble. A null value throws
     * NullPointerException and a non-numeric one throws NumberFormatException; neither is caught,
     * so one bad row ends the whole read and the search that called it.
     */
    private static ArrayList<Place> readHouses(Cursor cursor) {
        ArrayList<Place> arrayList= new ArrayList();

        while (cursor.moveToNext()) {
            int houseNumberIndex = cursor.getColumnIndex("house_name");
            int streetIndex = cursor.getColumnIndex("street_name");
            int cityIndex = cursor.getColumnIndex("city_name");
            int latitudeIndex = cursor.getColumnIndex("latitude");
            int longitudeIndex = cursor.getColumnIndex("longitude");



            String houseNumber = cursor.getString(houseNumberIndex);
            String streetName = cursor.getString(streetIndex);
            String cityName = cursor.getString(cityIndex);
            String latitude = cursor.getString(latitudeIndex);
            String longitude = cursor.getString(longitudeIndex);
            double latitudeValue = Double.parseDouble(latitude);
            double longitudeValue = Double.parseDouble(longitude);

            GeoPoint point = new GeoPoint(latitudeValue, longitudeValue);
            // A house keeps street, number and city in separate fields and gets an empty point
            // name, type HOUSE and provider LOCAL.
            arrayList.add(new NamedPlace(streetName, houseNumber, cityName, "", point, Place.PlaceType.HOUSE, Geocoder.ProviderType.LOCAL));
        }

        return arrayList;
    }

    /**
     * Returns houses and points whose coordinates lie strictly inside the box that
     * GeoBounds.boundingBox derives from point and radius. The SQL compares only the four box
     * edges, with no per-row distance check, and the strict comparisons exclude rows lying exactly
     * on an edge. Houses come first in the result, then points of interest, and the same bound
     * parameters serve both queries.
     */
    public static ArrayList<Place> searchNearby(GeoPoint point, double radius, Context context) {
        String sqlRequest = "SELECT h.name AS house_name, s.name AS street_name, c.name AS city_name, h.latitude AS latitude, h.longitude AS longitude " +
                "FROM houses h " +
                "INNER JOIN streets s ON h.street_id=s.id " +
                "INNER JOIN cities c ON s.city_id=c.id " +
                "WHERE h.latitude > ? AND h.latitude < ? AND h.longitude > ? AND h.longitude < ?";

        ArrayList<Place> places;
        BoundingBox bBox = GeoBounds.boundingBox(point, radius);
        String minLatitude = String.valueOf(bBox.getMinLatitude());
        String maxLatitude = String.valueOf(bBox.getMaxLatitude());
        String minLongitude = String.valueOf(bBox.getMinLongitude());
        String maxLongitude = String.valueOf(bBox.getMaxLongitude());

        // The order must match the placeholders: min latitude, max latitude, min longitude, max
        // longitude. The point query reuses this array, so its WHERE keeps the same order.
        String[] params = {minLatitude, maxLatitude, minLongitude, maxLongitude};
        Cursor cursor = LocalDbHelper.getInstance(context).query(sqlRequest, params);

        places = readHouses(cursor);
        // The cursor is closed once its rows are copied out, before the variable is reused for the
        // point query.
        cursor.close();

        AppLogger.getInstance().logDetailedMessage(
                LocalAddressSearch.class,
                "локальный справочник",
                "по координатам [" + point.getLatitude() + ", " + point.getLongitude() + "] найдено " + places.size() + " домов"
        );

        String sqlPoiRequest = "SELECT p.name AS poi_name, c.name AS city_name, p.latitude AS latitude, p.longitude AS longitude " +
                "FROM poi p " +
                "INNER JOIN cities c ON p.city_id=c.id " +
                "WHERE p.latitude > ? AND p.latitude < ? AND p.longitude > ? AND p.longitude < ?";
        cursor = LocalDbHelper.getInstance(context).query(sqlPoiRequest, params);

        ArrayList<Place> poi = readPois(cursor);
        cursor.close();

        AppLogger.getInstance().logDetailedMessage(
                LocalAddressSearch.class,
                "локальный справочник",
                "по координатам [" + point.getLatitude() + ", " + point.getLongitude() + "] найдено " + poi.size() + " пойнтов"
        );

        // Points are appended after the houses, so callers see every house before any point.
        places.addAll(poi);

        return places;
    }

    /**
     * Reads the rows of searchNearby's point query. Street and house are left empty, and the point
     * name goes into the point slot with type POINT. It needs the poi_name, city_name, latitude
     * and longitude aliases and parses coordinates the same way as readHouses.
     */
    private static ArrayList<Place> readPois(Cursor cursor) {
        ArrayList<Place> arrayList = new ArrayList();

        while (cursor.moveToNext()) {
            int poiNameIndex = cursor.getColumnIndex("poi_name");
            int cityIndex = cursor.getColumnIndex("city_name");
            int latitudeIndex = cursor.getColumnIndex("latitude");
            int longitudeIndex = cursor.getColumnIndex("longitude");

            String poiName = cursor.getString(poiNameIndex);
            String cityName = cursor.getString(cityIndex);
            String latitude = cursor.getString(latitudeIndex);
            String longitude = cursor.getString(longitudeIndex);
            double latitudeValue = Double.parseDouble(latitude);
            double longitudeValue = Double.parseDouble(longitude);

            GeoPoint point = new GeoPoint(latitudeValue, longitudeValue);
            arrayList.add(new NamedPlace("", "", cityName, poiName, point, Place.PlaceType.POINT, Geocoder.ProviderType.LOCAL));
        }

        return arrayList;
    }

    // ищет локаьные дома по запросу с указанием города и улицы
    public static ArrayList<Place> searchHouses(String city, String street, String house, Context context) {
        // The three arguments are bound to the LIKE placeholders, so they act as patterns rather
        // than exact values. City and street get no wildcard added and match whole names, unless
        // the caller puts "%" or "_" in them.
        String query = "SELECT h.name AS house_name, s.name AS street_name, c.name AS city_name, h.latitude AS latitude, h.longitude AS longitude FROM houses h " +
                "INNER JOIN streets s ON h.street_id=s.id " +
                "INNER JOIN cities c ON s.city_id=c.id " +
                "WHERE c.name LIKE ? " +
                "AND s.name LIKE ? " +
                "AND h.name LIKE ?";
        // A null city or street becomes "%", which matches any name. A house value gets "%"
        // appended, so "12" becomes "12%" and also matches "12A" or "120". A null house also
        // becomes "%".
        String[] args = new String[]{city == null ? "%" : city, street == null ? "%" : street, house == null ? "%" : house + "%"};
        Cursor cursor = LocalDbHelper.getInstance(context).query(query, args);

        ArrayList<Place> places = parseHouses(cursor);
        cursor.close();

        return places;
    }

    /**
     * Runs three queries built from the same AddressText. The house query matches the house words
     * against s.upper_name and the locality as a prefix of h.name. The point query matches both
     * against p.upper_name, and the street query matches both against s.upper_name. The WHERE text
     * is appended directly, so null is passed as the parameter array. The result lists houses,
     * then points, then streets.
     */
    public static ArrayList<Place> searchAll(AddressText addressText, Context context) {
        String query1 = "SELECT h.name AS house_name, s.name AS street_name, c.name AS city_name, h.latitude AS latitude, h.longitude AS longitude FROM houses h " +
                "INNER JOIN streets s ON h.street_id=s.id " +
                "INNER JOIN cities c ON s.city_id=c.id " +
                WhereClauseBuilder.buildWhereWithColumns(addressText, "s.upper_name", "h.name");
        Cursor cursor1 = LocalDbHelper.getInstance(context).query(query1, null);

        // ищет локальные точки по запросу с указанием города и улицы
        String query2 = "SELECT p.name AS poi_name, c.name AS city_name, p.latitude AS latitude, p.longitude AS longitude FROM poi p " +
                "INNER JOIN cities c ON p.city_id=c.id " +
                WhereClauseBuilder.buildWhere(addressText, "p.upper_name");
        Cursor cursor2 = LocalDbHelper.getInstance(context).query(query2, null);
        
        // Only names are selected, so street places carry no coordinates.
        String query3 = "SELECT s.name AS street_name, c.name AS city_name FROM streets s " +
                "INNER JOIN cities c ON s.city_id=c.id " +
                WhereClauseBuilder.buildWhereLike(addressText, "s.upper_name");
        Cursor cursor3 = LocalDbHelper.getInstance(context).query(query3, null);

        // All three cursors are open at this point; each is closed right after its rows are read.
        ArrayList<Place> houses = parseHouses(cursor1);
        cursor1.close();

        ArrayList<Place> pois = parsePois(cursor2);
        cursor2.close();

        ArrayList<Place> streets = parseStreets(cursor3);
        cursor3.close();

        AppLogger.getInstance().logMessage(LocalAddressSearch.class, "локальный справочник", "по запросу [house=" + addressText.getLocality() + ", street=" + addressText.getStreet() + ", city=" + addressText.getHouse() + "] найдено " + houses.size() + " домов");
        AppLogger.getInstance().logMessage(LocalAddressSearch.class, "локальный справочник", "по запросу [house=" + addressText.getLocality() + ", street=" + addressText.getStreet() + ", city=" + addressText.getHouse() + "] найдено " + pois.size() + " поинтов");
        AppLogger.getInstance().logMessage(LocalAddressSearch.class, "локальный справочник", "по запросу [house=" + addressText.getLocality() + ", street=" + addressText.getStreet() + ", city=" + addressText.getHouse() + "] найдено " + streets.size() + " улиц");

        // The house list is returned as the combined result, with points and then streets appended
        // to it.
        houses.addAll(pois);
        houses.addAll(streets);

        return houses;
    }
    
    /**
     * Maps rows the same way as readHouses and needs the same five column aliases. It serves both
     * searchHouses and searchAll.
     */
    private static ArrayList<Place> parseHouses(Cursor cursor) {
        ArrayList<Place> houses = new ArrayList<>();
        
        while (cursor.moveToNext()) {
            int iHouseName = cursor.getColumnIndex("house_name");
            int iStreetName = cursor.getColumnIndex("street_name");
            int iCityName = cursor.getColumnIndex("city_name");
            int iLatitude = cursor.getColumnIndex("latitude");
            int iLongitude = cursor.getColumnIndex("longitude");

            String strHouse = cursor.getString(iHouseName);
            String strStreet = cursor.getString(iStreetName);
            String strCity = cursor.getString(iCityName);
            String strLatitude = cursor.getString(iLatitude);
            String strLongitude = cursor.getString(iLongitude);

            // A null or non-numeric coordinate throws here and is not caught, which aborts the
            // calling search.
            double latitude = Double.parseDouble(strLatitude);
            double longitude = Double.parseDouble(strLongitude);

            GeoPoint point = new GeoPoint(latitude, longitude);

            String title;
            if (!TextUtils.isEmpty(strStreet) && !TextUtils.isEmpty(strHouse))
                title = strStreet + ", " + strHouse;
            else if (!TextUtils.isEmpty(strStreet))
                title = !TextUtils.isEmpty(strHouse) ? strHouse : strStreet;

            Place place = new NamedPlace(strStreet, strHouse, strCity, "", point, Place.PlaceType.HOUSE, Geocoder.ProviderType.LOCAL);
            houses.add(place);
        }

        return houses;
    }
    
    /**
     * Maps point rows into NamedPlace with empty street and house, the name in the point slot, and
     * type POINT.
     */
    private static ArrayList<Place> parsePois(Cursor cursor) {
        ArrayList<Place> pois = new ArrayList<>();
        
        while (cursor.moveToNext()) {
            int iPoiName = cursor.getColumnIndex("poi_name");
            int iCityName = cursor.getColumnIndex("city_name");
            int iLatitude = cursor.getColumnIndex("latitude");
            int iLongitude = cursor.getColumnIndex("longitude");

            String strPoi = cursor.getString(iPoiName);
            String strCity = cursor.getString(iCityName);
            String strLatitude = cursor.getString(iLatitude);
            String strLongitude = cursor.getString(iLongitude);

            double latitude = Double.parseDouble(strLatitude);
            double longitude = Double.parseDouble(strLongitude);

            GeoPoint point = new GeoPoint(latitude, longitude);

            Place place = new NamedPlace("", "", strCity, strPoi, point, Place.PlaceType.POINT, Geocoder.ProviderType.LOCAL);
            pois.add(place);
        }

        return pois;
    }
    
    /**
     * The street query has no coordinate columns, so each street place gets a null point. Code
     * that reads a location from these places must handle null.
     */
    private static ArrayList<Place> parseStreets(Cursor cursor) {
        ArrayList<Place> streets = new ArrayList<>();
        
        while (cursor.moveToNext()) {
            int iStreetName = cursor.getColumnIndex("street_name");
            int iCityName = cursor.getColumnIndex("city_name");

            String strStreet = cursor.getString(iStreetName);
            String strCity = cursor.getString(iCityName);

            Place place = new NamedPlace(strStreet, "", strCity, "", null, Place.PlaceType.STREET, Geocoder.ProviderType.LOCAL);
            streets.add(place);
        }

        return streets;
    }
}

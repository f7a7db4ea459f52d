package ru.zenrenix.taxophone.provider.address.local;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.address.filter.Geocoder;
import ru.zenrenix.taxophone.provider.info.model.GeoPoint;
import ru.zenrenix.taxophone.provider.info.model.NamedPlace;
import ru.zenrenix.taxophone.provider.info.model.Place;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.geo.BoundingBox;
import ru.zenrenix.taxophone.geo.GeoBounds;

/**
 * Finds houses and points of interest inside a square around a point, using the bundled local
 * database.
 */
public class LocalAddressSearch {

    /**
     * Column indexes are looked up by alias on every row. Coordinates are stored or read as text
     * and parsed, so a non-numeric value throws.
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
            arrayList.add(new NamedPlace(streetName, houseNumber, cityName, "", point, Place.PlaceType.HOUSE, Geocoder.ProviderType.LOCAL));
        }

        return arrayList;
    }

    /**
     * Houses come first in the result, followed by points of interest.
     */
    public static ArrayList<Place> searchNearby(GeoPoint point, double radius, Context context) {
        // Bounds are strict, so rows exactly on the box edge are excluded.
        String sqlRequest = "SELECT h.name AS house_name, s.name AS street_name, c.name AS city_name, h.latitude AS latitude, h.longitude AS longitude " +
                "FROM houses h " +
                "INNER JOIN streets s ON h.street_id=s.id " +
                "INNER JOIN cities c ON s.city_id=c.id " +
                "WHERE h.latitude > ? AND h.latitude < ? AND h.longitude > ? AND h.longitude < ?";

        ArrayList<Place> places;
        // The box is a rectangle; rows in its corners may lie farther than the radius from the
        // point.
        BoundingBox bBox = GeoBounds.boundingBox(point, radius);
        String minLatitude = String.valueOf(bBox.getMinLatitude());
        String maxLatitude = String.valueOf(bBox.getMaxLatitude());
        String minLongitude = String.valueOf(bBox.getMinLongitude());
        String maxLongitude = String.valueOf(bBox.getMaxLongitude());

        // The same four parameters, in the order min lat, max lat, min lon, max lon, also serve
        // the POI query below.
        String[] params = {minLatitude, maxLatitude, minLongitude, maxLongitude};
        Cursor cursor = LocalDbHelper.getInstance(context).query(sqlRequest, params);

        places = readHouses(cursor);
        // The cursor is not closed if readHouses throws.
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

        places.addAll(poi);

        return places;
    }

    /**
     * Returns POI places with empty street and house strings, typed POINT.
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
}

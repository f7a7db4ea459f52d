/*
 * Holds a latitude and longitude pair with no setters. It converts from the view-layer GeoPoint
 * and into an osmdroid GeoPoint for map use.
 */
package ru.zenrenix.taxophone.provider.info.model;

public class GeoPoint {

    private double latitude;
    private double longitude;

    /**
     * Leaves both values at 0.0, which Place treats as having no coordinates.
     */
    public GeoPoint() {
    }

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoPoint(ru.zenrenix.taxophone.view.view.model.GeoPoint deprecatedPoint) {
        this.latitude = deprecatedPoint.getLatitude();
        this.longitude = deprecatedPoint.getLongitude();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public org.osmdroid.util.GeoPoint toOsmPoint() {
        return new org.osmdroid.util.GeoPoint(getLatitude(), getLongitude());
    }
}

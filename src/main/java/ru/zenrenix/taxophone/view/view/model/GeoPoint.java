/*
 * Holds a latitude and longitude and converts them to a Google Maps LatLng or an osmdroid
 * GeoPoint, creating a new object on each call. Constructors copy coordinates from a device
 * location, a crew car, an order address or an address item.
 */
package ru.zenrenix.taxophone.view.view.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import ru.zenrenix.taxophone.provider.crew.CrewCar;
import ru.zenrenix.taxophone.provider.order.address.OrderAddress;

/**
 * Координаты точки на карте, которие не зависят от реализации карты.
 */
public class GeoPoint
{
    private double latitude;
    private double longitude;

    /**
     * Leaves both coordinates at 0; OsmMapView.moveCamera ignores a point with either coordinate
     * exactly zero.
     */
    public GeoPoint()
    {
    }

    public GeoPoint(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * location must not be null, since its coordinates are read directly.
     */
    public GeoPoint(Location location)
    {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }

    public GeoPoint(CrewCar crewCar)
    {
        this.latitude = crewCar.getLatitude();
        this.longitude = crewCar.getLongitude();
    }

    public GeoPoint(OrderAddress orderAddress)
    {
        this.latitude = orderAddress.getLatitude();
        this.longitude = orderAddress.getLongitude();
    }

    public GeoPoint(ru.zenrenix.taxophone.provider.order.address.AddressItem addressItem)
    {
        this.latitude = addressItem.getLatitude();
        this.longitude = addressItem.getLongitude();
    }

    public double getLatitude()
    {
        return latitude;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public LatLng toLatLng()
    {
        return new LatLng(latitude, longitude);
    }

    public org.osmdroid.util.GeoPoint toGeoPoint()
    {
        return new org.osmdroid.util.GeoPoint(latitude, longitude);
    }
}

/*
 * Named geographic entry holding a Location2 point with radius, a GeoCategory, and active and
 * favorite flags, all filled through setters. The name alone is its identity: equals compares
 * names and toString returns the name. Two entries with the same name but different coordinates,
 * type or flags therefore count as equal.
 */
package ru.zenrenix.taxophone.provider.config.model;

import android.text.TextUtils;

import ru.zenrenix.taxophone.geo.vector.GeoCategory;

public class GeoObject {

    private String name;
    private Location2 details;
    private GeoCategory type;
    private boolean active;
    private boolean favorite;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(GeoCategory type) {
        this.type = type;
    }

    public void setDetails(Location2 details) {
        this.details = details;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Location2 getDetails() {
        return details;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public GeoCategory getType() {
        return type;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isFavorite() {
        return favorite;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GeoObject)) {
            return false;
        }

        // TextUtils.equals treats two null names as equal, so two unnamed objects match each
        // other.
        return TextUtils.equals(name, ((GeoObject) obj).getName());
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Immutable point. The constructor takes latitude, then longitude, then an integer radius, and
     * no setters exist to change them afterwards.
     */
    public static class Location2 {
        private double latitude;
        private double longitude;
        private int radius;

        public Location2(double latitude, double longitude, int radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public int getRadius() {
            return radius;
        }
    }
}

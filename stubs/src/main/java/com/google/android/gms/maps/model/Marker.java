// Stand-in for the Google Maps Android API (play-services-maps), which no registry here serves for the support library.
package com.google.android.gms.maps.model;

/**
 * A marker on a map. Its owner is told when it is removed.
 */
public final class Marker {

    /** The map that holds the marker (stand-in plumbing, not part of the real API). */
    public interface Owner {
        void onMarkerRemoved(Marker marker);
    }

    private final String id;
    private final Owner owner;
    private final LatLng position;
    private final BitmapDescriptor icon;

    public Marker(String id, MarkerOptions options, Owner owner) {
        this.id = id;
        this.owner = owner;
        this.position = options.getPosition();
        this.icon = options.getIcon();
    }

    public String getId() {
        return id;
    }

    public void remove() {
        owner.onMarkerRemoved(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}

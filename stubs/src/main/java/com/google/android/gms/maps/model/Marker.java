// Stand-in for the Google Maps Android API (play-services-maps), which no registry here serves for the support library.
package com.google.android.gms.maps.model;

/**
 * A marker on a map. Its owner is told when it is removed or changed.
 */
public final class Marker {

    /** The map that holds the marker (stand-in plumbing, not part of the real API). */
    public interface Owner {
        void onMarkerRemoved(Marker marker);

        void onMarkerChanged(Marker marker);
    }

    private final String id;
    private final Owner owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private final float anchorU;
    private final float anchorV;
    private boolean visible;
    private Object tag;

    public Marker(String id, MarkerOptions options, Owner owner) {
        this.id = id;
        this.owner = owner;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.title = options.getTitle();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        this.visible = options.isVisible();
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

    public void setPosition(LatLng position) {
        this.position = position;
        owner.onMarkerChanged(this);
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        owner.onMarkerChanged(this);
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        owner.onMarkerChanged(this);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}

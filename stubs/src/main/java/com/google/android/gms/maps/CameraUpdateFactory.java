// Stand-in for the Google Maps Android API (play-services-maps), which no registry here serves for the support library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes camera changes.
 */
public final class CameraUpdateFactory {

    /**
     * Every clamp in this stub uses these fixed bounds; a real GoogleMap takes its limits from
     * getMinZoomLevel and getMaxZoomLevel, and its maximum can vary with the map type and the
     * place shown.
     */
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(latLng, clampZoom(zoom), c.tilt, c.bearing));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(c.target, clampZoom(zoom), c.tilt, c.bearing));
    }

    /** Centres the bounds and takes the largest zoom that fits them in width x height less the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
            final int padding) {
        return new CameraUpdate((c, w, h, d) -> fit(c, bounds, width, height, padding, d));
    }

    private static CameraPosition fit(CameraPosition c, LatLngBounds bounds, int width, int height, int padding,
            float density) {
        double world0 = Projection.worldSize(0f, density);
        double spanX = Math.abs(Projection.toWorldX(bounds.northeast.longitude, world0)
                - Projection.toWorldX(bounds.southwest.longitude, world0));
        double spanY = Math.abs(Projection.toWorldY(bounds.southwest.latitude, world0)
                - Projection.toWorldY(bounds.northeast.latitude, world0));
        double availX = Math.max(1, width - 2 * padding);
        double availY = Math.max(1, height - 2 * padding);
        double zoomX = spanX > 0 ? Math.log(availX / spanX) / Math.log(2) : MAX_ZOOM;
        double zoomY = spanY > 0 ? Math.log(availY / spanY) / Math.log(2) : MAX_ZOOM;
        float zoom = clampZoom((float) Math.min(zoomX, zoomY));
        double cx = (Projection.toWorldX(bounds.northeast.longitude, world0)
                + Projection.toWorldX(bounds.southwest.longitude, world0)) / 2;
        double cy = (Projection.toWorldY(bounds.southwest.latitude, world0)
                + Projection.toWorldY(bounds.northeast.latitude, world0)) / 2;
        return new CameraPosition(Projection.fromWorld(cx, cy, world0), zoom, c.tilt, c.bearing);
    }
}

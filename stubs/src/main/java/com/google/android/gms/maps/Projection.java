// Stand-in for the Google Maps Android API (play-services-maps), which no registry here serves for the support library.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Web Mercator projection between the map view's pixels and LatLng: the camera target sits in the
 * middle of the view and the world is 256 dp * 2^zoom wide.
 */
public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    static double toWorldX(double longitude, double world) {
        return (longitude + 180.0) / 360.0 * world;
    }

    static double toWorldY(double latitude, double world) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    static LatLng fromWorld(double x, double y, double world) {
        double longitude = x / world * 360.0 - 180.0;
        double n = Math.PI - 2.0 * Math.PI * y / world;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }

    public LatLng fromScreenLocation(Point point) {
        // Tilt and bearing are ignored in this stub, unlike the real Projection, where they change
        // the mapping.
        double world = worldSize(camera.zoom, density);
        double cx = toWorldX(camera.target.longitude, world);
        double cy = toWorldY(camera.target.latitude, world);
        return fromWorld(cx + (point.x - width / 2.0), cy + (point.y - height / 2.0), world);
    }

    public Point toScreenLocation(LatLng location) {
        double world = worldSize(camera.zoom, density);
        double cx = toWorldX(camera.target.longitude, world);
        double cy = toWorldY(camera.target.latitude, world);
        double x = toWorldX(location.longitude, world) - cx + width / 2.0;
        double y = toWorldY(location.latitude, world) - cy + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }
}

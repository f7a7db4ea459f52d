package ru.zenrenix.taxophone.geo;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.location.model.GeoPoint;

/**
 * Immutable: all four edges are fixed in the constructor and are only read through the getters
 * afterwards.
 */
public class BoundingBox2 implements BoundingBox {

    private final double top;
    private final double left;
    private final double bottom;
    private final double right;

    public BoundingBox2(GeoPoint point, double radiusKm) {
        org.osmdroid.d.c_2 center = point.toOsmPoint();
        org.osmdroid.d.c_2 gPNorthEast = center.a(radiusKm, 45.0f);
        org.osmdroid.d.c_2 gPSouthWest = center.a(radiusKm, 225.0F);
        ArrayList corners = new ArrayList();
        corners.add(gPNorthEast);
        corners.add(gPSouthWest);
        org.osmdroid.d.a_2 box = org.osmdroid.d.a_2.a(corners);
        // Every value read from box is divided by 1.0E6 before it is stored, so the getters return
        // it scaled down a million times.
        top = box.a() / 1.0E6D;
        right = box.c() / 1.0E6D;
        left = box.b() / 1.0E6D;
        bottom = box.d() / 1.0E6D;
    }

    @Override
    public double getLeft() {
        return left;
    }

    @Override
    public double getTop() {
        return top;
    }

    @Override
    public double getBottom() {
        return bottom;
    }

    @Override
    public double getRight() {
        return right;
    }
}

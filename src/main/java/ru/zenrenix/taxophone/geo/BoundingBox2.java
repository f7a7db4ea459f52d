/*
 * Builds a roughly square latitude/longitude box around a point once, in the constructor, using
 * osmdroid. The BoundingBox getters then return its edges as plain degrees.
 */
package ru.zenrenix.taxophone.geo;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.info.model.GeoPoint;

public class BoundingBox2 implements BoundingBox {

    private final double top;
    private final double left;
    private final double bottom;
    private final double right;

    public BoundingBox2(GeoPoint point, double radiusMeters) {
        org.osmdroid.util.GeoPoint center = point.toOsmPoint();
        // The two corners lie on the diagonals, radiusMeters from the center. Each edge therefore
        // sits about radiusMeters/√2 away: a 1000 m radius puts the edges roughly 707 m north,
        // south, east and west.
        org.osmdroid.util.GeoPoint gPNorthEast = center.destinationPoint(radiusMeters, 45.0f);
        org.osmdroid.util.GeoPoint gPSouthWest = center.destinationPoint(radiusMeters, 225.0F);
        ArrayList corners = new ArrayList();
        corners.add(gPNorthEast);
        corners.add(gPSouthWest);
        org.osmdroid.util.BoundingBoxE6 box = org.osmdroid.util.BoundingBoxE6.fromGeoPoints(corners);
        // The E6 values are integer microdegrees, and dividing by 1e6 turns them back into
        // degrees.
        top = box.getLatNorthE6() / 1.0E6D;
        right = box.getLonEastE6() / 1.0E6D;
        left = box.getLonWestE6() / 1.0E6D;
        bottom = box.getLatSouthE6() / 1.0E6D;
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

/*
 * Degree box given by its four edges; the min/max defaults map latitude to bottom/top and
 * longitude to left/right, so implementers supply only the edges.
 */
package ru.zenrenix.taxophone.geo;

/**
 * A latitude/longitude box in degrees: top and bottom are the north and south latitudes, left
 * and right the west and east longitudes.
 */
public interface BoundingBox {

    double getLeft();

    double getTop();

    double getBottom();

    double getRight();

    default double getMinLatitude() {
        return getBottom();
    }

    default double getMaxLatitude() {
        return getTop();
    }

    default double getMinLongitude() {
        return getLeft();
    }

    default double getMaxLongitude() {
        return getRight();
    }
}

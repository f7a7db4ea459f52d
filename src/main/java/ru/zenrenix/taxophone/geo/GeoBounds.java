/*
 * Static helpers that turn distances in metres into geographic extents. Both box methods return
 * the same BoundingBox2 construction.
 */
package ru.zenrenix.taxophone.geo;

import ru.zenrenix.taxophone.provider.info.model.GeoPoint;

public class GeoBounds {

    /**
     * Переводит расстояние в метрах в градусы широты с учетом заданной широты
     */
    public static double metersToDegrees(double meters, double latitude) {
        double latitudeInRadians = latitude * (Math.PI / 180);
        // Divides by the length of one degree of latitude at that latitude. At 0° every cosine is
        // 1 and the divisor is 110574.27 m, so 1000 m gives about 0.00904°.
        double u = meters / (111132.92 + -559.82 * Math.cos(2 * latitudeInRadians)
                + 1.175 * Math.cos(4 * latitudeInRadians) - 0.0023 * Math.cos(6 * latitudeInRadians));
        return u;
    }
    public static BoundingBox boxAround(GeoPoint point, double radiusMeters) {
        return new BoundingBox2(point, radiusMeters);
    }

    public static BoundingBox boundingBox(GeoPoint point, double radius) {
        return boxAround(point, radius);
    }
}

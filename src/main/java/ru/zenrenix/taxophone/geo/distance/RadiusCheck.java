package ru.zenrenix.taxophone.geo.distance;

import ru.zenrenix.taxophone.provider.config.model.GeoObject;

public class RadiusCheck {

    /**
     * преобразование в радианы
     *
     * @param deg градус
     * @return значение в радианах
     */
    private static double toRadians(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /**
     * Расстояние по сфере между двумя точками в километрах (сферическая теорема косинусов)
     *
     * @param lat1 широта первой точки в градусах
     * @param lon1 долгота первой точки в градусах
     * @param lat2 широта второй точки в градусах
     * @param lon2 долгота второй точки в градусах
     * @return расстояние в километрах
     */
    private static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        lat1 = toRadians(lat1);
        lon1 = toRadians(lon1);
        lat2 = toRadians(lat2);
        lon2 = toRadians(lon2);
        // One radian of central angle counts as 6378.137 km, so 0.001 rad is about 6.378 km.
        double term1 = Math.sin(lat1) * Math.sin(lat2);
        double term2 = Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1);
        // rounding can push the sum slightly outside [-1, 1]
        return Math.acos(Math.max(-1.0, Math.min(1.0, term1 + term2))) * 6378.1370;
    }

    /**
     * Проверяет, находится ли точка внутри круга
     *
     * @param lat    широта для проверки
     * @param lon    долгота для проверки
     * @param center центр и радиус круга (радиус в метрах)
     * @return Возвращает true, если точка ближе к центру, чем радиус
     */
    public static boolean isWithinRadius(double lat, double lon, GeoObject.Location2 center) {
        if (center != null) {
            // A zero or negative radius contains nothing, not even the centre itself.
            if (center.getRadius() <= 0) {
                return false;
            }
            double lat0 = center.getLatitude();
            double lon0 = center.getLongitude();
            double distance = haversineKm(lat, lon, lat0, lon0);
            // The radius is in metres, so 500 becomes 0.5 km. The comparison is strict, so a point
            // exactly on the circle counts as outside.
            final double radius = center.getRadius() / 1000.0;
            return distance < radius;

        }
        return false;
    }

}

package ru.zenrenix.taxophone.geo;

import android.location.Location;
import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.provider.config.model.GeoObject;
import ru.zenrenix.taxophone.geo.distance.RadiusCheck;
import ru.zenrenix.taxophone.geo.vector.GeoCategory;
import ru.zenrenix.taxophone.geo.vector.GeoPoint;
import ru.zenrenix.taxophone.geo.vector.PolygonUtils;
import ru.zenrenix.taxophone.provider.order.settings.OrderSettings;

public class GeoUtils {

    /**
     * The point is in the zone if either the polygon or the circle contains it. A null polygon or
     * circle just fails its own test, so both null gives false.
     */
    public static boolean isInZone(double lat, double lon, GeoCategory polygon, GeoObject.Location2 circle) {
        boolean inZone = false;

        if(PolygonUtils.containsPoint(new GeoPoint(lat, lon), polygon)) {
            inZone = true;
        } else if(RadiusCheck.isWithinRadius(lat, lon, circle)) {
            inZone = true;
        }
        return inZone;
    }

    /**
     * The zone's type supplies the polygon and its details supply the circle.
     */
    public static boolean isInZone(Location location, GeoObject zone) {
        return isInZone(location.getLatitude(), location.getLongitude(), zone.getType(), zone.getDetails());
    }

    private static final double KM_TO_MILES = 0.621371;
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+(\\.\\d+)?");

    /**
     * Distance between two points in kilometres.
     */
    public static double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0] / 1000.0;
    }

    /**
     * Kilometres converted to miles when get_options "use_miles_and_feet" is set.
     */
    public static double convertDistance(double km) {
        return OrderSettings.isUseMilesAndFeet() ? km * KM_TO_MILES : km;
    }

    /**
     * The distance as text with get_options "distance_format" (one float conversion), or with one
     * decimal and the unit; "" for no distance.
     */
    public static String formatDistance(double distance) {
        if (distance <= 0) {
            return "";
        }
        String format = OrderSettings.getDistanceFormat();
        if (TextUtils.isEmpty(format)) {
            format = OrderSettings.isUseMilesAndFeet() ? "%.1f mi" : "%.1f km";
        }
        return String.format(Locale.getDefault(), format, distance);
    }

    /**
     * A distance text trimmed; null becomes "".
     */
    public static String formatDistance(String distance) {
        return distance == null ? "" : distance.trim();
    }

    /**
     * A distance text with a decimal point instead of a comma and single spaces.
     */
    public static String normalizeDistance(String distance) {
        if (distance == null) {
            return "";
        }
        return distance.replace(',', '.').replaceAll("\\s+", " ").trim();
    }

    /**
     * The first number in a distance text, or 0 if it has none.
     */
    public static double parseDistance(String distance) {
        Matcher matcher = NUMBER_PATTERN.matcher(normalizeDistance(distance));
        return matcher.find() ? Double.parseDouble(matcher.group()) : 0;
    }

    /**
     * Drops missing ("null") parts of a composed text and collapses the spaces.
     */
    public static String formatText(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("\\bnull\\b", "").replaceAll("\\s+", " ").trim();
    }

    /**
     * A rating with one decimal.
     */
    public static String formatRating(double rating) {
        return String.format(Locale.getDefault(), "%.1f", rating);
    }
}

package ru.zenrenix.taxophone.geo;

import android.location.Location;

import ru.zenrenix.taxophone.provider.config.model.GeoObject;
import ru.zenrenix.taxophone.geo.distance.RadiusCheck;
import ru.zenrenix.taxophone.geo.vector.GeoCategory;
import ru.zenrenix.taxophone.geo.vector.GeoPoint;
import ru.zenrenix.taxophone.geo.vector.PolygonUtils;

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
}

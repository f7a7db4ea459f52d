/*
 * Unit tests of GeoUtils.isInZone; each call passes either an outline or a circle, with null for
 * the other.
 */
package ru.zenrenix.taxophone.geo;

import org.junit.Test;

import ru.zenrenix.taxophone.geo.vector.GeoCategory;
import ru.zenrenix.taxophone.geo.vector.GeoPoint;
import ru.zenrenix.taxophone.provider.config.model.GeoObject;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The city zone test that the city choice rests on: inside the outline or inside the circle.
 */
public class GeoUtilsTest {

    /**
     * The outline is a rectangle spanning latitudes 55.5 to 56.0 and longitudes 37.3 to 37.9.
     */
    private final GeoCategory moscowOutline = new GeoCategory(new GeoPoint[]{
            new GeoPoint(55.5, 37.3), new GeoPoint(55.5, 37.9),
            new GeoPoint(56.0, 37.9), new GeoPoint(56.0, 37.3)});

    @Test
    public void pointInsideTheOutlineIsInTheZone() {
        assertTrue(GeoUtils.isInZone(55.75, 37.62, moscowOutline, null));
        // The point 59.93, 30.33 lies far north and west of the rectangle.
        assertFalse(GeoUtils.isInZone(59.93, 30.33, moscowOutline, null));
    }

    @Test
    public void circleCountsOnlyStrictlyWithinItsRadiusInMetres() {
        // The radius is 25000 metres around 59.93, 30.33.
        GeoObject.Location2 circle = new GeoObject.Location2(59.93, 30.33, 25000);
        // This point is about 7.8 km north and 3.9 km east of the centre, about 8.7 km in all, so
        // it lies inside the radius.
        assertTrue(GeoUtils.isInZone(60.0, 30.4, null, circle));
        // This point is 0.57° north, about 63 km, so it lies outside.
        assertFalse(GeoUtils.isInZone(60.5, 30.33, null, circle));
        // A zero radius excludes even its own centre, which shows that a point must be strictly
        // closer than the radius.
        assertFalse(GeoUtils.isInZone(59.93, 30.33, null, new GeoObject.Location2(59.93, 30.33, 0)));
    }
}

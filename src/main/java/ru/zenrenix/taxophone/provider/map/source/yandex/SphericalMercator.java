/*
 * Static conversions between WGS84 longitude/latitude, Mercator meters, global pixel coordinates
 * and tile indexes, with every array ordered [x, y] or [lon, lat]. YandexMapSources chains
 * latLonToMeters, metersToPixels and pixelsToTile to find the visible tiles. It then runs
 * tileToPixels, pixelsToMeters and metersToLatLon in reverse to place the first tile.
 */
package ru.zenrenix.taxophone.provider.map.source.yandex;

public class SphericalMercator {

    /**
     converts long/lat in degrees to Mercator meters on the WGS84 ellipsoid.
     */
    public static double[] latLonToMeters(double[] mll)
    {
        double lon = mll[0];
        double lat = mll[1];

        double x = lon * Math.PI / 180;
        double y = lat * Math.PI / 180;
        // The second tangent term, raised to the same factor, corrects the spherical log-tan
        // northing for the ellipsoid. Multiplying by 6378137 then turns the result into meters.
        double con = Math.sin(y) * 0.0818191908426;

        y = Math.log(Math.tan(y / 2.0 + Math.PI / 4)
                / Math.pow(Math.tan(Math.asin(con) / 2.0 + Math.PI / 4), 0.0818191908426)) * 6378137;

        return new double[]{x * 6378137, y};
    }

    public static double[] metersToLatLon(double[] mll)
    {
        double x = mll[0];
        double y = mll[1];

        // conformal latitude, corrected to geodetic latitude by a series in the eccentricity
        double phi = 1.5707963267948966 - Math.atan(1.0 / Math.exp(y / 6378137.0)) * 2.0;
        double lat = Math.sin(2.0 * phi) * 0.003356551468879694 + phi + Math.sin(4.0 * phi) * 6.57187271079536e-06
                + Math.sin(6.0 * phi) * 1.764564338702e-08 + Math.sin(phi * 8.0) * 5.328478445e-11;

        return new double[]{x / 6378137 * 180 / Math.PI, lat * 180 / Math.PI};
    }

    public static double[] metersToPixels(double[] mxy)
    {
        // Converts meters to global pixel coordinates, clipped to the int range
        double px = Math.round((mxy[0] + 20037508.342789) * 53.5865938);
        double py = Math.round((20037508.342789 - mxy[1]) * 53.5865938);

        return new double[]{clip(px, 0, Integer.MAX_VALUE), clip(py, 0, Integer.MAX_VALUE)};
    }

    public static double[] pixelsToMeters(long[] pxy)
    {
        return new double[]{Math.round(pxy[0] / 53.5865938 - 20037508.342789),
                Math.round(20037508.342789 - pxy[1] / 53.5865938)};
    }

    public static long[] pixelsToTile(double[] pxy, int zoom)
    {
        long pxX = (long)pxy[0];
        long pxY = (long)pxy[1];

        long shift = getZoomShift(zoom);

        // Shifting by 23 - zoom scales global pixels down to that zoom, and the further shift of 8
        // divides by 256 pixels per tile. At zoom 10, a global x of 6291456 >> 13 >> 8 gives tile
        // 3.
        long tileX = pxX>>shift>>8;
        long tileY = pxY>>shift>>8;

        return new long[]{tileX,tileY};
    }

    // global pixel coordinates are those of zoom 23
    public static int getZoomShift(int zoom) {
        return 23-zoom;
    }

    public static double[] tileToPixels(long[] txy, int zoom)
    {
        // global pixel coordinates of the tile's top-left corner
        long x= txy[0];
        long y= txy[1];

        long shift = getZoomShift(zoom);
        long rx = x<<shift;
        long ry = y<<shift;


        // This is the inverse of pixelsToTile: tile 3 at zoom 10 gives 3 << 13 << 8 = 6291456, the
        // tile's left edge.
        return new double[]{rx<<8,ry<<8};
    }

    public static double clip(double n, double minValue, double maxValue)
    {
        return Math.max(Math.min(n, maxValue), minValue);
    }
}

/*
 * Builds an osmdroid online tile source for 2GIS map tiles, with the tile size in pixels scaled to
 * the screen density. create() reads the display metrics from the activity and passes four host
 * URL templates. When a tile is requested, getTileURLString() fills one of those templates with
 * the tile's x, y and zoom.
 */
package ru.zenrenix.taxophone.provider.map.source.twogis;

import android.app.Activity;
import android.util.DisplayMetrics;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.MapTile;

public class TwoGisMapSources
{
    public static class TwoGisTileSource extends OnlineTileSourceBase
    {
        public TwoGisTileSource(final String aName, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels,
                                final String aImageFilenameEnding, final String... aBaseUrl)
        {
            super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
        }

        /**
         * The format order x, y, zoom must match the x, y, z slot order of the URLs given in
         * create().
         */
        @Override
        public String getTileURLString(final MapTile pTile)
        {
            return String.format(getBaseUrl(), pTile.getX(), pTile.getY(), pTile.getZoomLevel());
        }
    }

    public static TwoGisTileSource create(Activity activity)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final int logicalTileSize = 256;
        // Integer math against the default density of 160 dpi: a 320 dpi screen gives 256 * 320 /
        // 160 = 512, and a 240 dpi screen gives 384. Multiplying before dividing keeps the
        // fraction from being truncated early.
        int tileSize = logicalTileSize * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;

        // Each template has its x, y and z slots in that order and differs from the others only in
        // host.
        return new TwoGisTileSource("2GisMap", 0, 18, tileSize, ".png",
                "http://tile1.maps.2gis.com/tiles?x=%s&y=%s&z=%s&v=1.1",
                "http://tile2.maps.2gis.com/tiles?x=%s&y=%s&z=%s&v=1.1",
                "http://tile3.maps.2gis.com/tiles?x=%s&y=%s&z=%s&v=1.1",
                "http://tile4.maps.2gis.com/tiles?x=%s&y=%s&z=%s&v=1.1");
    }
}

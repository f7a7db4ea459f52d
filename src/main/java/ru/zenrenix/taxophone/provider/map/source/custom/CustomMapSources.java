package ru.zenrenix.taxophone.provider.map.source.custom;

import android.app.Activity;
import android.util.DisplayMetrics;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.MapTile;

import ru.zenrenix.taxophone.provider.map.source.MapSettings;

public class CustomMapSources
{
    public static class CustomTileSource extends OnlineTileSourceBase
    {
        public CustomTileSource(final String aName, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels,
                                final String aImageFilenameEnding, final String... aBaseUrl)
        {
            super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
        }

        /**
         * Fills the URL template's %s slots with zoom, x and y in that order; the 2GIS and
         * Yandex sources use the order x, y, zoom.
         */
        @Override
        public String getTileURLString(final MapTile pTile)
        {
            return String.format(getBaseUrl(), pTile.getZoomLevel(), pTile.getX(), pTile.getY());
        }
    }

    public static CustomTileSource create(Activity activity)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final int logicalTileSize = 256;
        // Scales the 256 px tile to the screen density. For example, 480 dpi gives 256 * 480 / 160
        // = 768. The multiplication comes first so integer division truncates only once.
        int tileSize = logicalTileSize * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;

        // The configured template goes in as the single base URL, so it must hold three %s slots
        // for the format call in getTileURLString().
        String customMapSource = MapSettings.getCustomMapSource();

        // Zoom levels are fixed at 0..18, whatever URL is configured.
        return new CustomTileSource("Custom", 0, 18, tileSize, ".png", customMapSource);
    }
}

/*
 * Supplies a Yandex tile source and an overlay that draws tiles on Yandex's grid. The source fills
 * four host templates with a tile's x, y and zoom. TileGridOverlay passes the view's bounding box
 * through SphericalMercator to get a range of tile indexes. It projects the first tile's corner to
 * the screen once, then paints the tiles by stepping that offset one tile size per column and row.
 */
package ru.zenrenix.taxophone.provider.map.source.yandex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

public class YandexMapSources
{
    public static class YandexTileSource extends OnlineTileSourceBase
    {
        public YandexTileSource(final String aName, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels,
                                final String aImageFilenameEnding, final String... aBaseUrl)
        {
            super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
        }

        @Override
        public String getTileURLString(final MapTile pTile)
        {
            // Order x, y, zoom must match the x, y, z slots of the Yandex URLs below.
            return String.format(getBaseUrl(), pTile.getX(), pTile.getY(), pTile.getZoomLevel());
        }
    }

    public static OnlineTileSourceBase createYandexSource(Activity activity)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final int logicalTileSize = 256;
        int tileSize = logicalTileSize * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;

        return new YandexTileSource("YandexMap", 0, 18, tileSize, ".png",
                "http://vec04.maps.yandex.net/tiles?l=map&v=4.34.0&x=%s&y=%s&z=%s&scale=2&lang=ru-RU",
                "http://vec03.maps.yandex.net/tiles?l=map&v=4.34.0&x=%s&y=%s&z=%s&scale=2&lang=ru-RU",
                "http://vec02.maps.yandex.net/tiles?l=map&v=4.34.0&x=%s&y=%s&z=%s&scale=2&lang=ru-RU",
                "http://vec01.maps.yandex.net/tiles?l=map&v=4.34.0&x=%s&y=%s&z=%s&scale=2&lang=ru-RU");
    }

    /**
     * Overrides the base drawing with a grid walk. Each tile's screen position comes from the
     * first tile's offset plus whole tile steps, not from projecting that tile.
     */
    public static class TileGridOverlay extends TilesOverlay
    {
        private final Rect         tileRect = new Rect();
        private final Point offset = new Point();

        private int tileSize;

        public TileGridOverlay(final MapTileProviderBase tileProvider, final Context context)
        {
            super(tileProvider, context);

            // Uses the same density scaling as the tile source, so the drawn rects match the
            // fetched tile size. The context is cast to Activity, so it must be one.
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

            final int logicalTileSize = 256;
            tileSize = logicalTileSize * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        }

        @Override
        public void draw(final Canvas canvas, final MapView mapView, final boolean shadow)
        {
            final int zoomLevel = mapView.getZoomLevel();
            final org.osmdroid.views.Projection pj = mapView.getProjection();

            org.osmdroid.util.BoundingBoxE6 bb = mapView.getBoundingBoxE6();

            // The northwest corner as [lon, lat] in degrees; the E6 values are microdegrees, so
            // dividing by 1e6 gives degrees. Its tile is the first row and column drawn.
            double lan[] = new double[]{bb.getLonWestE6()/1e6, bb.getLatNorthE6()/1e6};
            double latMeter[] = SphericalMercator.latLonToMeters(lan);
            double latMeterPixel[] = SphericalMercator.metersToPixels(latMeter);
            long latMeterPixelTile[] = SphericalMercator.pixelsToTile(latMeterPixel, zoomLevel);

            // The southeast corner's tile gives the last row and column, both inclusive.
            double lan0[] = new double[]{bb.getLonEastE6()/1e6, bb.getLatSouthE6()/1e6};
            double latMeter0[] = SphericalMercator.latLonToMeters(lan0);
            double latMeterPixel0[] = SphericalMercator.metersToPixels(latMeter0);
            long latMeterPixelTile0[] = SphericalMercator.pixelsToTile(latMeterPixel0, zoomLevel);

            // Rows times columns, both inclusive: tiles with x 5..7 and y 2..3 give
            // (3-2+1)*(7-5+1) = 6.
            long xTile = (latMeterPixelTile0[1]-latMeterPixelTile[1]+1) * (latMeterPixelTile0[0]-latMeterPixelTile[0]+1);

            // Asks the provider to make room for at least one frame's worth of tiles.
            mTileProvider.ensureCapacity((int)xTile);

            long tx = latMeterPixelTile[0];
            long ty = latMeterPixelTile[1];

            // top-left corner of the first visible tile, back in lat/lon
            double topLeftTilePixel[] = SphericalMercator.tileToPixels(new long[]{tx,ty}, zoomLevel);

            double metersTile[] =
                    SphericalMercator.pixelsToMeters(new long[]{(long) topLeftTilePixel[0], (long) topLeftTilePixel[1]});
            // Turning the tile corner back into lat/lon gives a point that the MapView projection
            // can place, since that projection takes geographic coordinates.
            lan = SphericalMercator.metersToLatLon(metersTile);

            GeoPoint nw = new GeoPoint(lan[1], lan[0]);

            // offset now holds the screen position of the first tile's top-left corner. It is a
            // field, and it is reset here on every draw.
            pj.toPixels(nw, offset);
            for (int yCnt = (int)ty; yCnt <= latMeterPixelTile0[1]; yCnt++)
            {
                int cnt = 0;
                for (int xCnt = (int)tx; xCnt <= latMeterPixelTile0[0]; xCnt++)
                {
                    MapTile tile = new MapTile(zoomLevel, xCnt, yCnt);

                    final Drawable currentMapTile = mTileProvider.getMapTile(tile);

                    // A null drawable leaves its cell blank, but the offset still advances, so
                    // later tiles keep their columns.
                    if (currentMapTile != null)
                    {
                        tileRect.set(offset.x, offset.y, offset.x + tileSize, offset.y + tileSize);

                        currentMapTile.setBounds(tileRect);
                        currentMapTile.draw(canvas);
                    }

                    cnt++;

                    offset.x += tileSize;
                }

                // cnt counts the columns stepped, so taking away cnt tile widths returns x to the
                // start of the row before moving down one row.
                offset.x -= tileSize*cnt;
                offset.y += tileSize;
            }

        }
    };

    public static TilesOverlay createOverlay(final MapTileProviderBase tileProvider, Activity activity)
    {
        return new TileGridOverlay(tileProvider, activity);
    }

}

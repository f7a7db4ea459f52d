/*
 * Map view variant that gets its tile source and tiles overlay from MapManager instead of the
 * default OSM tiles, wiring both to one tile provider.
 */
package ru.zenrenix.taxophone.view.view.map;

import android.app.Activity;
import android.content.Context;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.map.MapManager;

public class CachedOsmMapView extends OsmMapView
{
    public CachedOsmMapView(Context context)
    {
        super(context);
    }

    @Override
    protected void configureTileSource(MapView mapView)
    {
        // getContext() must be an Activity here, since MapManager is given it for both the tile
        // source and the overlay.
        org.osmdroid.tileprovider.tilesource.ITileSource tileSource = MapManager.getInstance().createOsmMapView((Activity) getContext());
        // The provider is built on the application context rather than the view's context.
        MapTileProviderBasic tileProvider = new MapTileProviderBasic(TaxophoneApplication.getAppContext());
        tileProvider.setTileSource(tileSource);
        // Passing the map's completion handler lets the map redraw as each requested tile arrives.
        tileProvider.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
        mapView.setTileProvider(tileProvider);
        TilesOverlay mapOverlay = MapManager.getInstance().createOverlay(tileProvider, (Activity) getContext());
        // The overlay from MapManager becomes the map's tiles overlay.
        mapView.getOverlayManager().setTilesOverlay(mapOverlay);
    }
}

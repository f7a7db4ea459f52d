package ru.zenrenix.taxophone.view.view.map;

import android.app.Activity;
import android.content.Context;

import org.osmdroid.c.j;
import org.osmdroid.views.MapView;
import org.osmdroid.views.a.h;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.map.MapManager;

/**
 * OSM map that takes its tile source and tile provider from MapManager instead of the default
 * source.
 */
public class CachedOsmMapView extends OsmMapView
{
    public CachedOsmMapView(Context context)
    {
        super(context);
    }

    @Override
    protected void configureTileSource(MapView mapView)
    {
        // The context must be an Activity, or the cast throws.
        org.osmdroid.c.c.g tileSource = MapManager.getInstance().createOsmMapView((Activity) getContext());
        j tileProvider = new j(TaxophoneApplication.getAppContext());
        tileProvider.a(tileSource);
        // The map's handler is attached so finished tile loads redraw the view.
        tileProvider.a(mapView.getTileRequestCompleteHandler());
        mapView.setTileProvider(tileProvider);
        h mapOverlay = MapManager.getInstance().createOverlay(tileProvider, (Activity) getContext());
        // The overlay from MapManager is added on top of the existing overlays, including ones
        // from initViews.
        mapView.getOverlayManager().a(mapOverlay);
    }
}

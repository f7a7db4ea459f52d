/*
 * osmdroid map view variant that replaces the tile source with the one
 * MapManager.createDefaultMapView builds for the hosting activity.
 */
package ru.zenrenix.taxophone.view.view.map;

import android.app.Activity;
import android.content.Context;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

import ru.zenrenix.taxophone.provider.map.MapManager;

public class CustomTileMapView extends OsmMapView {

	public CustomTileMapView(Context context) {
		super(context);
	}

	@Override
	protected void configureTileSource(MapView map) {
		// The context is cast to Activity, so this view must be created with an activity context
		// or the cast fails.
		org.osmdroid.tileprovider.tilesource.ITileSource tileSource = MapManager.getInstance().createDefaultMapView((Activity) getContext());
		MapTileProviderBasic tileProvider = new MapTileProviderBasic(getContext(), tileSource);
		// The same provider feeds both the map and this overlay.
		TilesOverlay tilesOverlay = new TilesOverlay(tileProvider, getContext());
		map.setTileProvider(tileProvider);
		// The tile overlay is set as the map's tiles overlay, over the provider set on the map.
		map.getOverlayManager().setTilesOverlay(tilesOverlay);
	}

}

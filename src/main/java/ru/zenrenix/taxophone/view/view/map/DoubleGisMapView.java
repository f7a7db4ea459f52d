/*
 * osmdroid map view variant that takes its tiles from MapManager.createAlternateMapView instead of
 * the default source.
 */
package ru.zenrenix.taxophone.view.view.map;

import android.app.Activity;
import android.content.Context;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

import ru.zenrenix.taxophone.provider.map.MapManager;

public class DoubleGisMapView extends OsmMapView {

	public DoubleGisMapView(Context context) {
		super(context);
	}

	@Override
	protected void configureTileSource(MapView map) {
		// Needs an activity context for the cast to succeed.
		org.osmdroid.tileprovider.tilesource.ITileSource tileSource = MapManager.getInstance()
				.createAlternateMapView((Activity) getContext());
		MapTileProviderBasic tileProvider = new MapTileProviderBasic(getContext(), tileSource);
		TilesOverlay tilesOverlay = new TilesOverlay(tileProvider, getContext());
		// One provider feeds both the map and the tiles overlay that replaces the overlay
		// manager's tiles layer.
		map.setTileProvider(tileProvider);
		map.getOverlayManager().setTilesOverlay(tilesOverlay);
	}

}

package ru.zenrenix.taxophone.view.view.map;

import android.app.Activity;
import android.content.Context;

import org.osmdroid.c.j;
import org.osmdroid.views.MapView;
import org.osmdroid.views.a.h;

import ru.zenrenix.taxophone.provider.map.MapManager;

public class CustomTileMapView extends OsmMapView {

	public CustomTileMapView(Context context) {
		super(context);
	}

	@Override
	protected void configureTileSource(MapView map) {
		// The cast requires the context to be an Activity.
		org.osmdroid.c.c.g tileSource = MapManager.getInstance().createDefaultMapView((Activity) getContext());
		j tileProvider = new j(getContext(), tileSource);
		h tilesOverlay = new h(tileProvider, getContext());
		map.setTileProvider(tileProvider);
		// The tile overlay is added on top of the provider set on the map.
		map.getOverlayManager().a(tilesOverlay);
	}

}

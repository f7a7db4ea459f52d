package ru.zenrenix.taxophone.view.view.map;

import android.app.Activity;
import android.content.Context;

import org.osmdroid.c.j;
import org.osmdroid.views.MapView;
import org.osmdroid.views.a.h;

import ru.zenrenix.taxophone.provider.map.MapManager;

public class DoubleGisMapView extends OsmMapView {

	public DoubleGisMapView(Context context) {
		super(context);
	}

	@Override
	protected void configureTileSource(MapView map) {
		// Same as the custom tile view but with the alternate tile source; the context must be an
		// Activity.
		org.osmdroid.c.c.g tileSource = MapManager.getInstance()
				.createAlternateMapView((Activity) getContext());
		j tileProvider = new j(getContext(), tileSource);
		h tilesOverlay = new h(tileProvider, getContext());
		map.setTileProvider(tileProvider);
		map.getOverlayManager().a(tilesOverlay);
	}

}

/*
 * Base for map setups. attachMapView builds the map view matching MapManager's provider type, lets
 * the subclass apply its settings through configureMap, then calls initView on the view and
 * returns it. The mapView field is shared with subclasses in the package, which must handle it
 * being null.
 */
package ru.zenrenix.taxophone.view.view.mapconfig;

import android.content.Context;

import ru.zenrenix.taxophone.provider.map.MapManager;
import ru.zenrenix.taxophone.view.view.map.AddressMapView;
import ru.zenrenix.taxophone.view.view.map.CachedOsmMapView;
import ru.zenrenix.taxophone.view.view.map.CustomTileMapView;
import ru.zenrenix.taxophone.view.view.map.DoubleGisMapView;
import ru.zenrenix.taxophone.view.view.map.GoogleMapView;
import ru.zenrenix.taxophone.view.view.map.OsmMapView;

public abstract class MapConfigurator {

	AddressMapView mapView;

	private void releaseMapView() {
		if (mapView != null) {
			// Runs only after configureMap, so the view is initialised with the subclass's
			// settings already applied.
			mapView.initView();
		}
	}

	private void createMapView(Context context) {
		MapManager.MapProviderType mapViewType = MapManager.getInstance().getMapProviderType();
		switch (mapViewType) {
			case YANDEX: {
				mapView = new CachedOsmMapView(context);
				break;
			}
			case OSM: {
				mapView = new OsmMapView(context);
				break;
			}
			case CUSTOM: {
				mapView = new CustomTileMapView(context);
				break;
			}
			case DOUBLE_GIS: {
				mapView = new DoubleGisMapView(context);
				break;
			}
			// This type and NONE leave no map view, so attachMapView returns null for them.
			case YANDEX_PUBLIC: {
				mapView = null;
				break;
			}
			case GOOGLE: {
				mapView = new GoogleMapView(context);
				break;
			}
			case NONE: {
				mapView = null;
			}
		}
	}

	protected abstract void configureMap(AddressMapView.MapListener mapListener);

	public AddressMapView attachMapView(Context context, AddressMapView.MapListener mapListener) {
		createMapView(context);
		configureMap(mapListener);
		releaseMapView();
		return mapView;
	}

}

/*
 * Chooses map tile sources and restores the saved map view. Building tile sources is passed to the
 * Yandex, 2GIS and custom source classes. Position, zoom and provider type are read from
 * MapSettings, with fallbacks for unset values.
 */
package ru.zenrenix.taxophone.provider.map;

import android.app.Activity;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.overlay.TilesOverlay;

import ru.zenrenix.taxophone.provider.map.source.MapSettings;
import ru.zenrenix.taxophone.provider.map.source.custom.CustomMapSources;
import ru.zenrenix.taxophone.provider.map.source.twogis.TwoGisMapSources;
import ru.zenrenix.taxophone.provider.map.source.yandex.YandexMapSources;
import ru.zenrenix.taxophone.view.view.model.GeoPoint;

public class MapManager {
	private static MapManager instance;

	/**
	 * The stored map type is used as an index into these values, so the order matters.
	 */
	public enum MapProviderType {
		NONE,
		YANDEX,
		YANDEX_PUBLIC,
		OSM,
		CUSTOM,
		DOUBLE_GIS,
		GOOGLE
	}

	public static MapManager getInstance(){
		if (instance == null)
			instance = new MapManager();
		return instance;
	}

	public OnlineTileSourceBase createOsmMapView(Activity activity) {
		return YandexMapSources.createYandexSource(activity);
	}

	public TilesOverlay createOverlay(MapTileProviderBase renderer, Activity activity){
		return YandexMapSources.createOverlay(renderer, activity);
	}

	public OnlineTileSourceBase createAlternateMapView(Activity activity){
		return TwoGisMapSources.create(activity);
	}

	public MapProviderType getMapProviderType(){
		int selectedProvider = MapSettings.getMapType();
		// A stored 0, which would map to NONE, is treated as YANDEX; any other value is used as
		// the ordinal, so 3 gives OSM and 5 gives DOUBLE_GIS.
		if (selectedProvider == 0)
			selectedProvider = 1;
		return MapProviderType.values()[selectedProvider];
	}

	public double getSavedLongitude(){
		// The coordinate is stored as text and parsed with Double.valueOf; an unset value gives 0.
		return MapSettings.getMapLongitude() != null ? Double.valueOf(MapSettings.getMapLongitude()) : 0;
	}

	public OnlineTileSourceBase createDefaultMapView(Activity activity){
		return CustomMapSources.create(activity);
	}

	public double getSavedLatitude(){
		return MapSettings.getMapLatitude() != null ? Double.valueOf(MapSettings.getMapLatitude()) : 0;
	}

	/**
	 * Builds a point from the saved longitude and latitude, so unset values give the point 0,0.
	 */
	public GeoPoint createSavedPosition(){
		GeoPoint savedPosition = new GeoPoint();
		savedPosition.setLongitude(getSavedLongitude());
		savedPosition.setLatitude(getSavedLatitude());
		return savedPosition;
	}

	public int getSavedZoom(){
		final int zoom = MapSettings.getMapZoom();
		// An unset zoom of 0 falls back to level 16.
		return zoom != 0 ? zoom : 16;
	}
}

/*
 * Static accessors that read the map configuration from the shared InfoRepository by fixed keys.
 * The coordinates and the custom tile URL template come back as strings, and the map type and zoom
 * as ints.
 */
package ru.zenrenix.taxophone.provider.map.source;

import ru.zenrenix.taxophone.provider.info.InfoRepository;

public class MapSettings {
    public static String getMapLongitude()
    {
        return InfoRepository.getInstance().getString("map_longitude");
    }

    public static String getMapLatitude()
    {
        return InfoRepository.getInstance().getString("map_latitude");
    }

    /**
     * CustomMapSources passes this value in as its URL template, so it must hold three %s slots.
     */
    public static String getCustomMapSource()
    {
        return InfoRepository.getInstance().getString("custom_map_source");
    }

    public static int getMapType()
    {
        return InfoRepository.getInstance().getInt("map_type");
    }

    public static int getMapZoom()
    {
        return InfoRepository.getInstance().getInt("map_zoom");
    }
}

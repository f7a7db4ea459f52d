/*
 * Static accessors for search and geocoding options. Each reads one key from the InfoRepository
 * singleton on every call, so nothing is cached here and the next call sees a changed setting.
 */
package ru.zenrenix.taxophone.provider.address.filter;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.info.InfoRepository;

/**
 * Настройки поиска
 */
public class SearchSettings {
    /**
     * Joins longitude before latitude with a comma, e.g. map_longitude "39.87" and map_latitude
     * "57.62" give "39.87,57.62".
     */
    public static String getMapCoordinates()
    {
        return InfoRepository.getInstance().getString("map_longitude")+","+
                InfoRepository.getInstance().getString("map_latitude");
    }

    /**
     * Uses the same longitude-first "lon,lat" order as getMapCoordinates.
     */
    public static String getYandexSearchOffset()
    {
        return InfoRepository.getInstance().getString("yandex_search_lon_offset")+","+
                InfoRepository.getInstance().getString("yandex_search_lat_offset");
    }

    public static String getTwoGisApiKey()
    {
        return InfoRepository.getInstance().getString("twogis_search_api_key");
    }

    public static boolean isTwoGisShowRegion()
    {
        return InfoRepository.getInstance().getBoolean("twogis_show_region");
    }

    public static int getTwoGisRegionId()
    {
        return InfoRepository.getInstance().getInt("twogis_region_id");
    }

    public static String getTwoGisRegionName()
    {
        return InfoRepository.getInstance().getString("twogis_region_name");
    }

    public static int getGeocodingSource()
    {
        return InfoRepository.getInstance().getInt("geocoding_source");
    }

    public static boolean isFilterByCity()
    {
        return InfoRepository.getInstance().getBoolean("filter_addresses_by_selected_city");
    }

    /**
     * findCityName checks these names only after the available cities.
     */
    public static ArrayList<String> getPriorityCityList()
    {
        return InfoRepository.getInstance().getStringList("priority_city_list");
    }

    public static int getMaxSearchedItemsCount()
    {
        return InfoRepository.getInstance().getInt("max_searched_items_count");
    }

    public static int getMinCharsForSearch()
    {
        return InfoRepository.getInstance().getInt("min_chars_for_search");
    }

    /**
     * Used together with the provider type in SearchProvider.isZenreNixAvailable.
     */
    public static boolean isGeocodingDirectToTm()
    {
        return InfoRepository.getInstance().getBoolean("geocoding_direct_to_tm");
    }

    /**
     * SearchProvider treats an empty value here as no direct geocoding.
     */
    public static String getZenreNixAddress()
    {
        return InfoRepository.getInstance().getString("tm_address");
    }

    public static double getMinSearchingMeters()
    {
        return InfoRepository.getInstance().getDouble("min_searching_meters");
    }
}

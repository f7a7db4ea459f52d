/*
 * Routes forward and reverse address lookups to one of several providers, chosen by a numeric
 * geocoding-source setting, and shapes the results with AddressFilter. A lazily created singleton
 * reads that setting once in its constructor into a ProviderType. search and reverse then switch
 * on that type to a private per-provider method. Combined modes either fall back to Yandex when
 * the first source yields an empty list, or append Yandex results to the first source's list.
 * Forward results are then ordered by city and filtered by route-point mode, and reverse results
 * are mostly ordered by distance from the point.
 */
package ru.zenrenix.taxophone.provider.address.filter;

import java.util.ArrayList;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.doublegis.DoubleGisSearch;
import ru.zenrenix.taxophone.provider.doublegis.DoubleGisTextSearch;
import ru.zenrenix.taxophone.provider.address.local.LocalAddressSearch;
import ru.zenrenix.taxophone.provider.address.remote.ZenreNixGeocoder;
import ru.zenrenix.taxophone.provider.address.remote.ZenreNixSearch;
import ru.zenrenix.taxophone.provider.yandex.geocoder.YandexReverseGeocoder;
import ru.zenrenix.taxophone.provider.yandex.geocoder.YandexSearchGeocoder;
import ru.zenrenix.taxophone.provider.info.model.Address;
import ru.zenrenix.taxophone.provider.info.model.AddressText;
import ru.zenrenix.taxophone.provider.info.model.GeoPoint;
import ru.zenrenix.taxophone.provider.info.model.Place;
import ru.zenrenix.taxophone.provider.location.LocationManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.view.view.model.RoutePointStage;

public class Geocoder {

    /**
     * Each constant carries the integer stored in settings, and fromCode maps such an integer back
     * to a constant.
     */
    public enum ProviderType {
        UNKNOWN(-1),
        YANDEX(0),
        LOCAL(1),
        TAXI_MASTER(2),
        LOCAL_THEN_YANDEX(3),
        TAXI_MASTER_THEN_YANDEX(4),
        LOCAL_AND_YANDEX(5),
        TAXI_MASTER_AND_YANDEX(6),
        DOUBLE_GIS(7),
        GOOGLE(8);

        /**
         * Linear scan over values(). A code with no constant, for example 9, yields UNKNOWN, and
         * search and reverse answer UNKNOWN with an empty list through their default branch.
         */
        public static ProviderType fromCode(int code) {
            for (ProviderType type : values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        private final int code;
        public int getCode() {
            return code;
        }
        ProviderType(int code) {
            this.code = code;
        }

    }

    /**
     * Set only in the constructor. Because the instance is cached, a later change to the
     * geocoding-source setting does not reach this object.
     */
    private ProviderType type;

    private static Geocoder instance;

    private Geocoder() {
        // An unrecognised stored code becomes UNKNOWN rather than failing, and the chosen type is
        // logged.
        type = ProviderType.fromCode(SearchSettings.getGeocodingSource());

        AppLogger.getInstance().logMessage(getClass(), "установлен тип геокодирования " + type);
    }

    /**
     * Yandex forward search: builds the query from the address record when given, otherwise from
     * the raw text, then optionally keeps only places in the current city.
     */
    private ArrayList<Place> searchYandex(String s, Address address) {
        String coords;
        // The GPS location string is preferred when present; otherwise map coordinates from
        // settings are passed to the geocoder along with the Yandex search offset.
        if (LocationManager.getInstance().getLocationString() != null) // берём координаты из GPS
            coords = LocationManager.getInstance().getLocationString();
        else  // берём координаты из настроек
            coords = SearchSettings.getMapCoordinates();

        ArrayList<Place> list;
        if (address != null) {
            // Province is appended after a single space only when present, so a null province adds
            // nothing rather than the text "null".
            String province = address.getProvince() != null ? " " + address.getProvince() : "";
            list = YandexSearchGeocoder.geocodeAddress(address.getName() + province, coords, SearchSettings.getYandexSearchOffset());

            if (address.getCity() != null) // результаты всё же фильтруем по населённому пункту, если он указан
                list = AddressFilter.filterByCity(list, address.getCity());
        } else
            list = YandexSearchGeocoder.geocodeAddress(s, coords, SearchSettings.getYandexSearchOffset());

        return SearchSettings.isFilterByCity() ? // фильтруем по текущему регионы, если нужно
                AddressFilter.filterByCurrentCity(list) : list;
    }

    /**
     * Reverse path for DOUBLE_GIS: queries DoubleGisSearch within radius, passing longitude first
     * and latitude second joined by a comma, then orders the hits by distance from the point.
     */
    private ArrayList<Place> reverseYandex(GeoPoint geoPoint, double radius) {
        ArrayList<Place> list = DoubleGisSearch.search(geoPoint.getLongitude() + "," + geoPoint.getLatitude(), radius,
                "items.address,items.adm_div,items.geometry.selection", "attraction,building,poi,street,gate,parking", "1",
                SearchSettings.getTwoGisApiKey());
        return AddressFilter.sortByDistance(geoPoint, list);
    }

    /**
     * Free-text search in the configured 2GIS region, asking for at most the configured maximum
     * item count, with the same optional current-city filter as the other search methods.
     */
    private ArrayList<Place> searchDoubleGis(String query, Address address) {
        ArrayList<Place> list = DoubleGisTextSearch.search(query, String.valueOf(SearchSettings.getTwoGisRegionId()),
                "items.address,items.adm_div,items.geometry.selection",
                String.valueOf(SearchSettings.getMaxSearchedItemsCount()),
                SearchSettings.getTwoGisApiKey());
        return SearchSettings.isFilterByCity() ? // фильтруем по текущему регионы, если нужно
                AddressFilter.filterByCurrentCity(list) : list;
    }

    /**
     * Reverse path for YANDEX; it takes no radius, so the radius computed in reverse is not
     * applied here.
     */
    private ArrayList<Place> reverseYandexByCoords(GeoPoint geoPoint) {
        return AddressFilter.sortByDistance(geoPoint, YandexReverseGeocoder.reverseGeocode(geoPoint));
    }

    /**
     * Reverse path for TAXI_MASTER and for both ZenreNix combined modes, which build on its
     * result.
     */
    private ArrayList<Place> reverseDoubleGis(GeoPoint geoPoint, double radius) {
        ArrayList<Place> list = ZenreNixGeocoder.searchNearby(geoPoint, radius, false, true);
        return AddressFilter.sortByDistance(geoPoint, list);
    }

    private ArrayList<Place> searchZenreNix(String s, Address address) {
        // Requests ten times the configured maximum, for example 5 gives 50, because the type and
        // city filters below discard entries before limitCount trims the list.
        int count = SearchSettings.getMaxSearchedItemsCount() * 10;

        ArrayList<Place> list;
        if (address != null) {
            list = ZenreNixSearch.searchAddresses(address.getName(),
                    address.getProvince() != null ? address.getProvince() : "",
                    address.getCity() != null ? address.getCity() : "",
                    String.valueOf(count),
                    false, true, true);

            // фильтруем только дома
            list = AddressFilter.filterByType(list, Place.PlaceType.HOUSE);
        } else {
            // города из разбитых частей адреса
            String limit = AddressParser.extractParenthesized(s);

            // корректируем запрос удалением в нём уже разобранных частей
            String query = AddressParser.stripWord(s, limit);

            // разбираем адрес на составные части
            AddressText addressText = AddressParser.parseAddress(s);

            // ищем в ZenreNix
            list = ZenreNixSearch.searchAddresses(query, "", limit, String.valueOf(count),
                    false, true, false);

            // если не указан город, то оставляем только POINT и STREET
            if (addressText.getLocality() == null)
                list = AddressFilter.filterByType(list, Place.PlaceType.POINT, Place.PlaceType.STREET);
        }

        // Order matters: filtering by current city, then sorting by the city named in the raw
        // text, then limiting count keeps the best surviving entries rather than an arbitrary
        // prefix.
        list = SearchSettings.isFilterByCity() ? // фильтруем по текущему регионы, если нужно
                AddressFilter.filterByCurrentCity(list) : list;

        list = AddressFilter.sortByCity(list, s);

        list = AddressFilter.limitCount(list);

        return list;
    }

    /**
     * Creates the instance on first call, which is when the geocoding source is read.
     */
    public static Geocoder getInstance() {
        if (instance == null)
            instance = new Geocoder();

        return instance;
    }

    /**
     * Выполняет поиск по произвольному запросу
     *
     * @param s     Стойка для запроса
     * @param address Исходные данные для поиска
     * @return   Список найденных адресов
     */
    public ArrayList<Place> search(String s, Address address, RoutePointStage mode) {
        // Every provider's list, including ones already sorted or limited internally, passes
        // through the same city sort and mode filter below.
        ArrayList<Place> list;

        switch (type) {
            case DOUBLE_GIS: list = searchDoubleGis(s, address); break;
            case TAXI_MASTER: list = searchZenreNix(s, address); break;
            case YANDEX: list = searchYandex(s, address); break;
            case TAXI_MASTER_THEN_YANDEX: list = searchZenreNixThenYandex(s, address); break;
            case TAXI_MASTER_AND_YANDEX: list = searchZenreNixAndYandex(s, address); break;
            case LOCAL_THEN_YANDEX: list = searchLocalThenYandex(s, address); break;
            case LOCAL_AND_YANDEX: list = searchLocalAndYandex(s, address); break;
            case LOCAL: list = searchLocal(s, address); break;
            case GOOGLE: list = searchGoogle(s, address); break;
            default: list = new ArrayList<>();
        }

        // ищем в том городе, в котором набираем адрес
        list = AddressFilter.sortByCity(list, s);

        // фильтруем адреса по режиму ввода параметров маршрута
        list = AddressFilter.filterByMode(list, mode);

        return list;
    }

    /**
     * Выполняет обратное геокодирование координаты
     *
     * @param geoPoint Исходные координаты
     * @return Список найденных адресов
     */
    public ArrayList<Place> reverse(GeoPoint geoPoint) {
        ArrayList<Place> list;

        // One radius from settings is shared by all reverse modes; the YANDEX branch does not use
        // it.
        double radius = SearchSettings.getMinSearchingMeters();
        switch (type) {
            case DOUBLE_GIS: list = reverseYandex(geoPoint, radius); break;
            case TAXI_MASTER: list = reverseDoubleGis(geoPoint, radius); break;
            case YANDEX: list = reverseYandexByCoords(geoPoint); break;
            case TAXI_MASTER_THEN_YANDEX: list = reverseZenreNixThenYandex(geoPoint, radius); break;
            case TAXI_MASTER_AND_YANDEX: list = reverseZenreNixAndYandex(geoPoint, radius); break;
            case LOCAL_THEN_YANDEX: list = reverseLocalThenYandex(geoPoint, radius); break;
            case LOCAL_AND_YANDEX: list = reverseLocalAndYandex(geoPoint, radius); break;
            case LOCAL: list = reverseLocal(geoPoint, radius); break;
            case GOOGLE: list = reverseGoogle(geoPoint, radius); break;
            default: list = new ArrayList<>();
        }

        return list;
    }

    // PRIVATE METHODS

    // GOOGLE

    private ArrayList<Place> reverseGoogle(GeoPoint geoPoint, double radius) {
        // Same ZenreNix nearby call as reverseDoubleGis but with the two boolean flags swapped,
        // followed by a distance sort.
        ArrayList<Place> list = ZenreNixGeocoder.searchNearby(geoPoint, radius, true, false);

        list = AddressFilter.sortByDistance(geoPoint, list);

        return list;
    }

    private ArrayList<Place> searchGoogle(String s, Address address) {
        // A null query returns null immediately, before parsing; the address argument is never
        // consulted here.
        if (s == null) return null;

        // разбираем адрес на составные части
        AddressText addressText = AddressParser.parseAddress(s);

        // ищем в ZenreNix
        ArrayList<Place> list = ZenreNixSearch.searchAddresses(
                addressText.getHouse(),
                addressText.getLocality(), addressText.getStreet(),
                String.valueOf(SearchSettings.getMaxSearchedItemsCount()),
                true, false, false);

        list = SearchSettings.isFilterByCity() ? // фильтруем по текущему регионы, если нужно
                AddressFilter.filterByCurrentCity(list) : list;

        return list;
    }

    // LOCAL

    private ArrayList<Place> reverseLocal(GeoPoint geoPoint, double radius) {
        // The local store needs the application context; results are then ordered nearest first.
        ArrayList<Place> list = LocalAddressSearch.searchNearby(geoPoint, radius, TaxophoneApplication.getAppContext());

        // сортируем список но близости
        list = AddressFilter.sortByDistance(geoPoint, list);

        return list;
    }

    private ArrayList<Place> searchLocal(String s, Address address) {
        ArrayList<Place> list;

        // With an address record, houses are looked up by its city, name and province instead of
        // by parsing s.
        if (address != null) // пришла запись адреса
            list = LocalAddressSearch.searchHouses(address.getCity(), address.getName(), address.getProvince(), TaxophoneApplication.getAppContext());
        else { // нет записи адреса - форматируем s
            AddressText addressText = AddressParser.parseAddress(s);

            // корректируем запрос удалением в нём улицы
            addressText.setHouse(AddressParser.stripWord(addressText.getHouse(), addressText.getStreet()));

            list = LocalAddressSearch.searchAll(addressText, TaxophoneApplication.getAppContext()); // ищем в базе local
        }

        list = SearchSettings.isFilterByCity() ? // фильтруем по текущему регионы, если нужно
                AddressFilter.filterByCurrentCity(list) : list;

        // ищем в том городе, в котором набираем адрес
        list = AddressFilter.sortByCity(list, s);

        // Trimmed after sorting by city, so entries from the typed city survive the limit first.
        list = AddressFilter.limitCount(list);

        return list;
    }

    // LOCAL THEN YANDEX

    private ArrayList<Place> reverseLocalThenYandex(GeoPoint geoPoint, double radius) {
        ArrayList<Place> list;

        list = reverseLocal(geoPoint, radius);

        // Yandex is consulted only when the local store found nothing; its results are appended to
        // the list returned by reverseLocal and then re-sorted.
        if (list.isEmpty())
            list.addAll(reverseYandexByCoords(geoPoint));

        return AddressFilter.sortByDistance(geoPoint, list);
    }

    private ArrayList<Place> searchLocalThenYandex(String s, Address address) {
        ArrayList<Place> list;

        list = searchLocal(s, address);

        list = SearchSettings.isFilterByCity() ? // фильтруем по текущему регионы, если нужно
                AddressFilter.filterByCurrentCity(list) : list;

        // The emptiness check runs after the city filter, so local hits that all lie outside the
        // current city also trigger the Yandex fallback.
        if (list.isEmpty()) {
            ArrayList<Place> list2 = searchYandex(s, address);
            // Yandex results get the same city filter before being appended, so the fallback obeys
            // the same region rule.
            list2 = SearchSettings.isFilterByCity() ? AddressFilter.filterByCurrentCity(list2) : list2;
            list.addAll(list2);
        }

        return list;
    }

    // TAXI_MASTER THEN YANDEX

    private ArrayList<Place> reverseZenreNixThenYandex(GeoPoint geoPoint, double radius) {
        ArrayList<Place> list;

        // Same ZenreNix nearby lookup as the TAXI_MASTER reverse mode.
        list = reverseDoubleGis(geoPoint, radius);

        if (list.isEmpty()) {
            list.addAll(reverseYandexByCoords(geoPoint));
        }

        // The results are re-sorted because the Yandex fallback may have added points after the
        // ZenreNix ones.
        return AddressFilter.sortByDistance(geoPoint, list);
    }

    private ArrayList<Place> searchZenreNixThenYandex(String s, Address address) {
        ArrayList<Place> list;

        list = searchZenreNix(s, address);

        list = SearchSettings.isFilterByCity() ? // фильтруем по текущему регионы, если нужно
                AddressFilter.filterByCurrentCity(list) : list;

        // A null result from ZenreNix skips the Yandex fallback and is returned as null. Yandex
        // is consulted only when ZenreNix returned an empty list.
        if (list != null && list.isEmpty()) {
            ArrayList<Place> list2 = searchYandex(s, address);
            list2 = SearchSettings.isFilterByCity() ? AddressFilter.filterByCurrentCity(list2) : list2;
            list.addAll(list2);
        }

        return list;
    }

    private ArrayList<Place> reverseLocalAndYandex(GeoPoint geoPoint, double radius) {
        ArrayList<Place> list = reverseLocal(geoPoint, radius);

        // Both sources are always queried; the lists are concatenated as-is and the merged list is
        // ordered by distance.
        ArrayList<Place> list2 = reverseYandexByCoords(geoPoint);
        list.addAll(list2);

        return AddressFilter.sortByDistance(geoPoint, list);
    }

    private ArrayList<Place> searchLocalAndYandex(String s, Address address) {
        ArrayList<Place> list;

        // Local results are combined with Yandex results regardless of how many local hits exist.
        list = searchLocal(s, address);

        ArrayList<Place> list2 = searchYandex(s, address);
        list.addAll(list2);

        // The city filter runs after merging, so it applies to Yandex entries as well.
        list = SearchSettings.isFilterByCity() ? // фильтруем по текущему регионы, если нужно
                AddressFilter.filterByCurrentCity(list) : list;

        return list;
    }

    private ArrayList<Place> reverseZenreNixAndYandex(GeoPoint geoPoint, double radius) {
        // ZenreNix and Yandex reverse results are concatenated and then ordered by distance as one
        // list.
        ArrayList<Place> list = reverseDoubleGis(geoPoint, radius);

        ArrayList<Place> list2 = reverseYandexByCoords(geoPoint);
        list.addAll(list2);

        return AddressFilter.sortByDistance(geoPoint, list);
    }

    private ArrayList<Place> searchZenreNixAndYandex(String s, Address address) {
        ArrayList<Place> list = searchZenreNix(s, address);

        // Yandex is queried before the null check, so its request is made even when the ZenreNix
        // result is null.
        ArrayList<Place> list2 = searchYandex(s, address);
        // If ZenreNix returned null, the Yandex results are dropped and null is returned, so
        // this mode yields either both sources or nothing.
        if (list != null) list.addAll(list2);

        list = (list != null) && SearchSettings.isFilterByCity() ? // фильтруем по текущему регионы, если нужно
                AddressFilter.filterByCurrentCity(list) : list;

        return list;
    }

    /**
     * Returns the type chosen at construction, which decides the branch taken by search and
     * reverse.
     */
    public ProviderType getType() {
        return type;
    }
}

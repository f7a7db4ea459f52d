/*
 * Filters, ranks and trims lists of Place search results for address suggestions. The filters keep
 * places by city (the active city from ServicesManager, or a given name), by PlaceType, or by mode
 * (first an empty-label check, then a recognition check), and each filter logs how many places
 * passed. The sorts reorder the passed list in place and return that same list: sortByDistance
 * orders by distance to a point, and sortByCity orders by city priority, label match, type and
 * label. Behaviour depends on flags read from OrderSettings and SearchSettings at call time.
 */
package ru.zenrenix.taxophone.provider.address.filter;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.zenrenix.taxophone.common.Locatable;
import ru.zenrenix.taxophone.common.Titled;
import ru.zenrenix.taxophone.provider.info.model.AddressText;
import ru.zenrenix.taxophone.provider.info.model.GeoPoint;
import ru.zenrenix.taxophone.provider.info.model.Place;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.settings.OrderSettings;
import ru.zenrenix.taxophone.provider.services.ServicesManager;
import ru.zenrenix.taxophone.provider.config.model.GeoObject;
import ru.zenrenix.taxophone.view.view.model.RoutePointStage;

public class AddressFilter {

    /**
     * Wraps both coordinate pairs in osmdroid GeoPoints and returns their distanceTo result.
     * Distances are only compared with each other here, in sortByDistance.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        return distance(new org.osmdroid.util.GeoPoint(lat1, lon1), new org.osmdroid.util.GeoPoint(lat2, lon2));
    }

    private static double distance(org.osmdroid.util.GeoPoint point1, org.osmdroid.util.GeoPoint point2) {
        return point1.distanceTo(point2);
    }

    /**
     * Comparator step: a negative result puts place1 first. Localities are uppercased before
     * lookup, so the list must hold uppercase names. Cities in the list come before cities not in
     * it, and a lower index comes first. With list [MOSCOW, TULA], "Tula" against "Moscow" gives
     * indices 1 and 0, so the result is 1 and Moscow goes first. Two cities outside the list
     * compare as 0.
     */
    private static int compareByCity(ArrayList<String> priorityCityList, Place place1, Place place2) {
        String city1 = place1.getLocality();
        String city2 = place2.getLocality();
        int result = 0;

        if (city1 != null && city2 != null) {
            if (priorityCityList != null && priorityCityList.size() > 0) {
                int priority1 = priorityCityList.indexOf(city1.toUpperCase());
                int priority2 = priorityCityList.indexOf(city2.toUpperCase());

                if (priority1 != -1 && priority2 == -1) {
                    result = -1;
                } else if (priority2 != -1 && priority1 == -1) {
                    result = 1;
                } else if (priority1 != -1 && priority1 > priority2) {
                    result = 1;
                } else if (priority2 != -1 && priority2 > priority1) {
                    result = -1;
                }
            }

            return result;
        } else if (city1 == null && city2 != null && !city2.equals("")) {
            return 1;
        } else if (city2 == null && city1 != null && !city1.equals("")) {
            return -1;
        }

        return result;
    }

    /**
     * The city name is parsed from each description and compared case-insensitively with the
     * active city. With no active city, nothing passes and the result is empty.
     */
    public static ArrayList<Place> filterByCurrentCity(ArrayList<Place> p_collection) {
        ArrayList<Place> result = new ArrayList<>();

        for (Place place : p_collection) {
            GeoObject activeCity = ServicesManager.getInstance().getActiveCity();
            if (activeCity != null && activeCity.getName().equalsIgnoreCase(AddressParser.findCityName(place.getDescription())))
                result.add(place);
        }

        AppLogger.getInstance().logMessage(AddressFilter.class, "Включена фильтрация по выбранному городу, всего адресов " + p_collection.size() + ", из них прошли фильтр " + result.size());

        return result;
    }

    /**
     * A null city matches nothing, so it yields an empty list rather than the unfiltered input.
     */
    public static ArrayList<Place> filterByCity(ArrayList<Place> collection, String city) {
        ArrayList<Place> result = new ArrayList<>();

        for (Place place : collection) {
            if (city != null && city.equalsIgnoreCase(AddressParser.findCityName(place.getDescription())))
                result.add(place);
        }

        AppLogger.getInstance().logMessage(AddressFilter.class, "Включена фильтрация по городу " + city + ", всего адресов " + collection.size() + ", из них прошли фильтр " + result.size());

        return result;
    }

    /**
     * The list counts as from-address unless the stage is ARRIVAL and a destination is optional.
     * The flag then drives both the empty-label filter and the recognition filter, applied in that
     * order. mode must not be null.
     */
    public static ArrayList<Place> filterByMode(ArrayList<Place> collection, RoutePointStage mode) {
        boolean fromAddressMode = true;
        if (mode.equals(RoutePointStage.ARRIVAL) && !OrderSettings.isDestinationRequired()) {
            fromAddressMode = false;
        }

        ArrayList<Place> addresses = filterByEmptyTitle(collection, fromAddressMode);
        addresses = filterByRecognition(addresses, fromAddressMode);

        return addresses;
    }

    /**
     * Outside from-address mode the input list itself is returned, not a copy, because every title
     * is allowed there anyway.
     */
    private static ArrayList<Place> filterByEmptyTitle(ArrayList<Place> collection, boolean fromAddressMode) {
        ArrayList<Place> result;
        if (fromAddressMode) {
            result = new ArrayList<>();
            for (Place place : collection) {
                if (isTitleAllowed(place, true))
                    result.add(place);
            }
        } else {
            result = collection;
        }

        AppLogger.getInstance().logMessage(AddressFilter.class, "Фильтрация по пустому тайтлу адреса, всего адресов " + collection.size() + ", из них прошли фильтр " + result.size());

        return result;
    }

    /**
     * Places with a null type always pass. An empty p_types therefore keeps only the untyped
     * places.
     */
    public static ArrayList<Place> filterByType(ArrayList<Place> p_collection, Place.PlaceType... p_types) {
        ArrayList<Place> result = new ArrayList<>();

        for (Place place : p_collection) {
            if (place.getType() == null || Arrays.asList(p_types).contains(place.getType()))
                result.add(place);
        }

        AppLogger.getInstance().logMessage(AddressFilter.class, "Фильтрация по типу адреса, всего адресов " + p_collection.size() + ", из них прошли фильтр " + result.size());

        return result;
    }

    /**
     * Gathers a deduplicated, uppercased set of candidate city names. Sources are the street part
     * of the parsed search text, the active city, the configured priority cities and each place's
     * locality. The set is then ordered for use as the priority list in compareByCity.
     */
    private static ArrayList<String> collectCityNames(List<Place> collection, AddressText addressText) {
        Set<String> cityNames = new HashSet<>();

        if (addressText != null && addressText.getStreet() != null && !addressText.getStreet().equals("")) {
            cityNames.add(addressText.getStreet().toUpperCase());
        }

        GeoObject cityByGeoPoint = ServicesManager.getInstance().getActiveCity();
        if (cityByGeoPoint != null && cityByGeoPoint.getName() != null)
            cityNames.add(cityByGeoPoint.getName().toUpperCase());

        ArrayList<String> priorityCityList = new ArrayList<>();
        if (SearchSettings.getPriorityCityList() != null && SearchSettings.getPriorityCityList().size() > 0) {
            for (String name : SearchSettings.getPriorityCityList())
                priorityCityList.add(name.toUpperCase());

            cityNames.addAll(priorityCityList);
        }

        for (Place place : collection) {
            String cityName = place.getLocality();
            if (cityName != null && !cityName.equals("")) {
                cityNames.add(cityName.toUpperCase());
            }
        }

        ArrayList<String> result = new ArrayList<>(cityNames);
        // Order rules: the parsed street name comes first, then the active city, then the priority
        // cities in configured order, and everything else alphabetically. Names are unique after
        // uppercasing, so at most one name matches each of the first two rules.
        Collections.sort(result, (cityName1, cityName2) -> {
            int res = 0;

            if (addressText != null && addressText.getStreet() != null && !addressText.getStreet().equals("")) {
                if (cityName1.equalsIgnoreCase(addressText.getStreet()))
                    res = -1;

                if (cityName2.equalsIgnoreCase(addressText.getStreet()))
                    res = 1;
            }

            if (res == 0 && cityByGeoPoint != null && cityByGeoPoint.getName() != null) {
                if (cityName1.equalsIgnoreCase(cityByGeoPoint.getName()))
                    res = -1;

                if (cityName2.equalsIgnoreCase(cityByGeoPoint.getName()))
                    res = 1;
            }


            if (res == 0 && priorityCityList != null && priorityCityList.size() > 0) {
                int priority1 = priorityCityList.indexOf(cityName1);
                int priority2 = priorityCityList.indexOf(cityName2);

                if (priority1 != -1 && priority2 == -1) {
                    res = -1;
                } else if (priority2 != -1 && priority1 == -1) {
                    res = 1;
                } else if (priority1 <= priority2) {
                    res = priority2 <= priority1 ? 0 : -1;
                } else {
                    res = 1;
                }
            }

            if (res == 0)
                res = cityName1.compareToIgnoreCase(cityName2);

            return res;
        });

        return result;
    }

    /**
     * Sorts the given list in place, nearest first. Both distances are recomputed on every
     * comparison.
     */
    public static ArrayList<Place> sortByDistance(GeoPoint geoPoint, ArrayList<Place> collection) {
        Collections.sort(collection, (place1, place2) -> {
            int res = 0;
            double dist1 = AddressFilter.distance(place1.getLatitude(), place1.getLongitude(), geoPoint.getLatitude(), geoPoint.getLongitude());
            double dist2 = AddressFilter.distance(place2.getLatitude(), place2.getLongitude(), geoPoint.getLatitude(), geoPoint.getLongitude());

            if (dist1 == dist2)
                res = 0;
            else if (dist1 > dist2)
                res = 1;
            else
                res = -1;

            return res;
        });

        return collection;
    }


    /**
     * A recognized locatable always passes, and so does one flagged as top priority. Otherwise the
     * result depends on the mode: from-address lists use the "unrecognized required" setting,
     * other lists use the "unrecognized optional" setting. A null locatable counts as
     * unrecognized.
     */
    public static boolean isAllowed(final Locatable locatable, boolean fromAddressMode, boolean topProiritet) {
        boolean showAllFromAddress = OrderSettings.isAllowUnrecognizedRequiredAddresses();
        boolean showAllToAddress = OrderSettings.isAllowUnrecognizedOptionalAddresses();

        // Если адрес распознан, то всегда показываем его
        boolean isRecognized = locatable != null && locatable.isRecognized();
        if (isRecognized)
            return true;

        // Приоритетный адрес показываем всегда
        if (topProiritet)
            return true;

        return fromAddressMode && showAllFromAddress ||
                !fromAddressMode && showAllToAddress;
    }


    /**
     * A non-empty label always passes, and outside from-address mode every title passes. Only
     * empty or null titles in from-address mode depend on the empty-required-addresses setting.
     */
    public static boolean isTitleAllowed(Titled title, boolean fromAddressMode) {
        boolean showAllFromAddress = OrderSettings.isAllowEmptyRequiredAddresses();

        boolean isNotEmpty = title != null && !TextUtils.isEmpty(title.getLabel());

        if (isNotEmpty)
            return true;

        return fromAddressMode && showAllFromAddress ||
                !fromAddressMode;
    }

    /**
     * Copies at most getMaxSearchedItemsCount leading items; the input list is not changed. With a
     * maximum of 10 and 3 places, all 3 are copied. A maximum of zero or less gives an empty list,
     * and a null input returns null.
     */
    public static ArrayList<Place> limitCount(ArrayList<Place> collection) {
        ArrayList<Place> result = null;
        if (collection != null) {
            result = new ArrayList<>();
            for (int i = 0; i < SearchSettings.getMaxSearchedItemsCount(); i++)
                if (i < collection.size())
                    result.add(collection.get(i));
        }
        return result;
    }

    public static ArrayList<Place> sortByCity(ArrayList<Place> p_collection, String townName) {
        // townName is parsed into an AddressText, and its street part may become the top-priority
        // city in the generated list.
        ArrayList<String> priorityCityList = collectCityNames(p_collection, AddressParser.parseAddress(townName));
        Collections.sort(p_collection, (location1, location2) -> {
            int result = 0;

            result = compareByCity(priorityCityList, location1, location2);

            //Сортируем по вхождению строки поиска в начало слов названия
            if (result == 0)
                if (location1.getLabel() == null && location2.getLabel() != null)
                    result = 1;
                else if (location1.getLabel() != null && location2.getLabel() == null)
                    result = -1;
                else if (location1.getLabel() != null && location2.getLabel() != null && townName != null) {
                    // A label matches when any of its space-separated words starts with the search
                    // text, ignoring case. For example, "len" matches "Lenina street" because
                    // "LENINA" starts with "LEN". Matching labels go first, and null labels go
                    // after non-null ones.
                    boolean isContains1 = false;
                    for (String word : location1.getLabel().split(" "))
                        if (word.toUpperCase().startsWith(townName.toUpperCase())) {
                            isContains1 = true;
                            break;
                        }

                    boolean isContains2 = false;
                    for (String word : location2.getLabel().split(" "))
                        if (word.toUpperCase().startsWith(townName.toUpperCase())) {
                            isContains2 = true;
                            break;
                        }

                    if (isContains1 && !isContains2)
                        result = -1;
                    else if (!isContains1 && isContains2)
                        result = 1;
                }

            //Сортируем по типу адреса
            if (result == 0)
                if (location1.getType() == null && location2.getType() != null)
                    result = 1;
                else if (location1.getType() != null && location2.getType() == null)
                    result = -1;
                else if (location1.getType() != null && location2.getType() != null) {
                    // Types compare by enum ordinal, with lower ordinals first and null types
                    // last.
                    if (location1.getType().ordinal() < location2.getType().ordinal())
                        result = -1;
                    else if (location1.getType().ordinal() > location2.getType().ordinal())
                        result = 1;
                }

            if (result == 0) {
                String label1 = location1.getLabel();
                String label2 = location2.getLabel();
                // If either label is null, the places compare as equal at this last step.
                if (label1 == null || label2 == null)
                    result = 0;
                else if (label1.compareToIgnoreCase(label2) > 0)
                    result = 1;
                else if (label1.compareToIgnoreCase(label2) < 0)
                    result = -1;
                else
                    result = 0;
            }

            return result;
        });

        return p_collection;
    }

    /**
     * Streets are passed as top priority to isAllowed, so a street place is kept even when it is
     * unrecognized.
     */
    private static ArrayList<Place> filterByRecognition(ArrayList<Place> collection, boolean fromAddressMode) {
        ArrayList<Place> result = new ArrayList<>();

        for (Place place : collection) {
            if (isAllowed(place, fromAddressMode, place.isStreet()))
                result.add(place);
        }

        AppLogger.getInstance().logMessage(AddressFilter.class, "Фильтрация по распознанности адреса, всего адресов " + collection.size() + ", из них прошли фильтр " + result.size());

        return result;
    }
}

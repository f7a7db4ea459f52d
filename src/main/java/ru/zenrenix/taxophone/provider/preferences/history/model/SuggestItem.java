/*
 * Parses a suggestion object nested in a history entry, recursing into parent_field, and turns it
 * into display text. suggest_item_type, geo_point with latitude and longitude, is_from_map and
 * geocoder_type are read without presence checks, so their absence throws; other fields stay null
 * when missing. Stored integers map to enum constants by declaration order. getDisplayName picks a
 * format from the geocoder and place types plus two InfoRepository flags read on each call.
 */
package ru.zenrenix.taxophone.provider.preferences.history.model;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import ru.zenrenix.taxophone.provider.info.InfoRepository;
import ru.zenrenix.taxophone.provider.info.model.GeoPoint;
import ru.zenrenix.taxophone.provider.preferences.history.AddressHistoryParser;

class SuggestItem {

    private SuggestItemType itemType;
    private String street;
    private String house;
    private String city;
    private String poi;
    private String description;
    private GeoPoint geoPoint;
    private boolean fromMap;
    private String district;
    private GeocoderType geocoderType;
    private PlaceType placeType;
    private String nameField;
    private SourceType sourceType;
    private SuggestItem parent;

    SuggestItem(JsonObject item){
        itemType = SuggestItem.SuggestItemType.fromIndex(item.get("suggest_item_type").getAsInt());
        street = AddressHistoryParser.getStringField("street", item);
        house = AddressHistoryParser.getStringField("house", item);
        city = AddressHistoryParser.getStringField("city", item);
        poi = AddressHistoryParser.getStringField("poi", item);
        description = AddressHistoryParser.getStringField("description", item);
        JsonObject geoObj = item.getAsJsonObject("geo_point");
        double latitude = geoObj.get("latitude").getAsDouble();
        double longtitude = geoObj.get("longitude").getAsDouble();
        geoPoint = new GeoPoint(latitude, longtitude);
        fromMap = item.get("is_from_map").getAsBoolean();
        district = AddressHistoryParser.getStringField("district", item);
        geocoderType = GeocoderType.fromIndex(item.get("geocoder_type").getAsInt());
        // Each optional field stays null when its key is absent; placeType can also be null when
        // type_field is out of range.
        placeType = null;
        if (item.has("type_field"))
            placeType = PlaceType.fromIndex(item.get("type_field").getAsInt());
        nameField = null;
        if (item.has("name_field"))
            nameField = item.get("name_field").getAsString();
        sourceType = null;
        if (item.has("source_type_field"))
            sourceType = SourceType.fromCode(item.get("source_type_field").getAsString());
        parent = null;
        // The parent is parsed by this same constructor, so it must carry the same required
        // fields; nesting depth follows the JSON.
        JsonObject parentItem = item.getAsJsonObject("parent_field");
        if (parentItem != null){
            parent = new SuggestItem(parentItem);
        }
    }

    /**
     * With houseBeforeStreet set, the house is placed first, giving "house, street, city", or
     * "street, city" when no house exists. Example with the flag off: city "A", street "B", house "1"
     * gives "A, B, 1".
     */
    private String buildFullAddress(){
        String result = "";

        // The order flag is read from InfoRepository on every call, so a change there takes effect
        // at the next display.
        boolean houseBeforeStreet = InfoRepository.getInstance().getBoolean("house_before_street");

        if (!TextUtils.isEmpty(street) && !TextUtils.isEmpty(city))
        {
            if (TextUtils.isEmpty(house))
                result = houseBeforeStreet ? street + ", " + city : city + ", " + street;
            else
                result = houseBeforeStreet ? house + ", " + street + ", " + city : city + ", " + street + ", " + house;
        }else if (!TextUtils.isEmpty(street) && TextUtils.isEmpty(city)){
            result = street;
        }
        else if (!TextUtils.isEmpty(street))
        {
            result = street;
        }
        else
        {
            // Reached only when street is empty; city is returned as is and may be null.
            result = city;
        }
        return result;
    }

    private String getCityName() {
        return city;
    }

    String getDisplayName()
    {
        String result;
        // A null geocoderType throws a NullPointerException here.
        if (geocoderType.equals(GeocoderType.LocalDB) || geocoderType.equals(GeocoderType.TM))
        {
            // A null placeType (no type_field) takes the city-only branch.
            if (placeType == PlaceType.POI)
            {
                result = buildFullAddress();
            }
            else
            {
                result = getCityName();
            }
        }
        else
        {
            boolean isDGis = (geocoderType == GeocoderType.DGisGeoSearch ||
                    geocoderType == GeocoderType.DGisCompanySearch ||
                    geocoderType == GeocoderType.DGisTransportSearch);
            result = "";
            // Examples: city "A", poi "B" and no street give "A, B"; city "A" with poi "a" falls
            // to the else branch and gives just "A", as does a null poi.
            if (city != null && poi != null && !city.equalsIgnoreCase(poi))
            {
                if (TextUtils.isEmpty(street))
                {
                    result = city + ", " + poi;
                }
                else if (!TextUtils.isEmpty(house))
                {
                    result = city + ", " + street + ", " + house;
                }
                else
                {
                    result = city + ", " + street;
                }
            }
            else
            {
                result = city;
            }
            // For 2GIS geocoders with no city, the district stands in for the otherwise null
            // result.
            if (isDGis && district != null && city == null)
            {
                result = district;
            }
            boolean addRegionToAddress = InfoRepository.getInstance().getBoolean("twogis_show_region");

            // Example: result "A, B" with district "D" and the twogis_show_region flag on becomes
            // "A, B, D".
            if (isDGis && addRegionToAddress && !TextUtils.isEmpty(district)) {
                result = result + ", " + district;
            }
        }
        return result;
    }

    GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public boolean isFromMap() {
        return fromMap;
    }

    private enum SourceType{

        YANDEX_TYPE("yandex"),
        LOCAL_DB_TYPE ("local_db"),
        TM_TYPE ("tm"),
        UNRECOGNIZED_TYPE ("unrecognized"),
        TWOGIS_TYPE("2gis");

        private final String code;

        SourceType(String code) {
            this.code = code;
        }

        /**
         * Compares against toString(), which returns the code, so "2gis" matches TWOGIS_TYPE but
         * the name "TWOGIS_TYPE" does not; matching is case-sensitive.
         */
        public static SourceType fromCode(String code){
            SourceType[] values = values();

            for (SourceType value: values)
            {
                if (value.toString().equals(code))
                {
                    return value;
                }
            }
            return UNRECOGNIZED_TYPE;
        }

        @Override
        public String toString() {
            return code;
        }
    }

    private enum PlaceType{
        Street,
        POI,
        House;

        /**
         * Maps a stored index by declaration order: 0 is Street, 1 is POI, 2 is House, and 3 or
         * more gives null. A negative index throws ArrayIndexOutOfBoundsException, and reordering
         * the constants would change what stored data means.
         */
        public static PlaceType fromIndex(int index){
            PlaceType[] values = values();
            if (index < values.length){
                return values[index];
            }
            return null;
        }
    }

    private enum GeocoderType{
        Unknown,
        Yandex,
        LocalDB,
        TM,
        YandexSprav,
        DGisGeoSearch,
        DGisCompanySearch,
        DGisTransportSearch,
        Google;

        /**
         * Same index mapping: 5 gives DGisGeoSearch, and 9 or more gives null.
         */
        public static SuggestItem.GeocoderType fromIndex(int index){
            SuggestItem.GeocoderType[] values = values();
            if (index < values.length){
                return values[index];
            }
            return null;
        }
    }

    private enum SuggestItemType{
        GEO_INFO_TYPE,
        ADDRESS_ITEM_TYPE;

        /**
         * 0 gives GEO_INFO_TYPE, 1 gives ADDRESS_ITEM_TYPE, and 2 or more gives null.
         */
        public static SuggestItem.SuggestItemType fromIndex(int index){
            SuggestItem.SuggestItemType[] values = values();
            if (index < values.length){
                return values[index];
            }
            return null;
        }

    }
}

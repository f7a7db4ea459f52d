/*
 * Picks the label by PlaceType: the street for STREET, "street, house" or just the street for
 * HOUSE, the name for POINT, and an empty string for anything else. The description is always the
 * locality.
 */
package ru.zenrenix.taxophone.provider.info.model;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.address.filter.Geocoder.ProviderType;

public class NamedPlace extends Place {

    public NamedPlace(String street, String building, String area,
                      String name, GeoPoint point, PlaceType entityType, ProviderType source) {
        super(street, building, area, name, point, entityType, source);
    }

    @Override
    public String getLabel() {
        switch (type) {
            case STREET:
                return street;
            case HOUSE:
                if (!TextUtils.isEmpty(street) && !TextUtils.isEmpty(house)) {
                    return street + ", " + house;
                } else if (!TextUtils.isEmpty(street) && TextUtils.isEmpty(house)) {
                    return street;
                }
                // A HOUSE without a street gets an empty label even when it has a house number.
                return "";
            case POINT:
                return name;
            default:
                return "";
        }
    }

    @Override
    public String getDescription() {
        return locality;
    }
}

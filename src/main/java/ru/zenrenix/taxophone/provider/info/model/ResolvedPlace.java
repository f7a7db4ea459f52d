/*
 * Wraps a geocoder result that carries a ready-made display name and a full address string. The
 * display name is always the label. The full address describes types other than streets and
 * houses.
 */
package ru.zenrenix.taxophone.provider.info.model;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.address.filter.Geocoder.ProviderType;

public class ResolvedPlace extends Place {

    private String displayName;
    private String fullAddress;

    public ResolvedPlace(String street, String building, String area, String customName, String displayName,
                         String fullAddress, GeoPoint point, PlaceType entityType, ProviderType source) {
        super(street, building, area, customName, point, entityType, source);

        this.displayName = displayName;
        this.fullAddress = fullAddress;
    }

    @Override
    public String getLabel() {
        return displayName;
    }

    @Override
    public String getDescription() {
        // Streets, houses and places with no full address prefer the locality, then the full
        // address, then "". For example, a HOUSE in "Town" shows "Town", while a POINT with the
        // full address "Town, Region" shows that address.
        if (type == PlaceType.HOUSE || type == PlaceType.STREET || TextUtils.isEmpty(fullAddress)) {
            return !TextUtils.isEmpty(locality) ? locality : TextUtils.isEmpty(fullAddress) ? "" : fullAddress;
        }
        else {
            return fullAddress;
        }
    }
}

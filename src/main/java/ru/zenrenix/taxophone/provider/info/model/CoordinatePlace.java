/*
 * Builds place text that prefers the name as the label. When there is no name, the label falls
 * back to "street, house" or to the street alone. The description is the locality, with the street
 * address placed before it only when both a name and a street are present.
 */
package ru.zenrenix.taxophone.provider.info.model;

import ru.zenrenix.taxophone.provider.address.filter.Geocoder.ProviderType;

public class CoordinatePlace extends Place {

    public CoordinatePlace(String street, String building, String area, String name,
                           GeoPoint point, PlaceType entityType, ProviderType source) {
        super(street, building, area, name, point, entityType, source);
    }

    @Override
    public String getLabel() {
        // isEmpty is called directly on name, house and street, so all three must be non-null here
        // and in getDescription.
        if (!name.isEmpty()) {
            return name;
        } else if (!house.isEmpty()) {
            return street + ", " + house;
        }
        return street;
    }

    @Override
    public String getDescription() {
        // Example: name "Cafe", street "Main", house "2" and locality "Town" give the label "Cafe"
        // and the description "Main, 2, Town".
        if (!name.isEmpty() && !street.isEmpty()) {
            if (!house.isEmpty()) {
                return street + ", " + house + ", " + locality;
            }
            return street + ", " + locality;
        }
        return locality;
    }
}

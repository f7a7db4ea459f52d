/*
 * Address item for a bare map point: its title is a fixed localized placeholder, area is null and
 * coordinates come from the GeoPoint, while entrance and source stay unset.
 */
package ru.zenrenix.taxophone.provider.order.address;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.model.GeoPoint;

public class CoordinatesOnlyAddress extends AddressItem
{

    public CoordinatesOnlyAddress(GeoPoint location)
    {
        super();
        setAddress(TaxophoneApplication.getInstance().getString(R.string.address_view_only_coordinates));
        setArea(null);
        setLatitude(location.getLatitude());
        setLongitude(location.getLongitude());
    }

}

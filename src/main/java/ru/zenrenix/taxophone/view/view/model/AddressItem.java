/*
 * Display model for an address row, built from a history address, a place or an order address;
 * each constructor copies a name, an address line and details, and a null source leaves all fields
 * null and extended false.
 */
package ru.zenrenix.taxophone.view.view.model;

import ru.zenrenix.taxophone.provider.info.model.Place;
import ru.zenrenix.taxophone.common.Titled;

public class AddressItem implements Titled
{
    private String name;
    private String address;
    private String details;
    private AddressKind kind;
    private boolean extended;

    public AddressItem()
    {
    }

    public AddressItem(ru.zenrenix.taxophone.provider.addresses.model.HistoryAddress historyAddress)
    {
        if (historyAddress == null)
        {
            return;
        }
        name = historyAddress.getTitle();
        address = historyAddress.getSubtitle();
        details = historyAddress.getEntrance();
    }

    public AddressItem(Place place)
    {
        if (place == null)
        {
            return;
        }
        name = place.getLabel();
        address = place.getDescription();
        // A place has no details such as an entrance.
        details = null;
        if (place.getType() != null)
        {
            // Mapped by ordinal, so the place type enum must keep AddressKind's order and have at
            // most four constants; example: ordinal 2 gives STREET.
            kind = AddressKind.values()[place.getType().ordinal()];
        }
    }

    public AddressItem(ru.zenrenix.taxophone.provider.order.address.AddressItem addressItem)
    {
        if (addressItem == null)
        {
            return;
        }
        name = addressItem.getTitle();
        address = addressItem.getArea();
        details = addressItem.getEntrance();
        // Only coordinate-only order addresses are marked extended.
        extended = addressItem instanceof ru.zenrenix.taxophone.provider.order.address.CoordinatesOnlyAddress;
    }

    public String getDetails()
    {
        return details;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public String getAddress()
    {
        return address;
    }

    public boolean isExtended()
    {
        return extended;
    }

    public AddressKind getKind()
    {
        return kind;
    }

    public enum AddressKind
    {
        UNKNOWN, HOUSE, STREET, POINT
    }
}

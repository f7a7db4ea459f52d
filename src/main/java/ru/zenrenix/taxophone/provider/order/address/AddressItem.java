/*
 * Address picked while composing an order, built empty, from a HistoryAddress or from a Place, and
 * later flattened into an OrderAddress for sending. Only address, lat and lon carry Gson names.
 * Entrance, area and source are transient, so they live only in memory. Equality looks at title,
 * area and coordinates and ignores entrance and source.
 */
package ru.zenrenix.taxophone.provider.order.address;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.addresses.model.HistoryAddress;
import ru.zenrenix.taxophone.provider.info.model.Place;

public class AddressItem extends AddressBase
{

    @SerializedName("address")
    private String address;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;

    /**
     * Transient fields are skipped by Gson in both directions, so an item read from JSON has these
     * three set to null.
     */
    private transient String entrance;
    private transient String area;
    private transient String source;

    public AddressItem()
    {
    }

    public AddressItem(HistoryAddress address)
    {
        this.address = address.getTitle();
        this.area = address.getSubtitle();
        this.entrance = address.getEntrance();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        // Keeps the origin recorded with the history entry; the Place constructor stamps its own
        // origin instead.
        this.source = address.getObtainedFrom();
    }

    public AddressItem(Place place)
    {
        this.address = place.getLabel();
        this.area = place.getDescription();
        this.latitude = place.getLatitude();
        this.longitude = place.getLongitude();
        // Marks the item as found through search; entrance stays null for search results.
        this.source = "search";
    }

    public String getEntrance()
    {
        return entrance;
    }

    public void setLatitude(double latitude)
    {

        this.latitude = latitude;
    }

    public void setEntrance(String entrance)
    {

        this.entrance = entrance;
    }

    @Override
    public String getTitle()
    {

        return this.address;
    }

    public void setLongitude(double longitude)
    {

        this.longitude = longitude;
    }

    public void setAddress(String address)
    {

        this.address = address;
    }

    public String getFullAddress()
    {
        String fullAddress = this.address;
        // The entrance is formatted through a string resource and appended straight after the
        // address with no separator added here. A null or empty entrance leaves the address text
        // unchanged.
        if (!TextUtils.isEmpty(entrance)) fullAddress += TaxophoneApplication.getInstance().getString(R.string.entrance_abbreviation, entrance);
        return fullAddress;
    }

    public void setArea(String area)
    {

        this.area = area;
    }

    public String getArea()
    {

        return this.area;
    }

    @Override
    public double getLatitude()
    {

        return this.latitude;
    }

    @Override
    public double getLongitude()
    {

        return this.longitude;
    }

    public String getSource()
    {
        return this.source;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) { return true; }
        if (obj != null && obj instanceof AddressItem)
        {
            AddressItem other = (AddressItem) obj;

            // Title and area are compared null-safely, so two nulls match.
            boolean addressEquals =
                       (other.getTitle() == null && this.address == null)
                    || (other.getTitle() != null && other.getTitle().equals(this.address));

            boolean areaEquals =
                       (other.getArea() == null && this.area == null)
                    || (other.getArea() != null && other.getArea().equals(this.area));

            // Coordinates use exact double equality, so positions that differ only slightly are
            // not equal.
            boolean latitudeEquals = other.getLatitude() == this.latitude;
            boolean longitudeEquals = other.getLongitude() == this.longitude;

            return addressEquals && areaEquals && latitudeEquals && longitudeEquals;
        }
        return false;
    }

    @Override
    public boolean hasCoordinates()
    {
        // A point at exactly 0,0 counts as having no coordinates; a non-zero value on either axis
        // is enough.
        return this.latitude != 0 || this.longitude != 0;
    }
}

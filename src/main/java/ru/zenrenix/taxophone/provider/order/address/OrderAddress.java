/*
 * Address as exchanged with the order API through Gson, holding one text line plus coordinates.
 * Built from an AddressItem, it merges title, area and entrance into that single line, and
 * getDisplayAddress reverses the entrance encoding when the line is shown.
 */
package ru.zenrenix.taxophone.provider.order.address;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

@SuppressWarnings("WeakerAccess")
public class OrderAddress extends AddressBase
{

    @SerializedName("address")
    private String address;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("lat")
    private double latitude;

    public OrderAddress()
    {
    }

    public OrderAddress(AddressItem address)
    {

        // The area is joined with a leading comma and space. An empty area adds nothing, so the
        // line is then just title plus entrance.
        String area = !TextUtils.isEmpty(address.getArea()) ? ", " + address.getArea() : "";
        String entrance = address.getEntrance();
        if (!TextUtils.isEmpty(entrance))
        {
            entrance = TaxophoneApplication.getInstance().getString(R.string.entrance_abbreviation, entrance);
            // Every comma and space inside the formatted entrance becomes a space and asterisk,
            // e.g. ", a 3" becomes " *a 3", which decodeEntrance turns back later.
            entrance = encodeEntrance(entrance);
        }
        else
        {
            entrance = "";
        }
        this.address = address.getTitle() + area + entrance;
        this.longitude = address.getLongitude();
        this.latitude = address.getLatitude();
    }

    private String encodeEntrance(String entrance)
    {

        return entrance.replace(", ", " *");
    }

    private String decodeEntrance(String entrance)
    {

        // This runs over the whole stored line, so every " *" pair, wherever it came from, becomes
        // a comma and space again.
        return entrance.replace(" *", ", ");
    }

    public String getDisplayAddress()
    {

        return decodeEntrance(this.address);
    }

    public void setLatitude(double latitude)
    {

        this.latitude = latitude;
    }

    public void setAddress(String address)
    {

        this.address = address;
    }

    @Override
    public String getTitle()
    {

        return address;
    }

    public void setLongitude(double longitude)
    {

        this.longitude = longitude;
    }

    @Override
    public double getLatitude()
    {

        return latitude;
    }

    @Override
    public double getLongitude()
    {

        return longitude;
    }

    @Override
    public boolean hasCoordinates()
    {
        // Same rule as AddressItem: exactly 0,0 means no coordinates.
        return this.latitude != 0 || this.longitude != 0;
    }

}

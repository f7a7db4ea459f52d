/*
 * Builds street-address text from street, house, locality, name, a suffix and a country. getLabel
 * formats a short line with showCountry forced to false. getDescription formats a longer line that
 * also depends on this instance's showCountry flag and the global
 * SearchSettings.isTwoGisShowRegion switch.
 */
package ru.zenrenix.taxophone.provider.info.model;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.address.filter.Geocoder.ProviderType;
import ru.zenrenix.taxophone.provider.address.filter.SearchSettings;

public class StreetAddressPlace extends Place {

    private boolean showCountry;
    private String country;
    private String suffix;

    public StreetAddressPlace(String street, String house, String locality, String name,
                              String country, String suffix, boolean showCountry, GeoPoint point, PlaceType entityType, ProviderType source) {
        super(street, house, locality, name, point, entityType, source);
        this.country = country;
        this.suffix = suffix;
        this.showCountry = showCountry;
    }

    /**
     * Example: locality "Town", name "Park", street "Main", house "3" and showCountry false give
     * "Town, Main, 3". With the region switch on and country "Region" the result is "Town, Main,
     * 3, Region". If showCountry is true, either value is null, or the name equals the locality
     * ignoring case, only the locality is kept.
     */
    private String formatFullAddress(String street, String house, String name, String locality, String country, boolean showCountry) {
        String res;

        if (locality != null && name != null && !locality.equalsIgnoreCase(name) && !showCountry) {
            if (!TextUtils.isEmpty(street)) {
                if(!TextUtils.isEmpty(house)){
                    res = locality + ", " + street + ", " + house;
                } else {
                    res = locality + ", " + street;
                }
            } else {
                res = locality + ", " + name;
            }
        } else {
            res = locality;
        }

        // A null locality falls back to the country before the optional region suffix is appended.
        if (country != null && locality == null) {
            res = country;
        }

        if (SearchSettings.isTwoGisShowRegion() && !TextUtils.isEmpty(country)) {
            res += ", " + country;
        }

        return res;
    }

    /**
     * With a name: when street, house and suffix are all present the result is "Park, Main 3
     * (Sfx)"; when only a suffix is present it is "Park (Sfx)"; otherwise it is just the name.
     */
    private String formatShortAddress(String street, String house, String name, String suffix, boolean showCountry) {
        String res = "";

        if (!TextUtils.isEmpty(name)) {
            if (!TextUtils.isEmpty(street) && !TextUtils.isEmpty(house) && !TextUtils.isEmpty(suffix)) {
                res = String.format("%1$s, %2$s %3$s (%4$s)", name, street, house, suffix);
            } else if (!TextUtils.isEmpty(suffix)) {
                res = String.format("%1$s (%2$s)", name, suffix);
            } else {
                res = showCountry && !TextUtils.isEmpty(suffix) ?
                        String.format("%1$s, %2$s %3$s (%4$s)", name, street, house, suffix) : name;
            }
        } else {
            // Without a name: if there is no suffix and house is non-null, the result is "Main,
            // 3". If there is a suffix, it is shown only when showCountry is true, which getLabel
            // never passes, so the result is "Main, 3" or "Main".
            if (!TextUtils.isEmpty(suffix) || (house != null)) {
                if (TextUtils.isEmpty(suffix)) {
                    res = String.format("%1$s, %2$s", street, house);
                } else {
                    if (TextUtils.isEmpty(house)) {
                        res = showCountry && !TextUtils.isEmpty(suffix) ?
                                String.format("%1$s (%2$s)", street, suffix) : street;
                    } else {
                        res = showCountry && !TextUtils.isEmpty(suffix) ?
                                String.format("%1$s (%2$s), %3$s", street, suffix, house) :
                                String.format("%1$s, %2$s", street, house);
                    }
                }
            } else {
                // A null house with an empty suffix leaves only the street, which may itself be
                // null.
                res = street;
            }
        }
        return res;
    }

    @Override
    public String getLabel() {
        return formatShortAddress(street, house, name, suffix, false);
    }

    @Override
    public String getDescription() {
        return formatFullAddress(street, house, name, locality, country, showCountry);
    }
}

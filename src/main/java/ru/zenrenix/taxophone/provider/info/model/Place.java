/*
 * Base place model for geocoding results, implementing Locatable and Titled. It stores street,
 * house, locality, name, coordinates, a PlaceType and the ProviderType source. There are three
 * ways to build one: from a plain label, from address parts with an optional point, or from a
 * HistoryAddress whose title, subtitle and coordinates are copied. Subclasses override getLabel
 * and getDescription to build display text from the protected fields, and getShortAddress combines
 * those fields into one compact line.
 */
package ru.zenrenix.taxophone.provider.info.model;

import android.text.TextUtils;

import ru.zenrenix.taxophone.common.Locatable;
import ru.zenrenix.taxophone.common.Titled;
import ru.zenrenix.taxophone.provider.addresses.model.HistoryAddress;
import ru.zenrenix.taxophone.provider.address.filter.Geocoder.ProviderType;

public class Place implements Locatable, Titled {
    /**
     * Only the label and HistoryAddress constructors set this; the address-parts route leaves it
     * "" and relies on subclasses overriding getLabel.
     */
    private String label = "";
    protected String street = null;
    protected String house = null;
    protected String locality = null;
    protected String name = null;
    /**
     * Both coordinates stay 0.0 when no point is given, and hasCoordinates reads that as no
     * position.
     */
    private double longitude = 0.0;
    private double latitude = 0.0;
    protected PlaceType type = PlaceType.UNKNOWN;
    private ProviderType source = ProviderType.UNKNOWN;
    /**
     * The label and HistoryAddress constructors set this to true, while the address-parts
     * constructor leaves it false.
     */
    boolean resolved = false;
    /**
     * Only a HistoryAddress subtitle fills this; in every other case it is null unless a subclass
     * overrides getDescription.
     */
    private String description;

    public enum PlaceType {
        UNKNOWN,
        HOUSE,
        STREET,
        POINT;
    }

    public Place(String label) {
        this.label = label;
        this.resolved = true;
        this.type = PlaceType.UNKNOWN;
        this.source = ProviderType.UNKNOWN;
    }

    public Place(String street, String house, String locality, String name, GeoPoint point, PlaceType entityType, ProviderType source) {
        this.street = street;
        this.house = house;
        this.locality = locality;
        this.name = name;
        // A null point leaves the coordinates at 0.0, so hasCoordinates returns false.
        if (point != null) {
            this.latitude = point.getLatitude();
            this.longitude = point.getLongitude();
        }
        this.type = entityType;
        this.source = source;
    }

    public Place(HistoryAddress historyAddress) {
        // A null history entry leaves an empty place: label "", null address parts, UNKNOWN type
        // and source, and resolved false.
        if (historyAddress == null) return;

        label = historyAddress.getTitle();
        description = historyAddress.getSubtitle();
        longitude = historyAddress.getLongitude();
        latitude = historyAddress.getLatitude();

        resolved = true;
    }

    public boolean isStreet() {
        // The null check is needed because the address-parts constructor stores whatever
        // entityType it receives, including null.
        return getType() != null && getType().equals(PlaceType.STREET);
    }

    @Override
    public String getLabel() {
        return label;
    }

    public String getShortAddress() {

        // Without a locality the label is used, and getLabel dispatches to the subclass; for
        // example, a NamedPlace street label "Main" gives "Main, ".
        if (TextUtils.isEmpty(locality)) {
            return new StringBuilder().append(getLabel()).append(", ").toString();
        }

        if (!TextUtils.isEmpty(name)) {
            return new StringBuilder().append(name).append("(").append(locality).append(")").append(", ").toString();
        }

        // Example: street "Main", house "5" and locality "Town" give "Main(Town), 5"; without a
        // house the result is "Main(Town), ".
        if (!TextUtils.isEmpty(house)) {
            return new StringBuilder().append(street).append("(").append(locality).append(")").append(", ").append(house).toString();
        }

        return new StringBuilder().append(street).append("(").append(locality).append(")").append(", ").toString();
    }

    public String getDescription() {
        return description;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public PlaceType getType() {
        return type;
    }

    public String getLocality() {
        return locality;
    }

    @Override
    public boolean hasCoordinates() {
        // A point exactly at 0,0 counts as missing, because that is also the default when no point
        // was supplied.
        return latitude != 0.0 || longitude != 0.0;
    }

    public ProviderType getSource() {
        return source;
    }
}

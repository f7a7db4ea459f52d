/*
 * Lazily created holder for route-link data: partner id and code, departure and stop addresses,
 * and crew group. setProfileId, setDeparture and setArrival also mark the link active, while the
 * other setters only store values. clear() drops the whole instance, so the next getInstance
 * starts empty and inactive. The departure's coordinates are copied into a Location when the
 * departure is set.
 */
package ru.zenrenix.taxophone.provider.profile.link;

import android.location.Location;

import ru.zenrenix.taxophone.provider.order.address.AddressItem;

/**
 * A route deep link: partner data ("pid", "pic"), the departure and stop addresses and the crew
 * group ("gid") to fill the order with. Active from the time a route link is read until clear().
 */
public class Position {

    private static Position instance;

    /**
     * Becomes true only through setProfileId, setDeparture or setArrival; the plain setters leave
     * it as it is.
     */
    private boolean active;
    private String profileId;
    private String picture;
    private AddressItem sourceAddress;
    private AddressItem stopAddress;
    private int groupId;
    private Location location;

    public static Position getInstance() {
        if (instance == null) {
            instance = new Position();
        }
        return instance;
    }

    public static boolean isActive() {
        return instance != null && instance.active;
    }

    /**
     * Nulls the static reference rather than resetting fields, so code still holding the old
     * object keeps its values.
     */
    public static void clear() {
        instance = null;
    }

    public void setProfileId(String profileId) {
        this.active = true;
        this.profileId = profileId;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getPartnerId() {
        return profileId;
    }

    public String getPartnerInternalCode() {
        return picture;
    }

    /**
     * Also keeps the departure's coordinates as the route's location, which outlives the address
     * once it is moved into the order.
     */
    public void setDeparture(AddressItem departure) {
        this.active = true;
        this.sourceAddress = departure;
        if (departure != null && departure.hasCoordinates()) {
            // "referral" is only the provider name of the Location object. A departure without
            // coordinates leaves any earlier location in place.
            location = new Location("referral");
            location.setLatitude(departure.getLatitude());
            location.setLongitude(departure.getLongitude());
        }
    }

    public void setArrival(AddressItem arrival) {
        this.active = true;
        this.stopAddress = arrival;
    }

    public AddressItem getSourceAddress() {
        return sourceAddress;
    }

    /**
     * Replaces the departure without touching the active flag or the stored location.
     */
    public void setSourceAddress(AddressItem sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public AddressItem getStopAddress() {
        return stopAddress;
    }

    public void setStopAddress(AddressItem stopAddress) {
        this.stopAddress = stopAddress;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getCrewGroup() {
        return groupId;
    }

    /**
     * The departure's location, or null when the link had no departure coordinates.
     */
    public Location getLocation() {
        return location;
    }
}

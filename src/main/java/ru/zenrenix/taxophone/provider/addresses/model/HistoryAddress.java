/*
 * Holds one history address row: text fields, coordinates, source, trip count, last trip date, and
 * a SHA-1 hash of title plus subtitle that identifies the address. Two constructors fill it from
 * an order address or a migrated history item, computing the hash each time. The no-arg
 * constructor and setters let the DAO build it from cursor rows. Ordering uses a weight that grows
 * with the trip count and falls as the last trip ages, with heavier entries first.
 */
package ru.zenrenix.taxophone.provider.addresses.model;

import java.security.MessageDigest;
import java.util.Date;

import ru.zenrenix.taxophone.common.Locatable;
import ru.zenrenix.taxophone.common.Titled;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.preferences.history.model.AddressHistoryItem;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;

/**
 * Comparable is raw, so compareTo takes Object and casts it; comparing with anything other than a
 * HistoryAddress throws ClassCastException.
 */
public class HistoryAddress implements Comparable, Locatable, Titled {
    private Integer id;
    private String title;
    private String subtitle;
    private String entrance;
    private double lat;
    private double lon;
    private String obtainedFrom;
    private int count;
    private Date lastTripDate;
    private String hash;

    public HistoryAddress() {
    }

    /**
     * A new order address starts with one trip dated now.
     */
    public HistoryAddress(AddressItem addr) {
        title = addr.getTitle();
        subtitle = addr.getArea();
        entrance = addr.getEntrance();
        lat = addr.getLatitude();
        lon = addr.getLongitude();
        obtainedFrom = addr.getSource();
        count = 1;
        lastTripDate = new Date();
        // Only title and subtitle feed the hash, so entries that differ only in entrance,
        // coordinates or source share a hash; a null part enters as the text "null" through string
        // concatenation.
        hash = hashOf(title + subtitle);
    }

    /**
     * Carries over the migrated trip count and date instead of starting fresh.
     */
    public HistoryAddress(AddressHistoryItem migratedAddress) {
        title = migratedAddress.getValue();
        subtitle = migratedAddress.getDisplayText();
        entrance = migratedAddress.getEntrance();
        lat = migratedAddress.getLatitude();
        lon = migratedAddress.getLongitude();
        obtainedFrom = migratedAddress.getSource();
        count = migratedAddress.getCount();
        lastTripDate = migratedAddress.getLastDate();
        hash = hashOf(title + subtitle);
    }

    // Hex-encoded SHA-1 of the string; null if hashing fails.
    private static String hashOf(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // getInstance and getBytes can throw checked exceptions; both are caught below.
            md.update(s.getBytes("UTF-8"));
            byte[] digest = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // keeping a two-digit pair with its leading zero: byte 0x0a gives 10 + 256 = 266,
                // then "10a", then "0a". The 20-byte digest becomes 40 characters.
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }

            return sb.toString();
        } catch (Exception e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    // Trips per millisecond elapsed since the last trip.
    private double computeWeight() {
        // An entry with no date weighs 0 and so sorts after any entry whose last trip lies in the
        // past.
        if (lastTripDate == null) return 0;

        double gap = new Date().getTime() - lastTripDate.getTime();
        // For example, 4 trips with the last one 2 hours ago (7,200,000 ms) give about 5.6e-7,
        // while the same count a day ago gives about 4.6e-8, so the recent entry outranks the
        // older one with an equal count.
        double result = (double)count / gap;

        return result;
    }

    // Orders by descending weight.
    public int compareByWeight(HistoryAddress other) {
        Double thisWeight = computeWeight();
        Double otherWeight = other.computeWeight();

        // Weights are recomputed from the current time on every comparison, and negating the
        // result puts the larger weight first.
        return -thisWeight.compareTo(otherWeight);
    }

    public Integer getId() {
        return id;
    }

    public void setLatitude(double latitude) {
        this.lat = latitude;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLastTripDate(Date lastTripDate) {
        this.lastTripDate = lastTripDate;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setLongitude(double longitude) {
        this.lon = longitude;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public String getEntrance() {
        return entrance;
    }

    public void setObtainedFrom(String obtainedFrom) {
        this.obtainedFrom = obtainedFrom;
    }

    @Override
    public double getLatitude() {
        return lat;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    @Override
    public double getLongitude() {
        return lon;
    }

    /**
     * These return the same fields as getLatitude and getLongitude.
     */
    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    @Override
    public boolean hasCoordinates() {
        // The point (0, 0) counts as having no coordinates; a nonzero latitude or longitude is
        // enough.
        boolean nonZeroLat = lat != 0;
        boolean nonZeroLon = lon != 0;
        return nonZeroLat || nonZeroLon;
    }

    public String getObtainedFrom() {
        return obtainedFrom;
    }

    public int getCount() {
        return count;
    }

    public Date getLastTripDate() {
        return lastTripDate;
    }

    public String getHash() {
        return hash;
    }

    @Override
    public int compareTo(Object other) {
        return this.compareByWeight((HistoryAddress)other);
    }
}

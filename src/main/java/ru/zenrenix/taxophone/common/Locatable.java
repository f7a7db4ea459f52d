/*
 * Position contract whose default methods forward each name to its twin, so an implementer
 * supplies one of each pair and isRecognized follows from the coordinate flag.
 */
package ru.zenrenix.taxophone.common;

/**
 * Something with a position. Implementers override one member of each pair
 * (getLatitude/getLat, getLongitude/getLon, hasCoordinates/hasLocation); the other one follows.
 */
public interface Locatable {

    /**
     * If neither getLatitude nor getLat is overridden, the two defaults call each other until a
     * StackOverflowError; the other two pairs behave the same way.
     */
    default double getLatitude() {
        return getLat();
    }

    default double getLat() {
        return getLatitude();
    }

    default double getLongitude() {
        return getLon();
    }

    default double getLon() {
        return getLongitude();
    }

    default boolean hasCoordinates() {
        return hasLocation();
    }

    default boolean hasLocation() {
        return hasCoordinates();
    }

    /**
     * An address counts as recognized when it has coordinates.
     */
    default boolean isRecognized() {
        return hasCoordinates();
    }
}

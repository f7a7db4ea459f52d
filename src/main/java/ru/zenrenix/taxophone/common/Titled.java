/*
 * Title contract whose four defaults form the cycle getTitle → getLabel → getName → getAddress →
 * getTitle.
 */
package ru.zenrenix.taxophone.common;

/**
 * Something with a display title. Implementers override one of getTitle, getLabel, getName or
 * getAddress; the others follow from it.
 */
public interface Titled {

    /**
     * If none of the four is overridden, every call recurses until a StackOverflowError.
     */
    default String getTitle() {
        return getLabel();
    }

    default String getLabel() {
        return getName();
    }

    default String getName() {
        return getAddress();
    }

    default String getAddress() {
        return getTitle();
    }

    /**
     * The title as the address text of an order point.
     */
    default String getAddressText() {
        return getTitle();
    }
}

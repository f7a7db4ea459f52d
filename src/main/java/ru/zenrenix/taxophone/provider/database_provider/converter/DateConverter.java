/*
 * Maps a Date to epoch milliseconds and back, e.g. new Date(0) ↔ 0L, so a value read back equals
 * the stored one to the millisecond.
 */
package ru.zenrenix.taxophone.provider.database_provider.converter;

import java.util.Date;

/**
 * Converts dates to and from the epoch-millisecond values stored in the database. Null stays null.
 */
public class DateConverter {

    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }

    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }
}

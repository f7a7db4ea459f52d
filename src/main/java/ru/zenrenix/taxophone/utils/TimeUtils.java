/*
 * Converts order times between the server's compact digit form and the display form; both
 * directions turn a missing or unreadable value into null or "" instead of throwing.
 */
package ru.zenrenix.taxophone.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the server's "yyyyMMddHHmmss" order times and formats them for display.
 */
public class TimeUtils {

    private static final String SERVER_FORMAT = "yyyyMMddHHmmss";
    private static final String DISPLAY_FORMAT = "dd.MM.yyyy HH:mm";

    /**
     * A "yyyyMMddHHmmss" time, or null if it cannot be parsed.
     */
    public static Date parseDate(String time) {
        if (time == null) {
            return null;
        }
        try {
            // A new SimpleDateFormat is built on each call because the class is not thread-safe;
            // Locale.US keeps the digit parsing independent of the device locale.
            return new SimpleDateFormat(SERVER_FORMAT, Locale.US).parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
            // Text that does not fit the pattern is reported the same way as null input.
            return null;
        }
    }

    /**
     * The date as "dd.MM.yyyy HH:mm", or "" for null.
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        // The display format uses the device locale, while the server format is fixed to
        // Locale.US.
        return new SimpleDateFormat(DISPLAY_FORMAT, Locale.getDefault()).format(date);
    }
}

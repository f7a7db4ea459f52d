/*
 * Extracts phone numbers from free text with one regex; dialPhone and callPhone are identical
 * wrappers around PhoneUtils.call.
 */
package ru.zenrenix.taxophone.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds phone numbers in text and dials them.
 */
public class LinkUtils {

    /**
     * A match is an optional "+", a digit, three or more digits, spaces, parentheses or hyphens,
     * and a final digit, so at least five characters: "+1 (555) 010-9999" matches, "1234" does
     * not. Numbers separated only by spaces join into one match.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("\\+?\\d[\\d\\s()\\-]{3,}\\d");

    /**
     * The phone numbers found in the text, each exactly as written there.
     */
    public static List<String> parsePhones(String text) {
        List<String> phones = new ArrayList<>();
        if (text == null) {
            return phones;
        }
        Matcher matcher = PHONE_PATTERN.matcher(text);
        while (matcher.find()) {
            phones.add(matcher.group().trim());
        }
        return phones;
    }

    public static void dialPhone(Context context, String phone) {
        PhoneUtils.call(context, phone);
    }

    public static void callPhone(Context context, String phone) {
        PhoneUtils.call(context, phone);
    }
}

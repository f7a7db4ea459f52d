/*
 * Splits a company's phone field into separate trimmed numbers and opens the system dialer for one
 * number; the two static helpers share no state and can be called in any order.
 */
package ru.zenrenix.taxophone.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Phone helpers: splitting a company's phone field into numbers and opening the dialer.
 */
public class PhoneUtils {

    /**
     * Splits a field holding one or more numbers separated by commas or semicolons. Always
     * returns at least one element ("" for an empty field).
     */
    public static String[] splitPhones(String phones) {
        if (TextUtils.isEmpty(phones)) {
            return new String[]{""};
        }
        // String.split drops trailing empty parts, so "123, 456;789" gives ["123", " 456", "789"]
        // before trimming, "123," gives ["123"], and ",," gives an empty array, which the fallback
        // below replaces with [""].
        String[] parts = phones.split("[,;]");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts.length == 0 ? new String[]{""} : parts;
    }

    /**
     * Opens the dialer with the number.
     */
    public static void call(Context context, String phone) {
        if (context == null || TextUtils.isEmpty(phone)) {
            return;
        }
        // Uri.encode escapes characters such as '+' and spaces, so the whole number stays inside
        // the tel: URI.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone)));
        // Android refuses to start an activity from a non-Activity context, such as the
        // Application, unless FLAG_ACTIVITY_NEW_TASK is set.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no dialer installed, the exception is only printed and the call quietly does
            // nothing.
            e.printStackTrace();
        }
    }
}

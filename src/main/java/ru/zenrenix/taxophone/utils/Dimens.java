/*
 * Converts dp to whole pixels through the system display metrics: at density 1.5, 3 dp becomes
 * 4.5, which Math.round turns into 5.
 */
package ru.zenrenix.taxophone.utils;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Dimension conversions using the display metrics of the system.
 */
public class Dimens {

    public static int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics()));
    }
}

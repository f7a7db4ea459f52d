/*
 * Static accessors over order settings held by the InfoRepository singleton. Each looks up one
 * named key on every call, and nothing is cached here. Boolean keys are returned as stored, the
 * integer keys app_mode and entrance_field are mapped to predicates, and
 * prior_order_days_before_limit becomes a date limit counted from now.
 */
package ru.zenrenix.taxophone.provider.order.settings;

import java.util.Calendar;
import java.util.Date;

import ru.zenrenix.taxophone.provider.info.InfoRepository;

public class OrderSettings
{

    public static boolean isDefaultAppMode()
    {
        // Only app_mode values 0 and 1 have a predicate; any other value makes both of them return
        // false.
        return InfoRepository.getInstance().getInt("app_mode") == 0;
    }

    public static boolean isAlternateAppMode()
    {
        return InfoRepository.getInstance().getInt("app_mode") == 1;
    }

    public static boolean isUseCalcOrderCost()
    {
        return InfoRepository.getInstance().getBoolean("use_calc_order_cost");
    }

    public static boolean isEstimateFinal()
    {
        return InfoRepository.getInstance().getBoolean("estimate_is_final");
    }

    public static Date getPriorOrderDate()
    {
        Calendar calendar = Calendar.getInstance();
        int priorLimit = InfoRepository.getInstance().getInt("prior_order_days_before_limit");
        // A limit of 0 falls back to 30 days; e.g. 0 gives now plus 30 days, while 7 gives now
        // plus 7.
        if (priorLimit == 0)
        {
            priorLimit = 30;
        }
        calendar.setTime(new Date());
        // Adding to DAY_OF_MONTH rolls over into later months and years, so the limit can cross a
        // month end.
        calendar.add(Calendar.DAY_OF_MONTH, priorLimit);
        return calendar.getTime();
    }

    public static boolean isUsePriorOrders()
    {
        return InfoRepository.getInstance().getBoolean("use_prior_orders");
    }

    public static boolean isUseOrderComment()
    {
        return InfoRepository.getInstance().getBoolean("use_order_comment");
    }

    public static boolean isUseStops()
    {
        return InfoRepository.getInstance().getBoolean("use_stops");
    }

    public static boolean isUseDestination()
    {
        return InfoRepository.getInstance().getBoolean("use_destination");
    }

    public static boolean isDestinationRequired()
    {
        return InfoRepository.getInstance().getBoolean("destination_required");
    }

    public static boolean isEntranceFieldUsed()
    {
        // Any non-zero value enables the entrance field. Only 1 marks it simple, so a value of 2
        // is enabled but not simple.
        return InfoRepository.getInstance().getInt("entrance_field") != 0;
    }

    public static boolean isEntranceFieldSimple()
    {
        return InfoRepository.getInstance().getInt("entrance_field") == 1;
    }

    public static boolean isAllowEmptyRequiredAddresses()
    {
        return InfoRepository.getInstance().getBoolean("allow_empty_required_addresses");
    }

    public static boolean isAllowUnrecognizedRequiredAddresses()
    {
        return InfoRepository.getInstance().getBoolean("allow_unrecognized_required_addresses");
    }

    public static boolean isAllowUnrecognizedOptionalAddresses()
    {
        return InfoRepository.getInstance().getBoolean("allow_unrecognized_optional_addresses");
    }

    public static boolean isNotifySourceAddressNotRecognized()
    {
        return InfoRepository.getInstance().getBoolean("notify_source_address_not_recognized");
    }

    public static String getDistanceFormat()
    {
        return InfoRepository.getInstance().getString("distance_format");
    }

    public static boolean isUseMilesAndFeet()
    {
        return InfoRepository.getInstance().getBoolean("use_miles_and_feet");
    }

    public static boolean isPriorOrderNotGuaranteed()
    {
        // The key is looked up exactly as spelled here, so it must match the stored name character
        // for character.
        return InfoRepository.getInstance().getBoolean("prior_order_not_guaranted");
    }

}

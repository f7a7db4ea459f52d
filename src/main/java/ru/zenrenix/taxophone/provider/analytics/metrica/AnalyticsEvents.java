/*
 * Turns app actions such as order creation, order state changes, payments, menu opens, address
 * choices, crew selection and referral sharing into named Yandex Metrica events. Methods without
 * arguments go through sendSimpleEvent, which sends only the shared city and VTM map from
 * AnalyticsState. Methods with arguments build a fresh map and go through sendEvent, which merges
 * that shared map in before sending. Both skip reporting unless AnalyticsState is enabled, which
 * AnalyticsInit.initMetrica sets after it activates the SDK, so events fired before that, or after
 * an init that returned early, are dropped.
 */
package ru.zenrenix.taxophone.provider.analytics.metrica;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.taxophone.provider.analytics.metrica.state.AnalyticsState;

public class AnalyticsEvents
{
    /**
     * A parameterless event sent through sendSimpleEvent, so its payload is only the shared city
     * and VTM pair, as for every other no-argument report method below.
     */
    public static void reportAppStart()
    {
        sendSimpleEvent("App_Start");
    }

    /**
     * The parameters whose names end in String hold booleans, not text, and they are stored as
     * booleans under the keys below.
     */
    public static void reportOrderCreate(final boolean isNowOrder, final int addAddressCount,
            final int activeRequirementCount, final boolean isGroupString, final boolean isCommentString,
            final boolean isReferralString)
    {
        // Each call builds a new map through double-brace initialization, which is an anonymous
        // HashMap subclass. The map must stay mutable because sendEvent adds the shared keys into
        // it. The int and boolean arguments are stored boxed as Integer and Boolean.
        Map<String, Object> eventParams = new HashMap<String, Object>()
        {{
            put("is_time_now", isNowOrder);
            put("addresses_count", addAddressCount);
            put("requirements_count", activeRequirementCount);
            put("is_crew_group_set", isGroupString);
            put("is_comment_set", isCommentString);
            put("is_referral_code_set", isReferralString);
        }};

        sendEvent("Order_Create", eventParams);
    }

    public static void reportOrderAborted()
    {
        sendSimpleEvent("OrderProcessing_Order_Aborted");
    }

    /**
     * Uses the same order_state key as reportOrderStateChanged, so only the event name tells a
     * cancellation from an ordinary state change.
     */
    public static void reportOrderCanceled(final String locationStatus)
    {
        Map<String, Object> eventParams = new HashMap<String, Object>()
        {{
            put("order_state", locationStatus);
        }};

        sendEvent("OrderProcessing_Order_Canceled", eventParams);
    }

    public static void reportOrderStateChanged(final String locationStatus)
    {
        Map<String, Object> eventParams = new HashMap<String, Object>()
        {{
            put("order_state", locationStatus);
        }};

        sendEvent("OrderProcessing_State_Changed", eventParams);
    }

    public static void reportOrderStopsChanged()
    {
        sendSimpleEvent("OrderDetails_Stops_Changed");
    }

    public static void reportOrderTimeChanged()
    {
        sendSimpleEvent("OrderDetails_Time_Changed");
    }

    public static void reportOrderRequirementsChanged()
    {
        sendSimpleEvent("OrderDetails_Requirements_Changed");
    }

    /**
     * Both arguments are booleans despite their names, and they go out unchanged under two
     * separate keys.
     */
    public static void reportPaymentMethodChanged(final boolean isPaymentMethodString,
            final boolean isPaymentMethodHaveOrderString)
    {
        Map<String, Object> eventParams = new HashMap<String, Object>()
        {{
            put("payment_method_changed", isPaymentMethodString);
            put("payment_method_have_order", isPaymentMethodHaveOrderString);
        }};

        sendEvent("OrderDetails_Payment_Method_Changed", eventParams);
    }

    public static void reportCrewSelect()
    {
        sendSimpleEvent("CrewSelection_Crew_Select");
    }

    public static void reportCrewSelectInList()
    {
        sendSimpleEvent("CrewSelection_Crew_Select_InList");
    }

    public static void reportCrewAutoselect()
    {
        sendSimpleEvent("CrewSelection_Crew_Autoselect");
    }

    /**
     * Sums are reported as doubles, one per payment method. reportOrderStarred and
     * reportPartnerOrderFinished send these same ten keys, plus star_count or partner_type.
     */
    public static void reportPaymentCompletion(final String vtmName, final double bankCardSum, final double bonusSum,
            final double cashSum, final boolean cashless, final double cashlessSum,
            final String cityName, final boolean clientUseBonus, final boolean clientUseCard,
            final String crewGroupName)
    {
        Map<String, Object> eventParams = new HashMap<String, Object>()
        {{
            put("vtm", vtmName);
            put("bank_card_sum", bankCardSum);
            put("bonus_sum", bonusSum);
            put("cash_sum", cashSum);
            put("cashless", cashless);
            put("cashless_sum", cashlessSum);
            // This city value does not reach Metrica as given. putAll in sendEvent runs afterwards
            // and overwrites the city key with the value from AnalyticsState, which is a single
            // space if none was set. The lower-case vtm key is a different key from the state's
            // VTM, so both are sent.
            put("city", cityName);
            put("client_use_bonus", clientUseBonus);
            put("client_use_card", clientUseCard);
            put("crew_group_name", crewGroupName);
        }};

        sendEvent("Payment_Completion", eventParams);
    }

    public static void reportPaymentDistributeShow()
    {
        sendSimpleEvent("Payment_Distribute_Show");
    }

    public static void reportPaymentMethodShow()
    {
        sendSimpleEvent("Payment_Method_Show");
    }

    public static void reportOrderStarred(final String vtmName, final double bankCardSum, final double bonusSum,
            final double cashSum, final boolean cashless, final double cashlessSum,
            final String cityName, final boolean clientUseBonus, final boolean clientUseCard,
            final String crewGroupName, final int starCount)
    {
        Map<String, Object> eventParams = new HashMap<String, Object>()
        {{
            put("vtm", vtmName);
            put("bank_card_sum", bankCardSum);
            put("bonus_sum", bonusSum);
            put("cash_sum", cashSum);
            put("cashless", cashless);
            put("cashless_sum", cashlessSum);
            // Overwritten by the shared city in sendEvent, as in reportPaymentCompletion.
            put("city", cityName);
            put("client_use_bonus", clientUseBonus);
            put("client_use_card", clientUseCard);
            put("crew_group_name", crewGroupName);
            // star_count is the only key that sets this payload apart from the Payment_Completion
            // one.
            put("star_count", starCount);
        }};

        sendEvent("OrderFinish_Order_Starred", eventParams);
    }

    public static void reportPartnerOrderFinished(final String vtmName, final double bankCardSum,
            final double bonusSum, final double cashSum, final boolean cashless,
            final double cashlessSum, final String cityName, final boolean clientUseBonus,
            final boolean clientUseCard, final String crewGroupName, final String partnerType)
    {
        Map<String, Object> eventParams = new HashMap<String, Object>()
        {{
            put("vtm", vtmName);
            put("bank_card_sum", bankCardSum);
            put("bonus_sum", bonusSum);
            put("cash_sum", cashSum);
            put("cashless", cashless);
            put("cashless_sum", cashlessSum);
            // Also replaced by the city from AnalyticsState before reporting.
            put("city", cityName);
            put("client_use_bonus", clientUseBonus);
            put("client_use_card", clientUseCard);
            put("crew_group_name", crewGroupName);
            put("partner_type", partnerType);
        }};

        sendEvent("Partner_Order_Finished", eventParams);
    }

    /**
     * entrance_set is a boolean, even though the parameter name ends in String.
     */
    public static void reportAddressSource(final String sourceAddressString, final String sourceAddressTypeString,
            final boolean sourceAddressEnteranceString)
    {
        Map<String, Object> eventParams = new HashMap<String, Object>()
        {{
            put("type", sourceAddressString);
            put("obtained_from", sourceAddressTypeString);
            put("entrance_set", sourceAddressEnteranceString);
        }};

        sendEvent("Address_Source", eventParams);
    }

    /**
     * Sends the same type and obtained_from keys as reportAddressSource, but has no entrance flag.
     */
    public static void reportAddressDestination(final String destAddressString, final String destAddressTypeString)
    {
        Map<String, Object> eventParams = new HashMap<String, Object>()
        {{
            put("type", destAddressString);
            put("obtained_from", destAddressTypeString);
        }};
        sendEvent("Address_Destination", eventParams);
    }

    public static void reportMenuHistoryOpen()
    {
        sendSimpleEvent("Menu_History_Open");
    }

    public static void reportMenuBalanceInfoOpen()
    {
        sendSimpleEvent("Menu_BalanceInfo_Open");
    }

    public static void reportMenuNewsOpen()
    {
        sendSimpleEvent("Menu_News_Open");
    }

    public static void reportMenuCityVtmSelectionOpen()
    {
        sendSimpleEvent("Menu_CityVTMSelection_Open");
    }

    public static void reportMenuLanguageSelectionOpen()
    {
        sendSimpleEvent("Menu_LanguageSelection_Open");
    }

    public static void reportMenuMyReferralCodeOpen()
    {
        sendSimpleEvent("Menu_My_Referral_Code_Open");
    }

    public static void reportMenuAboutCompanyOpen()
    {
        sendSimpleEvent("Menu_About_Company_Code_Open");
    }

    public static void reportMenuInputReferralCodeOpen()
    {
        sendSimpleEvent("Menu_Input_Referral_Code_Open");
    }

    public static void reportAddDriverToBlackList()
    {
        sendSimpleEvent("Add_Driver_To_Black_List");
    }

    public static void reportAddDriverToFavoriteList()
    {
        sendSimpleEvent("Add_Driver_To_Favorite_List");
    }

    public static void reportAddressSearchMapOpen()
    {
        sendSimpleEvent("AddressSearch_Map_Open");
    }

    public static void reportCrewGroupOpened()
    {
        sendSimpleEvent("Crew_group_opened");
    }

    /**
     * The changed flag is taken from the caller as it is, and the group name is sent whether or
     * not it changed.
     */
    public static void reportCrewGroupSelected(final boolean isCrewGroupChanged, final String crewGroupName)
    {
        Map<String, Object> eventParams = new HashMap<String, Object>()
        {{
            put("crew_group_changed", isCrewGroupChanged);
            put("crew_group_name", crewGroupName);
        }};

        sendEvent("Crew_group_selected", eventParams);
    }

    public static void reportMyReferralCodeShow()
    {
        sendSimpleEvent("My_Referral_Code_Show");
    }

    public static void reportShareReferralCode()
    {
        sendSimpleEvent("Share_Referral_Code");
    }

    /**
     * Sends the map returned by AnalyticsState.getParams directly. After setCityAndVtm that is the
     * state's own stored map; before it, a fresh map with placeholder values. When analytics is
     * disabled, nothing is sent and no map is fetched.
     */
    private static void sendSimpleEvent(String eventName)
    {
        if (AnalyticsState.getInstance().isEnabled())
        {
            Map<String, Object> eventParams = AnalyticsState.getInstance().getParams();

            YandexMetrica.reportEvent(eventName, eventParams);
        }
    }

    /**
     * Merges the shared keys into the caller's map in place, so that map must not be immutable.
     * The order matters: the event's keys are put first and putAll runs last, so on a clash the
     * state's value wins. For example, a payment reported with city A while the state holds city B
     * goes out with city B. When disabled, the map is left untouched.
     */
    private static void sendEvent(String eventName, Map<String, Object> eventParams)
    {
        if (AnalyticsState.getInstance().isEnabled())
        {
            eventParams.putAll(AnalyticsState.getInstance().getParams());

            YandexMetrica.reportEvent(eventName, eventParams);
        }
    }
}

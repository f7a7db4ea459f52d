/*
 * Keeps the user's payment choices in app preferences: the payment type, the selected card ID,
 * whether bonuses are used, and a payment ID cached for each order. resetSelection clears the
 * first three, and clearCachedPaymentId removes one order's entry.
 */
package ru.zenrenix.taxophone.provider.payment.state;

import ru.zenrenix.taxophone.provider.preferences.AppPreferences;

public class PaymentSelection {

    /**
     * Only the four known stored values come back as stored. Anything else, including the empty
     * string that resetSelection writes, falls back to "cashless" when
     * PaymentAmounts.isPaymentComplete holds and to "cash" otherwise.
     */
    public static String getSelectedPaymentType() {
        String paymentType = AppPreferences.getStringValue("selected_payment_type");
        switch (paymentType) {
            case "cashless":
            case "cashless_n_cash":
            case "cash":
            case "card":
                return paymentType;
        }

        return PaymentAmounts.isPaymentComplete()
                ? "cashless"
                : "cash";
    }

    /**
     * Each order gets its own key by appending the order ID, so order 42 uses
     * "cached_payment_id42".
     */
    public static String getCachedPaymentId(long orderId) {
        return AppPreferences.getStringValue("cached_payment_id" + orderId);
    }

    public static void setCachedPaymentId(long orderId, String cachedPaymentId){
        AppPreferences.setStringValue("cached_payment_id" + orderId, cachedPaymentId);
    }

    public static void setSelectedPaymentType(String type) {
        AppPreferences.setStringValue("selected_payment_type", type);
    }

    public static void setBonusesSelected(boolean isSelected) {
        AppPreferences.setBooleanValue("is_selected_bonuses", isSelected);
    }

    /**
     * Writes empty values instead of removing the keys, so afterwards getSelectedPaymentType falls
     * back to its computed default.
     */
    public static void resetSelection() {
        AppPreferences.setStringValue("selected_payment_type", "");
        setSelectedCardId("");
        setBonusesSelected(false);
    }

    public static void clearCachedPaymentId(long orderId) {
        AppPreferences.removeValue("cached_payment_id" + orderId);
    }

    public static void setSelectedCardId(String cardId) {
        AppPreferences.setStringValue("selected_card_id", cardId);
    }

    public static String getSelectedCardId() {
        return AppPreferences.getStringValue("selected_card_id");
    }

    public static boolean isBonusesSelected() {
        return AppPreferences.getBooleanOrFalse("is_selected_bonuses");
    }

}

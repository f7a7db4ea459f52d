/*
 * Typed accessors over payment keys in InfoRepository: card registration and limit, commission,
 * agreement, currency and number formats, and confirmation and hint flags. Nothing is stored here,
 * and each call reads the repository again. The two format getters fall back to "%.2f" when their
 * key is empty, and PaymentAmounts formats its amount strings with them.
 */
package ru.zenrenix.taxophone.provider.payment.state;

import android.text.TextUtils;

import java.text.DecimalFormat;

import ru.zenrenix.taxophone.provider.info.InfoRepository;

public class PaymentSettings {

    public static String getRegisterCardType(){
        return InfoRepository.getInstance().getString("register_card_type");
    }

    public static boolean hasPaymentSystem(){
        return !TextUtils.isEmpty(InfoRepository.getInstance().getString("payment_system"));
    }

    public static int getCardLimit() {
        return  InfoRepository.getInstance().getInt("card_limit");
    }

    public static double getCommissionPercent(){
        return InfoRepository.getInstance().getDouble("payment_comission_percent");
    }

    /**
     * The "#.##" pattern keeps at most two decimals and drops trailing zeros, so 2.5 shows as
     * "2.5" and 3.0 as "3". Extra digits are rounded in DecimalFormat's default half-even mode.
     */
    public static String getCommissionPercentText(){
        DecimalFormat format = new DecimalFormat("#.##");
        return format.format(getCommissionPercent());
    }

    public static boolean isAgreementRequired() {
        return InfoRepository.getInstance().getBoolean("payment_use_agreement");
    }

    public static String getAgreementName() {
        return InfoRepository.getInstance().getString("payment_agreement_name");
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a missing key also yields "%.2f", which
     * formats 12.5 as "12.50" in a locale with a period separator.
     */
    public static String getCurrencyFormat(){
        String format = InfoRepository.getInstance().getString("currency_format");
        if(!TextUtils.isEmpty(format)){
            return format;
        }
        return "%.2f";
    }

    public static String getCurrency(){
        return InfoRepository.getInstance().getString("payment_currency");
    }

    public static String getFloatFormat(){
        String format = InfoRepository.getInstance().getString("float_format");
        if(!TextUtils.isEmpty(format)){
            return format;
        }
        return "%.2f";
    }

    public static boolean isCardConfirmationRequired() {
        return InfoRepository.getInstance().getBoolean("payment_card_requires_confirmation");
    }

    public static boolean isBonusHintShown() {
        return InfoRepository.getInstance().getBoolean("show_bonus_balance_hint");
    }

}

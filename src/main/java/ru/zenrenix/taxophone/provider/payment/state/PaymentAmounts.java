/*
 * Reads balances and limits from the loaded settings and turns them into yes/no conditions and
 * locale-formatted amount strings. While SettingsLoader is not ready, every amount getter returns
 * 0 and every condition returns false. Text methods format with the float or currency format from
 * PaymentSettings in the current language locale. Some comparisons of two amounts allow a 0.005
 * tolerance, so leftovers below that do not count.
 */
package ru.zenrenix.taxophone.provider.payment.state;

import ru.zenrenix.taxophone.provider.language.LanguageManager;
import ru.zenrenix.taxophone.provider.settings.SettingsLoader;

public class PaymentAmounts {

    public static boolean isAvailable(){
        return SettingsLoader.getInstance().isReady()
                && SettingsLoader.getInstance().getSettings().isCanUseBonus();
    }

    /**
     * Reports the bonus balance from settings; getCommissionText formats this same value.
     */
    public static double getPaidAmount(){
        if(SettingsLoader.getInstance().isReady()){
            return SettingsLoader.getInstance().getSettings().getBonusBalance();
        }
        return 0;
    }

    public static String getCommissionText(){
        String format = PaymentSettings.getFloatFormat();
        double value = getPaidAmount();
        return String.format(LanguageManager.getInstance().getCurrentLocale(), format, value);
    }

    private static double getTotalLimit(){
        if(SettingsLoader.getInstance().isReady()){
            return SettingsLoader.getInstance().getSettings().getMinBalanceForBonus();
        }
        return 0;
    }

    /**
     * True only when the minimum-for-bonus rule is on and the bonus balance falls short of that
     * minimum by more than 0.005. Example: minimum 100 and balance 99.996 leave a gap of 0.004, so
     * false; balance 99.99 leaves 0.01, so true.
     */
    public static boolean isExtraPaymentNeeded(){
        boolean enableAuth = SettingsLoader.getInstance().isReady()
                && SettingsLoader.getInstance().getSettings().isUseMinBalanceForBonus();
        double paidAmount = getPaidAmount();
        double totalLimit = getTotalLimit();
        return enableAuth && ((totalLimit - paidAmount) > 0.005);
    }

    /**
     * Formats the minimum minus the bonus balance without checking isExtraPaymentNeeded, so on its
     * own it can show zero or a negative amount.
     */
    public static String getExtraPaymentText(){
        String format = PaymentSettings.getFloatFormat();
        double totalLimit = getTotalLimit();
        double paidAmount = getPaidAmount();
        return String.format(LanguageManager.getInstance().getCurrentLocale(), format, totalLimit - paidAmount);
    }

    public static boolean isBonusesEnabled(){
        return SettingsLoader.getInstance().isReady() &&
                SettingsLoader.getInstance().getSettings().isUseMaxBonusSum();
    }

    public static double getBonusAmount(){
        if(SettingsLoader.getInstance().isReady()){
            return SettingsLoader.getInstance().getSettings().getMaxBonusSum();
        }
        return 0;
    }

    public static String getBonusText(){
        String format = PaymentSettings.getFloatFormat();
        double value = getBonusAmount();
        return String.format(LanguageManager.getInstance().getCurrentLocale(), format, value);
    }

    private static double getBalance(){
        if(SettingsLoader.getInstance().isReady()){
            return SettingsLoader.getInstance().getSettings().getBalance();
        }
        return 0;
    }

    private static double getBonusBalance(){
        if(SettingsLoader.getInstance().isReady()){
            return SettingsLoader.getInstance().getSettings().getMinBalanceForCashless();
        }
        return 0;
    }

    public static boolean isAdvancePending(){
        return SettingsLoader.getInstance().isReady()
                && SettingsLoader.getInstance().getSettings().isUseCashless();
    }

    /**
     * True when the cashless flag is set or the balance is positive; either alone is enough.
     */
    public static boolean hasPendingCharge(){
        double balance = getBalance();
        return isAdvancePending() || balance > 0;
    }

    public static String getPendingChargeText(){
        String format = PaymentSettings.getCurrencyFormat();
        double balance = getBalance();
        return String.format(LanguageManager.getInstance().getCurrentLocale(), format, balance);
    }

    /**
     * Compares the balance with the cashless minimum that getBonusBalance returns. It is true only
     * with that rule on and a gap above 0.005, the same gap getSurchargeText formats.
     */
    public static boolean isSurchargeDue(){
        boolean bonusBalanceUsed = SettingsLoader.getInstance().isReady()
                && SettingsLoader.getInstance().getSettings().isUseMinBalanceForCashless();
        double balance = getBalance();
        double bonusBalance = getBonusBalance();
        return bonusBalanceUsed && bonusBalance - balance > 0.005;
    }

    public static String getSurchargeText(){
        String format = PaymentSettings.getCurrencyFormat();
        double bonusBalance = getBonusBalance();
        double balance = getBalance();
        return String.format(LanguageManager.getInstance().getCurrentLocale(), format, bonusBalance - balance);
    }

    /**
     * True when the minimum-balance rule is on and the balance strictly exceeds that minimum, with
     * no tolerance. getOverpaidAmount gives the excess, so balance 150 and minimum 100 give 50.
     */
    public static boolean isOverpaid(){
        double balance = getBalance();
        double refundAmount = getRefundAmount();
        return isRefundAvailable() && balance > refundAmount;
    }

    public static String getOverpaidText(){
        String format = PaymentSettings.getCurrencyFormat();
        double value = getOverpaidAmount();
        return String.format(LanguageManager.getInstance().getCurrentLocale(), format, value);
    }

    public static double getOverpaidAmount(){
        return getBalance() - getRefundAmount();
    }

    public static boolean isRefundAvailable(){
        return SettingsLoader.getInstance().isReady()
                && SettingsLoader.getInstance().getSettings().isUseMinBalance();
    }

    public static String getRefundText(){
        String format = PaymentSettings.getCurrencyFormat();
        double amount = getRefundAmount();
        return String.format(LanguageManager.getInstance().getCurrentLocale(), format, amount);
    }

    private static double getRefundAmount(){
        if(SettingsLoader.getInstance().isReady()){
            return SettingsLoader.getInstance().getSettings().getMinBalance();
        }
        return 0;
    }

    /**
     * Bonuses must be allowed in settings. With the minimum-for-bonus rule off, any positive bonus
     * balance is enough. With it on, the balance must be at or above the minimum, compared
     * directly with no 0.005 tolerance. Example: rule on, minimum 100, balance 100 passes, balance
     * 99.99 does not.
     */
    public static boolean isBonusPaymentSufficient() {
        if (!SettingsLoader.getInstance().isReady()) {
            return false;
        }
        boolean extraPayment = SettingsLoader.getInstance().getSettings().isUseMinBalanceForBonus();
        double paidAmount = getPaidAmount();
        double totalAmount = getTotalLimit();
        return (isAvailable() && ((!extraPayment && paidAmount > 0) || (extraPayment && paidAmount >= totalAmount)));
    }

    /**
     * Requires the cashless flag and, for each rule that is on, a balance at or above its minimum:
     * the cashless minimum and the plain minimum balance. Example: cashless on, only the
     * minimum-balance rule on with minimum 100: balance 80 gives false and 100 gives true.
     * PaymentSelection uses this to pick its default payment type.
     */
    public static boolean isPaymentComplete(){
        if(!SettingsLoader.getInstance().isReady()){
            return false;
        }
        double balance = getBalance();
        boolean surchargeDue = SettingsLoader.getInstance().getSettings().isUseMinBalanceForCashless();
        double bonusBalance = getBonusBalance();
        boolean refundAvailable = isRefundAvailable();
        double refundAmount = getRefundAmount();
        return isAdvancePending()
                && (!surchargeDue || balance >= bonusBalance)
                && (!refundAvailable || balance >= refundAmount);

    }

}

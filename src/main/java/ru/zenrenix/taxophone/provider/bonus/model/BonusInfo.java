/*
 * Holds one client's bonus and balance settings as Gson parses them from the bonus response. Each
 * field is bound to a snake_case JSON key by @SerializedName and read through a getter. There are
 * no setters, so Gson fills the private fields through reflection. A key absent from the JSON
 * leaves the Java default of false, 0.0 or null.
 */
package ru.zenrenix.taxophone.provider.bonus.model;

import com.google.gson.annotations.SerializedName;

public class BonusInfo {

    @SerializedName("can_use_bonus")
    private boolean canUseBonus;

    /**
     * Amounts are stored as double, so a JSON integer 150 arrives as 150.0 and 150.5 stays 150.5.
     */
    @SerializedName("bonus_balance")
    private double bonusBalance;

    @SerializedName("use_min_balance_for_use_bonus")
    private boolean useMinBalanceForBonus;

    @SerializedName("min_balance_for_use_bonus")
    private double minBalanceForBonus;

    @SerializedName("use_max_bonus_sum")
    private boolean useMaxBonusSum;

    @SerializedName("max_bonus_sum")
    private double maxBonusSum;

    @SerializedName("balance")
    private double balance;

    @SerializedName("use_min_balance_for_use_cashless")
    private boolean useMinBalanceForCashless;

    @SerializedName("min_balance_for_use_cashless")
    private double minBalanceForCashless;

    @SerializedName("use_min_balance")
    private boolean useMinBalance;

    @SerializedName("min_balance")
    private double minBalance;

    @SerializedName("use_cashless")
    private boolean useCashless;

    /**
     * referralCode and inviteReferralCode are the only reference-typed fields, so callers must
     * allow for null when a key is absent.
     */
    @SerializedName("referral_code")
    private String referralCode;
    @SerializedName("invite_referral_code")
    private String inviteReferralCode;

    /**
     * Parsed on its own; nothing here ties this flag to whether inviteReferralCode is present.
     */
    @SerializedName("invite_referral_code_used")
    private boolean inviteReferralCodeUsed;

    public boolean isCanUseBonus(){
        return canUseBonus;
    }

    public double getBonusBalance(){
        return bonusBalance;
    }

    public boolean isUseMinBalanceForBonus(){
        return useMinBalanceForBonus;
    }

    public double getMinBalanceForBonus(){
        return minBalanceForBonus;
    }

    public boolean isUseMaxBonusSum(){
        return useMaxBonusSum;
    }

    public double getMaxBonusSum(){
        return maxBonusSum;
    }

    public double getBalance(){
        return balance;
    }

    public boolean isUseMinBalanceForCashless(){
        return useMinBalanceForCashless;
    }

    public double getMinBalanceForCashless(){
        return minBalanceForCashless;
    }

    public boolean isUseMinBalance(){
        return useMinBalance;
    }

    public double getMinBalance(){
        return minBalance;
    }

    public boolean isUseCashless(){
        return useCashless;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public String getInviteReferralCode() {
        return inviteReferralCode;
    }

    public boolean isInviteReferralCodeUsed() {
        return inviteReferralCodeUsed;
    }
}

/*
 * Gson target with getters only; a key missing from the JSON leaves its field at 0 or false. The
 * per-method sums sit beside the cashless, bank-card and bonus flags that say which methods the
 * client used.
 */
package ru.zenrenix.taxophone.provider.order.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped "bill" of a server order: the trip's time and distance, the total and how it is
 * split between bonus, cash, bank card and cashless payment.
 */
public class OrderAmounts {

    /** Trip time in seconds. */
    @SerializedName("trip_time")
    private long tripTime;

    /** Trip distance. */
    @SerializedName("trip_distance")
    private double tripDistance;

    @SerializedName("total_price")
    private double totalPrice;

    @SerializedName("bonus_sum")
    private double bonusSum;

    @SerializedName("cash_sum")
    private double cashSum;

    @SerializedName("bank_card_sum")
    private double bankCardSum;

    @SerializedName("cashless_sum")
    private double cashlessSum;

    /**
     * Read independently of cashlessSum; the flag and the sum are never checked against each other
     * here.
     */
    @SerializedName("cashless")
    private boolean cashless;

    /**
     * These client_use_* keys are the same ones OrderStatus maps from the order state data.
     */
    @SerializedName("client_use_bank_card")
    private boolean bankCardUsed;

    @SerializedName("client_use_bonus")
    private boolean bonusUsed;

    public long getEstimateMin() {
        return tripTime;
    }

    public double getEstimateMax() {
        return tripDistance;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public double getBonusSum() {
        return bonusSum;
    }

    public double getCashSum() {
        return cashSum;
    }

    public double getBankCardSum() {
        return bankCardSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public boolean isCashlessUsed() {
        return cashless;
    }

    public boolean isBankCardUsed() {
        return bankCardUsed;
    }

    public boolean isBonusUsed() {
        return bonusUsed;
    }
}

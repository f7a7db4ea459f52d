/*
 * Gson fills one order record from the JSON keys named in the annotations. It nests the crew, bill
 * and auto-payment objects and a list of addresses, and the getters return them unchanged. No
 * field is set after parsing.
 */
package ru.zenrenix.taxophone.provider.order.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.order.address.OrderAddress;

public class OrderDto {

    @SerializedName("order_id")
    private long orderId;

    @SerializedName("source_time")
    private String sourceTime;

    @SerializedName("create_time")
    private String createTime;

    /**
     * Primitive fields such as prior, crewGroup and priorToCurrentBeforeMinutes become false or 0
     * when their key is missing, so a missing key looks the same as a real false or 0.
     */
    @SerializedName("is_prior")
    private boolean prior;

    @SerializedName("addresses")
    private List<OrderAddress> addresses;

    @SerializedName("crew_group")
    private int crewGroup;

    @SerializedName("comment")
    private String comment;

    @SerializedName("state")
    private String state;

    @SerializedName("abort_reason")
    private String abortReason;

    /**
     * Object fields such as crewInfo, bill and autoPayment, and the addresses list, stay null when
     * their key is missing, so callers must check them before use.
     */
    @SerializedName("crew_info")
    private CrewInfo crewInfo;

    @SerializedName("bill")
    private OrderAmounts bill;

    @SerializedName("auto_payment")
    private AutoPaymentInfo autoPayment;

    @SerializedName("prior_to_current_before_minutes")
    private int priorToCurrentBeforeMinutes;

    public long getOrderId() {
        return orderId;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public boolean isPrior() {
        return prior;
    }

    /**
     * Returns the parsed list itself rather than a copy, so a caller that changes it changes this
     * order's addresses.
     */
    public List<OrderAddress> getAddresses() {
        return addresses;
    }

    public int getCrewGroup() {
        return crewGroup;
    }

    public String getComment() {
        return comment;
    }

    public String getState() {
        return state;
    }

    public String getAbortReason() {
        return abortReason;
    }

    public CrewInfo getCrewInfo() {
        return crewInfo;
    }

    public OrderAmounts getBill() {
        return bill;
    }

    public AutoPaymentInfo getAutoPayment() {
        return autoPayment;
    }

    public int getPriorToCurrentBeforeMinutes() {
        return priorToCurrentBeforeMinutes;
    }
}

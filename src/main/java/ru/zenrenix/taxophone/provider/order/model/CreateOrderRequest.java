/*
 * Gson request body for creating an order. The constructor copies time, the now flag, comment and
 * addresses out of an OrderDraft, turning each non-null AddressItem into a flattened OrderAddress.
 * Payment, crew, requirement and partner fields are then filled through setters before the object
 * is serialized. Fields never set keep their Java defaults of false, 0 or null.
 */
package ru.zenrenix.taxophone.provider.order.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.order.address.AddressItem;
import ru.zenrenix.taxophone.provider.order.address.OrderAddress;

@SuppressWarnings("WeakerAccess")
public class CreateOrderRequest {

    @SerializedName("source_time")
    private String sourceTime;
    @SerializedName("source_time_is_now")
    private boolean sourceTimeIsNow;
    @SerializedName("comment")
    private String comment;
    @SerializedName("addresses")
    private List<OrderAddress> addresses = new ArrayList<>();
    @SerializedName("requirements")
    private List<Long> requirementIds;
    @SerializedName("cashless")
    private boolean cashless;
    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;
    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;
    @SerializedName("auto_payment")
    private AutoPayment autoPayment;
    @SerializedName("crew_group")
    private int crewGroup;
    @SerializedName("crew_id")
    private int crewId;
    @SerializedName("referral_code")
    private String referralCode;
    @SerializedName("partner_id")
    private String partnerId;
    @SerializedName("partner_internal_code")
    private String partnerInternalCode;

    public CreateOrderRequest(OrderDraft draft) {
        // Fourteen digits formatted from the draft's stored time, which setSourceTime has already
        // shifted by the TimeSync offset.
        this.sourceTime = draft.getSourceTimeStamp();
        // The draft's active flag is sent as the is-now flag.
        this.sourceTimeIsNow = draft.isActive();
        this.comment = draft.getComment();
        for (AddressItem address: draft.getAddresses()) {
            // A draft can hold null slots, for example after removeAddressAt nulls its only entry,
            // so those slots are skipped instead of becoming empty addresses.
            if (address == null) continue;
            addresses.add(new OrderAddress(address));
        }
    }

    public void setCrewGroup(int crewGroup) {
        this.crewGroup = crewGroup;
    }

    public void setReferralCode(String referralCode)
    {
        this.referralCode = referralCode;
    }

    public void setRequirementIds(List<Long> requirementIds)
    {
        // The list is stored by reference, so later changes to the caller's list still show up
        // when the request is serialized.
        this.requirementIds = requirementIds;
    }

    public void setAutoPayment(AutoPayment autoPayment)
    {
        this.autoPayment = autoPayment;
    }

    public void setCashless(boolean cashless)
    {
        this.cashless = cashless;
    }

    public void setCrewId(int crewId)
    {
        this.crewId = crewId;
    }

    public void setPartnerId(String partnerId)
    {
        this.partnerId = partnerId;
    }

    public void setClientUseBonus(boolean clientUseBonus)
    {
        this.clientUseBonus = clientUseBonus;
    }

    public void setPartnerInternalCode(String partnerInternalCode)
    {
        this.partnerInternalCode = partnerInternalCode;
    }

    public void setClientUseBankCard(boolean clientUseBankCard)
    {
        this.clientUseBankCard = clientUseBankCard;
    }

    /**
     * Card id and currency sent together under auto_payment; the field stays null unless
     * setAutoPayment is called.
     */
    public static class AutoPayment {

        @SerializedName("card_id")
        private String cardId;
        @SerializedName("currency")
        private String currency;

        public AutoPayment(String cardId, String currency) {
            this.cardId = cardId;
            this.currency = currency;
        }
    }

}

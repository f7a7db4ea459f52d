/*
 * Builds the body of an order request. Callers fill the fields through setters, and Gson writes
 * them under the keys in the annotations. Addresses are copied from AddressItem objects into inner
 * OrderAddress objects that keep only the text and the coordinates, and they collect in one list.
 */
package ru.zenrenix.taxophone.provider.order.model.cost;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.common.Locatable;
import ru.zenrenix.taxophone.common.Titled;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;

public class OrderRequest {

    @SerializedName("source_time")
    private String sourceTime;

    @SerializedName("crew_group")
    private int crewGroup;

    @SerializedName("source_time_is_now")
    private boolean sourceTimeIsNow;

    @SerializedName("requirements")
    private List<Long> requirements;

    @SerializedName("comment")
    private String comment;

    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;

    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;

    /**
     * Starts as an empty list, not null, so addAddresses can append at once and a request with no
     * addresses is written as an empty array.
     */
    @SerializedName("addresses")
    private List<OrderAddress> addresses = new ArrayList<>();

    public void setCrewGroup(int crewGroup) {
        this.crewGroup = crewGroup;
    }

    public void setSourceTime(String sourceTime) {
        this.sourceTime = sourceTime;
    }

    /**
     * Appends to what the list already holds, so calling this twice with the same items adds each
     * of them twice.
     */
    public void addAddresses(List<AddressItem> addressItems) {
        for (AddressItem item : addressItems) {
            // A null slot is skipped, and the items after it are still added.
            // For example, [A, null, B] adds A and B.
            if (item == null) {
                continue;
            }
            OrderAddress orderAddress = new OrderAddress(item);
            addresses.add(orderAddress);
        }
    }

    public void setSourceTimeIsNow(boolean sourceTimeIsNow) {
        this.sourceTimeIsNow = sourceTimeIsNow;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setRequirements(List<Long> requirements) {
        this.requirements = requirements;
    }

    public void setClientUseBonus(boolean clientUseBonus) {
        this.clientUseBonus = clientUseBonus;
    }

    public void setClientUseBankCard(boolean clientUseBankCard) {
        this.clientUseBankCard = clientUseBankCard;
    }

    public class OrderAddress implements Locatable, Titled {

        @SerializedName("address")
        private String address;

        @SerializedName("lat")
        private double lat;

        @SerializedName("lon")
        private double lon;

        /**
         * Copies the text and both coordinates when the object is built, so later changes to the
         * item do not reach this address.
         */
        public OrderAddress(AddressItem item) {
            this.address = item.getAddress();
            this.lat = item.getLat();
            this.lon = item.getLon();
        }

        @Override
        public String getAddress() {
            return address;
        }

        @Override
        public double getLat() {
            return lat;
        }

        @Override
        public double getLon() {
            return lon;
        }

        @Override
        public boolean hasCoordinates() {
            // Treats the point 0,0 as having no coordinates. For example, lat 0 and lon 0 gives
            // false, while lat 0 and lon 12.5 gives true because one value is non-zero.
            return lat != 0 || lon != 0;
        }
    }
}

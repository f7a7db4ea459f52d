/*
 * Gson-mapped order summary with id, source time and addresses; OrderModel reads it through the
 * package-private getters.
 */
package ru.zenrenix.taxophone.provider.order.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.order.address.OrderAddress;

public class OrderSummary {

    @SerializedName("order_id")
    private long orderId;

    @SerializedName("source_time")
    private String sourceTime;

    @SerializedName("addresses")
    private List<OrderAddress> addresses;

    public long getOrderId() {
        return orderId;
    }

    String getSourceTime() {
        return sourceTime;
    }

    String getFirstAddressText() {
        // Returns an empty string instead of null when the list is missing or empty.
        if (addresses != null && !addresses.isEmpty()) {
            return addresses.get(0).getTitle();
        }
        return "";
    }

}

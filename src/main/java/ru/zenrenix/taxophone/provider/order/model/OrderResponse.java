/*
 * Gson-mapped order reply holding a nullable result code and an optional data block carrying an
 * order id.
 */
package ru.zenrenix.taxophone.provider.order.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class OrderResponse {

    @SerializedName("code")
    public Integer code;

    @SerializedName("data")
    public OrderResponseData data;

    public void setCode(Integer code) {
        this.code = code;
    }

    public boolean isSuccess() {
        // A missing code counts as failure; each numbered code check is null-safe in the same way.
        return code != null && code.equals(0);
    }

    public boolean isCode8() {
        return code != null && code.equals(8);
    }

    public boolean isCode112() {
        return code != null && code.equals(112);
    }

    public boolean isCode106() {
        return code != null && code.equals(106);
    }

    public Long getOrderId() {
        // Null both when the data block is absent and when it has no order id.
        if (data != null) return data.orderId;
        return null;
    }

    public class OrderResponseData {
        @SerializedName("order_id")
        public Long orderId;
    }
}

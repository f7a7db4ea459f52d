/*
 * Gson holds the auto-payment "status" string here; it stays null when the key is absent.
 */
package ru.zenrenix.taxophone.provider.order.dto;

import com.google.gson.annotations.SerializedName;

public class AutoPaymentInfo {

    @SerializedName("status")
    private String status;

    public String getStatus() {
        return status;
    }
}

/*
 * Gson result where code zero, including an absent code, counts as success.
 */
package ru.zenrenix.taxophone.provider.order.model.crew;

import com.google.gson.annotations.SerializedName;

public class ApiResult {
    @SerializedName("code")
    public int code;

    public boolean isSuccess() {
        return code == 0;
    }
}

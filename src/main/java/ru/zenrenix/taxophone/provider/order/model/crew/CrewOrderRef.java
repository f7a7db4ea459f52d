/*
 * Pairs order and crew ids for Gson; label is transient, so it never reaches the JSON.
 */
package ru.zenrenix.taxophone.provider.order.model.crew;

import com.google.gson.annotations.SerializedName;

public class CrewOrderRef {
        @SerializedName("order_id")
        public int orderId;
        @SerializedName("crew_id")
        public int crewId;
    public transient String label;
}

/*
 * Adds two client payment flags to the fields OrderDto maps; Gson fills them from the same object
 * and leaves them false when the keys are missing.
 */
package ru.zenrenix.taxophone.provider.order.models.order.status;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.provider.order.dto.OrderDto;

/**
 * The "data" of get_order_state: the server order plus whether the client pays with bonuses or a
 * bank card.
 */
public class OrderStatus extends OrderDto {

    @SerializedName("client_use_bonus")
    private boolean useBonus;

    @SerializedName("client_use_bank_card")
    private boolean useBankCard;
}

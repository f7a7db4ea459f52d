/*
 * Reports to the taxophone API how the current order's price is split between bonus, cash,
 * cashless account and bank card, and reads back whether the server accepted the report.
 * sendSettlement builds the JSON body through buildSettlementBody, sends it with the device id
 * from AuthManager, and returns true only for a successful response that has a body whose "code"
 * is 0. The body takes the order id from OrderManager and the paid or skipped flags from
 * PaymentManager's tracking controller, so those must be up to date before a call.
 */
package ru.zenrenix.taxophone.provider.payment.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.OrderModel;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.session.AuthManager;

public class OrderSettlement {

    /**
     * The three flags are sent inverted: "cashless" is true while the cashless part is not yet
     * paid, "client_use_bonus" while bonuses are not skipped, and "client_use_bank_card" while the
     * card part is unpaid. With no current order, order_id is sent as 0.
     */
    private static JsonObject buildSettlementBody(
            double bonusSum,
            double cashSum,
            double cashlessSum,
            double bankCardSum,
            boolean isFinal
    ) {
        JsonObject body = new JsonObject();
        OrderModel order = OrderManager.getInstance().getOrder();
        long orderId = order != null ? order.getId() : 0;

        body.addProperty("order_id", orderId);
        body.addProperty("cashless", !PaymentManager.getInstance().getTrackingController().isCashlessPaid());
        body.addProperty("client_use_bonus", !PaymentManager.getInstance().getTrackingController().isBonusSkipped());
        body.addProperty("client_use_bank_card", !PaymentManager.getInstance().getTrackingController().isCardPaid());

        // On a report that is not final and has a card selected, the card amount goes out as
        // cash_sum and bank_card_sum becomes 0. For example, cashSum 100 and bankCardSum 250 send
        // cash_sum 250 and bank_card_sum 0. On a final report the amounts are sent as given.
        if (PaymentManager.getInstance().getTrackingController().isCardSelected() && !isFinal) {
            body.addProperty("cash_sum", bankCardSum);
            bankCardSum = 0;
        } else {
            body.addProperty("cash_sum", cashSum);
        }

        body.addProperty("bank_card_sum", bankCardSum);
        body.addProperty("cashless_sum", cashlessSum);
        body.addProperty("bonus_sum", bonusSum);
        body.addProperty("is_final", isFinal);

        return body;
    }

    public static boolean sendSettlement(
            double bonusSum,
            double cashSum,
            double cashlessSum,
            double bankCardSum,
            boolean isFinal
    ) {
        String sessionId = AuthManager.getInstance().getDeviceId();
        JsonObject body = buildSettlementBody(bonusSum, cashSum, cashlessSum, bankCardSum, isFinal);

        Response<JsonObject> response = TaxophoneApiClient.getInstance().setOrderPaymentDetails(sessionId, body);

        // A null response is handled the same way as an HTTP error: both give false without
        // looking at a body.
        if (response == null || !response.isSuccessful()) {
            return false;
        }

        try {
            JsonObject jsonObject = response.body();

            if (jsonObject == null) {
                return false;
            }

            JsonElement element = jsonObject.get("code");
            // Only the number 0 means the server accepted the report. Any other code returns
            // false, and an IllegalStateException from reading it is logged and also returns
            // false.
            return element.getAsInt() == 0;
        } catch (JsonParseException | IllegalStateException exception) {
            AppLogger.getInstance().logError(exception);
            return false;
        }
    }

}

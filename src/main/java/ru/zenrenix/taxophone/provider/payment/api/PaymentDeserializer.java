/*
 * Turns a payment API response into a PaymentResult for Gson. The response must be an object with
 * a "data" object that holds "id" and an "attributes" object. Each listed attribute is copied as a
 * string, and a JSON null becomes a Java null. The confirmation fields are read from the top-level
 * "meta" object only when the status is "waiting_confirm". PaymentRequests registers this class as
 * the type adapter for PaymentResult.
 */
package ru.zenrenix.taxophone.provider.payment.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.payment.model.PaymentResult;

class PaymentDeserializer implements JsonDeserializer<PaymentResult> {

    @Override
    public PaymentResult deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Delegates so that parsePayment can also be called directly with the same arguments.
        // typeOfT and context are not used for anything.
        return parsePayment(json, typeOfT, context);
    }

    public PaymentResult parsePayment(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        PaymentResult paymentResult = new PaymentResult();
        // getAsJsonObject throws IllegalStateException when the root is not a JSON object.
        // PaymentRequests catches that and turns it into a logged null result.
        JsonObject jsonObject = json.getAsJsonObject();
        JsonObject data = jsonObject.getAsJsonObject("data");

        // Each key read from data and attributes must be present, holding a value or JSON null.
        // Only an explicit JSON null becomes a null field, through the isJsonNull checks.
        JsonElement id = data.get("id");
        paymentResult.setId(id.isJsonNull() ? null : id.getAsString());

        JsonObject attributes = data.getAsJsonObject("attributes");

        JsonElement amount = attributes.get("amount");
        paymentResult.setAmount(amount.isJsonNull() ? null : amount.getAsString());

        JsonElement cardId = attributes.get("card_id");
        paymentResult.setCardId(cardId.isJsonNull() ? null : cardId.getAsString());

        JsonElement commission = attributes.get("comission");
        paymentResult.setCommission(commission.isJsonNull() ? null : commission.getAsString());

        JsonElement currency = attributes.get("currency");
        paymentResult.setCurrency(currency.isJsonNull() ? null : currency.getAsString());

        JsonElement description = attributes.get("description");
        paymentResult.setDescription(description.isJsonNull() ? null : description.getAsString());

        JsonElement orderId = attributes.get("order_id");
        paymentResult.setOrderId(orderId.isJsonNull() ? null : orderId.getAsString());

        JsonElement status = attributes.get("status");
        // The status is kept in a local variable because it also decides, below, whether the meta
        // block is read.
        String paymentStatus = status.isJsonNull() ? null : status.getAsString();
        paymentResult.setStatus(paymentStatus);

        JsonElement failedReason = attributes.get("failed_reason");
        paymentResult.setFailedReason(failedReason.isJsonNull() ? null : failedReason.getAsString());

        JsonElement created = attributes.get("created");
        paymentResult.setCreated(created.isJsonNull() ? null : created.getAsString());

        JsonElement finished = attributes.get("finished");
        paymentResult.setFinished(finished.isJsonNull() ? null : finished.getAsString());

        // Responses in any other status, or with a null status, need no "meta" object. In those
        // cases confirmation and confirmationPath stay null.
        if (paymentStatus != null && paymentStatus.equals("waiting_confirm")) {
            JsonObject meta = jsonObject.getAsJsonObject("meta");

            JsonElement confirmation = meta.get("confirmation");
            paymentResult.setConfirmation(confirmation.isJsonNull() ? null : confirmation.getAsString());

            JsonElement confirmationPath = meta.get("confirmation_path");
            paymentResult.setConfirmationPath(confirmationPath.isJsonNull() ? null : confirmationPath.getAsString());
        }

        return paymentResult;
    }
}

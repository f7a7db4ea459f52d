/*
 * Turns one card object from the payment API, shaped as an "id" plus an "attributes" object, into
 * a SavedCard. The card list and card parsing code in PaymentRemote registers it as a Gson type
 * adapter.
 */
package ru.zenrenix.taxophone.provider.payment.remote;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.payment.model.SavedCard;

/**
 * Обратный JSON конвертер для @see{SavedCard}.
 */
class CardJsonDeserializer implements JsonDeserializer<SavedCard> {

    @Override
    public SavedCard deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        SavedCard savedCard = new SavedCard();
        savedCard.setCardId(jsonObject.get("id").getAsString());

        JsonObject attributes = jsonObject.get("attributes").getAsJsonObject();
        // Hidden digits of the masked number arrive as X, and each X becomes an asterisk, so
        // "4111XXXXXXXX1111" is stored as "4111********1111". No attribute is checked for presence
        // before it is read.
        savedCard.setNumber(attributes.get("number").getAsString().replace('X', '*'));
        savedCard.setBrand(attributes.get("brand").getAsString());
        savedCard.setAuthorized(attributes.get("authorized").getAsBoolean());
        savedCard.setPaymentSystem(attributes.get("payment_system").getAsString());
        return savedCard;
    }
}

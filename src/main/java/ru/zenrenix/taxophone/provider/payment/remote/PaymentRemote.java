/*
 * Card operations against the payment API: listing the user's saved cards, polling until a new
 * card appears, and the two-step binding of a new card. Each call blocks on a PaymentClient
 * request and returns null when the response is missing, unsuccessful, has no body or cannot be
 * parsed; only parse failures are logged. Binding starts with createAuthorization, which returns
 * either a finished SavedCard or the CardBindingRequest filled with a token and confirmation
 * source. In the second case, confirmAuthorization then sends the entered code with that token and
 * returns the bound card.
 */
package ru.zenrenix.taxophone.provider.payment.remote;

import android.support.v4.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.payment.PaymentClient;
import ru.zenrenix.taxophone.provider.sync.DataSyncManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.payment.model.CardBindingRequest;
import ru.zenrenix.taxophone.provider.payment.model.PaymentModel;
import ru.zenrenix.taxophone.provider.payment.model.SavedCard;
import ru.zenrenix.taxophone.provider.services.ServicesManager;
import ru.zenrenix.taxophone.provider.session.AuthManager;

public class PaymentRemote {

    /**
     * Polls for a card list larger than initialSize. Between attempts it sleeps ten seconds and
     * recurses with the delay cut by 10000 ms. The pair's second value is true only when more than
     * initialSize cards were found. A failed fetch or an interrupted sleep gives (null, false),
     * and a delay of 0 returns the current list with false. Example: initialSize 1, delay 20000
     * and no new card: fetches run at 0 s, 10 s and 20 s, then the last list comes back with
     * false.
     */
    public static Pair<List<SavedCard>, Boolean> waitForCards(int initialSize, long delay) {
        List<SavedCard> lastSet = fetchCards();
        if(lastSet == null){
            return Pair.create(null, false);
        }
        if(lastSet.size() > initialSize){
            return Pair.create(lastSet, true);
        }
        if(delay == 0){
            return Pair.create(lastSet, false);
        }
        try {
            Thread.sleep(10 * 1000);
        } catch (InterruptedException e) {
            return Pair.create(null, false);
        }
        return waitForCards(initialSize, delay-(10*1000));
    }

    public static List<SavedCard> fetchCards() {
        String appId = DataSyncManager.getInstance().getAppId();
        String programKey = ServicesManager.getInstance().getSelectedProgramKey();
        String login = AuthManager.getInstance().getLogin();
        // The server gets only the digits of the login, so "+7 (900) 123-45-67" becomes
        // "79001234567". The unfiltered login is what later goes on each card.
        String phone = login.replaceAll("[^0-9]", "");
        Response<JsonObject> response = PaymentClient.getInstance().getCards(appId, programKey, phone);
        if (response == null || !response.isSuccessful()) {
            return null;
        }
        JsonObject mainObject = response.body();
        if (mainObject == null) {
            return null;
        }
        JsonArray dataArray;
        try {
            dataArray = mainObject.get("data").getAsJsonArray();
            // An empty data array returns a new empty list rather than null, so callers can tell
            // "no cards" from a failure.
            if (dataArray.size() == 0) {
                return new ArrayList<>();
            }
            // This Gson instance routes every SavedCard element through CardJsonDeserializer, so
            // each element is read as an id plus an attributes object.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(SavedCard.class, new CardJsonDeserializer())
                    .excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.FINAL, Modifier.STATIC)
                    .create();
            List<SavedCard> cards = gson.fromJson(dataArray, new TypeToken<ArrayList<SavedCard>>() {
            }.getType());
            return assignPhoneToCards(cards, login);
        } catch (JsonParseException | IllegalStateException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }

    }

    /**
     * Overwrites the holder on every card in place and returns the same list. fetchCards passes
     * the raw login here.
     */
    private static List<SavedCard> assignPhoneToCards(List<SavedCard> cards, String phone) {
        for(SavedCard card : cards){
            card.setCardHolder(phone);
        }
        return cards;
    }

    /**
     * Copies the authorization id into the request as its token and the confirmation kind into its
     * source. It mutates and returns the passed request object itself. Only a "web_form"
     * confirmation also sets the return URL, from authorization_path; for any other kind the
     * return URL keeps whatever it held.
     */
    private static CardBindingRequest parseAuthorization(JsonObject data, CardBindingRequest cbr) throws JsonParseException, IllegalStateException {
        cbr.setToken(data.get("id").getAsString());
        JsonObject jsonAttributes = data.get("attributes").getAsJsonObject();
        String bindSource = jsonAttributes.get("confirmation").getAsString();
        cbr.setSource(bindSource);
        if (bindSource.equals("web_form")) {
            cbr.setReturnUrl(jsonAttributes.get("authorization_path").getAsString());
        }
        return cbr;
    }

    /**
     * Builds a fresh Gson per call with the card adapter, so a single card is parsed the same way
     * as the elements of the card list.
     */
    private static SavedCard parseCard(JsonObject data){
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(SavedCard.class, new CardJsonDeserializer())
                .excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.FINAL, Modifier.STATIC)
                .create();
        return gson.fromJson(data, SavedCard.class);
    }

    public static SavedCard confirmAuthorization(CardBindingRequest bindRequest, String enteredCode) {
        JsonObject jsonRequest = buildConfirmRequest(bindRequest, enteredCode);
        // The token from the earlier createAuthorization call is passed both as a separate
        // argument and as the id inside the request body.
        Response<JsonObject> response = PaymentClient.getInstance().finishAuthorizeCard(bindRequest.getToken(), jsonRequest);
        if (response == null || !response.isSuccessful()) {
            return null;
        }
        JsonObject mainObject = response.body();
        if (mainObject == null) {
            return null;
        }
        SavedCard card;
        try {
            // The bound card is read from the response's data object, in the same shape the card
            // list uses.
            card = parseCard(mainObject.get("data").getAsJsonObject());
        } catch (JsonParseException | IllegalStateException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
        return card;
    }

    /**
     * The concrete kind of the returned PaymentModel depends on data.type. For "authorizations" it
     * is the same authRequest object, now carrying token and source, and a confirmation step
     * follows. Any other type is parsed as a finished SavedCard, so callers tell the two outcomes
     * apart by the returned type.
     */
    public static PaymentModel createAuthorization(CardBindingRequest authRequest) {
        JsonObject createRequest = buildCardRequest(authRequest);
        Response<JsonObject> response = PaymentClient.getInstance().startAuthorizeCard(createRequest);
        if (response == null || !response.isSuccessful()) {
            return null;
        }
        JsonObject mainObject = response.body();
        if (mainObject == null) {
            return null;
        }
        PaymentModel result;
        try {
            JsonObject data = mainObject.get("data").getAsJsonObject();
            String type = data.get("type").getAsString();

            if(type.equals("authorizations")){
                result = parseAuthorization(data, authRequest);
            } else {
                result = parseCard(data);
            }
        } catch (JsonParseException | IllegalStateException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
        return result;
    }

    public static boolean sendConfirmationCode(String code){
        String appId = DataSyncManager.getInstance().getAppId();
        Response<JsonObject> response = PaymentClient.getInstance().deleteCard(appId, code);
        return response != null && response.isSuccessful();
    }

    /**
     * Serializes the binding request to JSON text with Gson, skipping transient, final and static
     * fields. It then parses the text back into a tree and wraps it as
     * {"data":{"type":"cards","attributes":<request>}}. A parse failure is logged and gives null.
     */
    private static JsonObject buildCardRequest(CardBindingRequest bindRequest){
        JsonObject output;
        JsonParser parser = new JsonParser();
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.FINAL, Modifier.STATIC).create();

        JsonElement requestElement;
        try{
            requestElement = parser.parse(gson.toJson(bindRequest));
        } catch (JsonParseException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }

        output = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("type", "cards");
        data.add("attributes", requestElement);
        output.add("data", data);
        return output;
    }

    /**
     * Builds {"data":{"type":"authorizations","id":<token>,"attributes":{"confirm_code":<code>}}}
     * for the confirmation call.
     */
    private static JsonObject buildConfirmRequest(CardBindingRequest bindRequest, String confirmCode){
        JsonObject output = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();
        attributes.addProperty("confirm_code", confirmCode);
        data.addProperty("type", "authorizations");
        data.addProperty("id", bindRequest.getToken());
        data.add("attributes", attributes);
        output.add("data", data);
        return output;
    }

}

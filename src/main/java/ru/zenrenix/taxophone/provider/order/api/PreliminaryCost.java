/*
 * Asks the server for the estimated cost of an order before it is placed. The OrderRequest is
 * converted to a JsonObject and sent with the device id. The cost is returned from data.cost when
 * the server's code is 0, and null is returned otherwise.
 */
package ru.zenrenix.taxophone.provider.order.api;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.session.AuthManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.model.cost.OrderRequest;

public class PreliminaryCost {

    public static Double calculatePreliminaryCost(OrderRequest request) {

        JsonObject jsonObject = null;

        String authProtocol = AuthManager.getInstance().getDeviceId();
        try {
            // Serializing to a string and parsing it back gives the JsonObject the client expects.
            // The cast assumes the top-level JSON is an object.
            String orderJson = new Gson().toJson(request);
            jsonObject = (JsonObject) new JsonParser().parse(orderJson);
        } catch (JsonParseException | IllegalStateException e) {
            AppLogger.getInstance().logError(e);
        }

        // Both checks run after the conversion. An empty or null device id, or a failed
        // conversion, returns null before any request is sent.
        if (TextUtils.isEmpty(authProtocol) || jsonObject == null) {
            AppLogger.getInstance().logDetailedMessage(PreliminaryCost.class,
                    "расчет предварительной стоимости",
                    "невозможно произвести расчет стоимости, нет необходимых параметров");
            return null;
        }

        Response<JsonObject> response = TaxophoneApiClient.getInstance().calculateOrderCost(authProtocol, jsonObject);
        try {
            // A null response or a missing "code", "data" or "cost" member throws
            // NullPointerException here; it is logged and the method returns null.
            JsonObject responseJsonObject = response.body();
            if (responseJsonObject == null) return null;

            int resultCode = responseJsonObject.get("code").getAsInt();
            // For example, a body of {"code":0,"data":{"cost":350}} returns 350.0, while
            // {"code":3} returns null.
            return resultCode == 0 ?
                    responseJsonObject.get("data").getAsJsonObject().get("cost").getAsDouble() : null;
        } catch (JsonParseException | IllegalStateException | NullPointerException e) {
            AppLogger.getInstance().logError(e);
        }

        return null;
    }
}

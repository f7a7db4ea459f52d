/*
 * Sends the user's rating and feedback text for the current order. buildRatingBody reads the
 * current order and its crew from OrderManager when the request is sent. rateOrder returns true
 * only when the HTTP call succeeds and the server's JSON code is 0.
 */
package ru.zenrenix.taxophone.provider.order.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.session.AuthManager;
import ru.zenrenix.taxophone.provider.crew.CrewCar;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.OrderModel;

public class OrderRating {

    /**
     * The device id from AuthManager is sent as the auth value.
     */
    public static boolean rateOrder(int rating, String feedbackText) {
        String auth = AuthManager.getInstance().getDeviceId();
        JsonObject ratingBody = buildRatingBody(rating, feedbackText);
        Response<JsonObject> response = TaxophoneApiClient.getInstance().sendFeedback(auth, ratingBody);
        if (response == null || !response.isSuccessful()) return false;

        try {
            JsonObject jsonObject = response.body();
            if (jsonObject == null) return false;

            int resultCode = jsonObject.get("code").getAsInt();
            // Any code other than 0 gives false, as do a null response, a failed HTTP status, an
            // empty body, and the caught parse errors.
            return resultCode == 0;
        } catch (JsonParseException | IllegalStateException e) {
            AppLogger.getInstance().logError(e);
        }

        return false;
    }

    /**
     * Builds a body with the members rating, order_id, text and favourite_kind.
     */
    private static JsonObject buildRatingBody(int rating, String feedbackText) {
        JsonObject ratingBody = new JsonObject();
        ratingBody.addProperty("rating", rating);

        OrderModel OrderModel = OrderManager.getInstance().getOrder();
        // With no current order, order_id is sent as 0.
        ratingBody.addProperty("order_id", OrderModel != null ? OrderModel.getId() : 0);
        ratingBody.addProperty("text", feedbackText);

        // With no current order, a new CrewCar supplies the favourite kind. When the order exists
        // but has no crew, the value "usual" is sent instead.
        CrewCar crewCarInfo = OrderModel != null ? OrderModel.getCrew() : new CrewCar();
        ratingBody.addProperty("favourite_kind", crewCarInfo != null ? crewCarInfo.getFavouriteKind() : "usual");

        return ratingBody;
    }
}

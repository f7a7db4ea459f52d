/*
 * Assigns a crew to the current order. submit calls buildRequest to collect the crew, order id and
 * device id from OrderManager and AuthManager, sendRequest to post them, and parseResponse to
 * decode the result into ApiResult. It returns true only when every step yields a value and the
 * result reports success.
 */
package ru.zenrenix.taxophone.provider.order.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.session.AuthManager;
import ru.zenrenix.taxophone.provider.crew.CrewCar;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.crew.ApiResult;
import ru.zenrenix.taxophone.provider.order.model.crew.CrewOrderRef;
import ru.zenrenix.taxophone.provider.order.model.OrderModel;

/**
 * Класс для выполнения заказа на выбор экипажа
 */

public class SetCrew {

    /**
     * The request's label, which holds the device id, is also passed as the auth value to setCrew.
     * Returns the response body, or null when there is no response or body.
     */
    private JsonObject sendRequest(CrewOrderRef request) {

        String crewOrderJson = new Gson().toJson(request);
        JsonObject crewOrderJsonObj = (JsonObject) new JsonParser().parse(crewOrderJson);
        Response<JsonObject> response = TaxophoneApiClient.getInstance().setCrew(request.label, crewOrderJsonObj);

        if (response != null && response.body() != null) {
            return response.body();
        }

        AppLogger.getInstance().logMessage(SetCrew.class, "Не удается выполнить запрос " +
                "set_crew, response или response.body null");
        return null;
    }

    private ApiResult parseResponse(JsonObject sourceResponseJson) {
        return new Gson().fromJson(sourceResponseJson, ApiResult.class);
    }

    /**
     * Returns null, which submit treats as missing parameters, when the state is unflagged and no
     * crew is selected, when there is no current order, or when the device id is null.
     */
    private CrewOrderRef buildRequest() {
        CrewOrderRef request = new CrewOrderRef();

        if (OrderManager.getInstance().getOrderState() != null && OrderManager.getInstance()
                .getOrderState().isFlagged()) {
            // A flagged order state sends crew id 0 instead of the selected crew's stable id.
            request.crewId = 0;
        } else {
            CrewCar currentSelectedCrew = OrderManager.getInstance().getCrew();
            if (currentSelectedCrew == null) return null;

            request.crewId = currentSelectedCrew.getStableId();
        }

        OrderModel currentOrder = OrderManager.getInstance().getOrder();
        if (currentOrder == null) return null;

        request.orderId = (int) currentOrder.getId();

        if (AuthManager.getInstance().getDeviceId() == null) return null;
        request.label = AuthManager.getInstance().getDeviceId();

        return request;
    }

    /**
     * Returns false without sending anything when buildRequest gives null.
     */
    public boolean submit() {
        CrewOrderRef request = buildRequest();
        if (request == null) {
            AppLogger.getInstance().logMessage(SetCrew.class, "Не удается выполнить запрос " +
                    "set_crew, недостаточно параметров");
            return false;
        } else {
            JsonObject response = sendRequest(request);
            ApiResult crewOrderResponse = parseResponse(response);
            // A missing response body parses to null
            return crewOrderResponse != null && crewOrderResponse.isSuccess();
        }
    }
}

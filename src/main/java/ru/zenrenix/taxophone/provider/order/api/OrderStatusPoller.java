/*
 * Reads the status of the current order from the server, once or repeatedly. fetchOrderStatus
 * takes the order id from OrderManager and the device id from AuthManager, requests the order
 * state, and decodes data into an OrderStatus. watchOrderStatus combines one deferred fetch with a
 * fetch on every 10-second tick.
 */
package ru.zenrenix.taxophone.provider.order.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.session.AuthManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.OrderModel;
import ru.zenrenix.taxophone.provider.order.models.order.status.OrderStatus;

import rx.Observable;

public class OrderStatusPoller {

    /**
     * Emits one status at once, then another every 10 seconds; each fetch runs when subscribed, so
     * the first fetch happens when the returned stream is subscribed.
     */
    public static Observable<OrderStatus> watchOrderStatus() {
        Observable<OrderStatus> orderRequest = Observable.defer(() -> fetchOrderStatus());
        // Observable.interval without a scheduler ticks on RxJava's computation scheduler, so each
        // polled request runs on that thread. The first tick comes 10 seconds after subscription.
        Observable<OrderStatus> polling = Observable.interval(10000, TimeUnit.MILLISECONDS)
                .flatMap(frequency -> fetchOrderStatus());

        // The merged stream never completes by itself; polling stops only when the subscriber
        // unsubscribes.
        return orderRequest.mergeWith(polling);
    }

    /**
     * The network request runs when this method is called, not when the result is subscribed. The
     * returned Observable holds one item: the decoded status for code 0, or null for a missing
     * order or device id, a missing response or body, or a nonzero code.
     */
    public static Observable<OrderStatus> fetchOrderStatus() {

        OrderStatus orderDto = null;

        if (OrderManager.getInstance().getOrder() == null ||
                AuthManager.getInstance().getDeviceId() == null) {
            AppLogger.getInstance().logMessage(OrderStatusPoller.class, "Не удается выполнить метод проверки статуса заказа, отсутсвуют необходимые параметры");
            return Observable.just(null);
        }
        String auth = AuthManager.getInstance().getDeviceId();
        OrderModel order = OrderManager.getInstance().getOrder();
        // The order id is sent as a decimal string, so id 1234 becomes "1234".
        String orderId = String.valueOf(order != null ? order.getId() : 0);

        Response<JsonObject> response = TaxophoneApiClient.getInstance().getOrderState(auth, orderId);

        if (response != null && response.body() != null) {
            JsonObject responseObject = response.body();
            int code = responseObject.get("code").getAsInt();
            if (code == 0) {
                JsonObject dataObject = responseObject.get("data").getAsJsonObject();
                // Skips final, transient and static fields of OrderStatus during decoding.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();
                orderDto  = gson.fromJson(dataObject, OrderStatus.class);
            } else {
                AppLogger.getInstance().logMessage(OrderStatusPoller.class, "Не удается выполнить метод проверки статуса заказа, код ошибки " + code);
            }
        } else {
            AppLogger.getInstance().logMessage(OrderStatusPoller.class, "Не удается выполнить метод проверки статуса заказа, response или response.body null");
        }

        return Observable.just(orderDto);
    }
}

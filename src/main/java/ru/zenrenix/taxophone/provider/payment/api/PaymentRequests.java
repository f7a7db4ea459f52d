/*
 * Calls the payment service for the current order. It can create a plain or card payment, fetch a
 * payment by id or by order, confirm one with a code, and poll until a payment leaves the pending
 * state. Every request passes DataSyncManager's app id, and every response body is parsed into a
 * PaymentResult through PaymentDeserializer. A null response, an HTTP error or a parse error gives
 * a null result, and parse errors are also logged. awaitPaymentRx wraps the polling in an RxJava
 * Observable that first caches the payment id for the current order.
 */
package ru.zenrenix.taxophone.provider.payment.api;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.payment.PaymentClient;
import ru.zenrenix.taxophone.provider.sync.DataSyncManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.OrderModel;
import ru.zenrenix.taxophone.provider.payment.model.PaymentResult;
import ru.zenrenix.taxophone.provider.payment.state.PaymentSelection;
import ru.zenrenix.taxophone.provider.payment.state.PaymentSettings;

import rx.Observable;
import rx.exceptions.OnErrorThrowable;

public class PaymentRequests {

    /**
     * Builds {"data": {"type": "order_payments", "attributes": {...}}}. The amount is sent as a
     * string from Double.toString, so 250 becomes "250.0", and the description is always empty.
     * order_id comes from OrderManager's current order, not from any argument, and holds JSON null
     * when there is no order.
     */
    private static JsonObject buildOrderPayload(double amount) {
        OrderModel order = OrderManager.getInstance().getOrder();

        JsonObject body = new JsonObject();
        JsonObject params = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("amount", Double.toString(amount));
        data.addProperty("currency", PaymentSettings.getCurrency());
        data.addProperty("description", "");
        String orderId = order != null ? String.valueOf(order.getId()) : null;
        data.addProperty("order_id", orderId);
        params.addProperty("type", "order_payments");
        params.add("attributes", data);
        body.add("data", params);

        return body;
    }

    /**
     * A new Gson is built on every call. The registered PaymentDeserializer does all the reading,
     * so the modifier exclusions only matter for reflective field handling.
     */
    private static PaymentResult parsePaymentResponse(JsonObject body) throws JsonParseException, IllegalStateException {
        return new GsonBuilder()
                .registerTypeAdapter(PaymentResult.class, new PaymentDeserializer())
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create()
                .fromJson(body, PaymentResult.class);
    }

    /**
     * Blocks the calling thread. A pending result sleeps 10 000 ms and then recurses with the id
     * taken from the response, a failed result gives null, and any other status is returned. For
     * example, three pending replies before a success mean four requests and at least 30 s of
     * waiting.
     */
    public static PaymentResult awaitPayment(String id) {
        String owner_id = DataSyncManager.getInstance().getAppId();
        Response<JsonObject> response = PaymentClient.getInstance().getPayment(owner_id, id);

        if (response == null || !response.isSuccessful()) {
            return null;
        }

        JsonObject body = response.body();

        try {
            PaymentResult result = parsePaymentResponse(body);

            if (result.isPending()) {
                Thread.sleep(10 * 1000);
                return awaitPayment(result.getId());
            } else if (result.isFailed()) {
                return null;
            }

            return result;
        } catch (JsonParseException | IllegalStateException | InterruptedException exception) {
            AppLogger.getInstance().logError(exception);
            return null;
        }
    }

    /**
     * The orderId argument goes to payForOrder, while the order_id inside the body comes from the
     * current order in OrderManager.
     */
    public static PaymentResult createPayment(String orderId, double amount) {
        String owner_id = DataSyncManager.getInstance().getAppId();
        JsonObject request = buildOrderPayload(amount);
        Response<JsonObject> response = PaymentClient.getInstance().payForOrder(orderId, owner_id, request);

        if (response == null || !response.isSuccessful()) {
            return null;
        }

        JsonObject body = response.body();

        try {
            return parsePaymentResponse(body);
        } catch (JsonParseException | IllegalStateException exception) {
            AppLogger.getInstance().logError(exception);
            return null;
        }
    }

    public static PaymentResult fetchPaymentForOrder(OrderModel order) {
        String owner_id = DataSyncManager.getInstance().getAppId();
        // order must be non-null, because getId is called on it directly.
        Response<JsonObject> response = PaymentClient.getInstance().getPaymentByOrder(owner_id, String.valueOf(order.getId()));

        if (response == null || !response.isSuccessful()) {
            return null;
        }

        JsonObject body = response.body();

        try {
            return parsePaymentResponse(body);
        } catch (JsonParseException | IllegalStateException exception) {
            AppLogger.getInstance().logError(exception);
            return null;
        }
    }

    /**
     * Nothing runs until subscription because of defer. A null result is turned into an
     * IOException error. Otherwise its id is cached for the current order, or for order 0 when
     * there is none. After that the chain waits 3000 ms and polls with awaitPayment, and a null
     * outcome again becomes an IOException error. delay without a scheduler moves the work onto
     * RxJava's computation scheduler, so awaitPayment blocks one of its threads.
     */
    public static Observable<PaymentResult> awaitPaymentRx(PaymentResult result) {
        return Observable.defer(() -> Observable.just(result))
                .doOnNext(res -> {
                    if (res == null) {
                        throw OnErrorThrowable.from(new IOException());
                    }

                    OrderModel order = OrderManager.getInstance().getOrder();
                    PaymentSelection.setCachedPaymentId(order != null ? order.getId() : 0, res.getId());
                })
                .delay(3000, TimeUnit.MILLISECONDS)
                .map(paymentResult -> PaymentRequests.awaitPayment(paymentResult.getId()))
                .map(paymentResult -> {
                    if (paymentResult == null) {
                        throw OnErrorThrowable.from(new IOException());
                    }

                    return paymentResult;
                });
    }

    /**
     * Builds {"meta": {"confirm_code": code}}, the body used by confirmPayment.
     */
    private static JsonObject buildConfirmPayload(String code) {
        JsonObject body = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("confirm_code", code);
        body.add("meta", data);
        return body;
    }

    /**
     * Uses the same body as createPayment but goes through orderCreationVerification. Callers can
     * check isWaitingConfirm and the confirmation fields on the result.
     */
    public static PaymentResult createCardPayment(String orderId, double amount) {
        String owner_id = DataSyncManager.getInstance().getAppId();
        JsonObject request = buildOrderPayload(amount);
        Response<JsonObject> response = PaymentClient.getInstance().orderCreationVerification(orderId, owner_id, request);

        if (response == null || !response.isSuccessful()) {
            return null;
        }

        JsonObject body = response.body();

        try {
            return parsePaymentResponse(body);
        } catch (JsonParseException | IllegalStateException exception) {
            AppLogger.getInstance().logError(exception);
            return null;
        }
    }

    /**
     * id is the payment id. The code is sent in the meta block built by buildConfirmPayload.
     */
    public static PaymentResult confirmPayment(String id, String code) {
        String owner_id = DataSyncManager.getInstance().getAppId();
        Response<JsonObject> response = PaymentClient.getInstance().confirmPayment(owner_id, id, buildConfirmPayload(code));

        if (response == null || !response.isSuccessful()) {
            return null;
        }

        JsonObject body = response.body();

        try {
            return parsePaymentResponse(body);
        } catch (JsonParseException | IllegalStateException exception) {
            AppLogger.getInstance().logError(exception);
            return null;
        }
    }
}

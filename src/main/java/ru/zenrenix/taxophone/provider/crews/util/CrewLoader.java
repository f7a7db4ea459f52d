/*
 * Fetches crew lists and car photos from the Taxophone API, using the device id from AuthManager
 * as token, and turns the JSON replies into CrewCar objects. The public Observable methods wrap
 * private blocking fetch methods: pollCrews refetches every two minutes, the two order-based polls
 * every thirty seconds, and loadCrewsByOrder fetches once. Each fetch expects a body with an
 * integer code, where 0 means success, and a data object holding a crews_info array. A failed
 * response, a nonzero code or a caught JSON error yields null. The order-based fetches read the
 * current order and the selected crew group at the moment each request is made.
 */
package ru.zenrenix.taxophone.provider.crews.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.convert.CrewManager;
import ru.zenrenix.taxophone.provider.convert.model.CrewMember;
import ru.zenrenix.taxophone.provider.crew.CrewGroupManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.crew.CrewCar;
import ru.zenrenix.taxophone.provider.crew.CrewLocation;
import ru.zenrenix.taxophone.provider.crew.OrderRequest;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;
import ru.zenrenix.taxophone.provider.order.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order.model.OrderModel;
import ru.zenrenix.taxophone.provider.session.AuthManager;

import rx.Observable;
import rx.exceptions.OnErrorThrowable;

public class CrewLoader {

    /**
     * Builds {"order_id": orderId}. Null is returned only if JsonSyntaxException is thrown, and
     * fetchCreatedOrderCrews turns that null into an error.
     */
    private static JsonObject buildOrderParams(long orderId) {
        try {
            JsonObject params = new JsonObject();
            params.addProperty("order_id", orderId);
            return params;
        }catch (JsonSyntaxException ex) {
            AppLogger.getInstance().logError(ex);
            return null;
        }
    }

    /**
     * The deferred first fetch runs at subscription on the subscribing thread. The interval then
     * fetches again every 120000 ms, first two minutes after subscription, on RxJava's computation
     * scheduler by default. The two sources are merged, so the stream does not complete by itself,
     * and a failed fetch emits null.
     */
    public static Observable<List<CrewCar>> pollCrews() {
        return Observable
                .defer(() -> Observable.just(fetchCrews()))
                .mergeWith(Observable.interval(120000L, TimeUnit.MILLISECONDS)
                        .map(x -> fetchCrews())
                );
    }

    /**
     * Stores the string from data.car_photo on the crew through setStatusLabel. The label is set
     * to null instead when the response fails, the body is missing, code is not 0, the photo
     * string is empty, or parsing throws one of the caught exceptions. The call blocks until the
     * API answers.
     */
    public static void loadCarPhoto(CrewCar crew, int width, int height) {
        String token = AuthManager.getInstance().getDeviceId();
        String carId = String.valueOf(crew.getStableId());
        Response<JsonObject> response = TaxophoneApiClient.getInstance().getCarPhoto(token, carId, width, height);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject jsonObject = response.body();
                if (jsonObject == null) {
                    crew.setStatusLabel(null);
                    return;
                }
                // Code 0 means success. Any other code falls through to clearing the label.
                int statusCode = jsonObject.get("code").getAsInt();
                if (statusCode == 0) {
                    JsonObject data = jsonObject.get("data").getAsJsonObject();
                    String encodedPhoto = data.get("car_photo").getAsString();
                    if (!TextUtils.isEmpty(encodedPhoto)) {
                        crew.setStatusLabel(encodedPhoto);
                        return;
                    }
                }
            } catch (JsonParseException | IllegalStateException ex) {
                AppLogger.getInstance().logError(ex);
            }
        }
        crew.setStatusLabel(null);
    }

    /**
     * An interval with an initial delay of 0 fetches at once and then every 30000 ms, and defer
     * gives each subscriber its own timer. The map has no error handling, so an exception thrown
     * by a fetch ends the stream.
     */
    public static Observable<List<CrewCar>> pollCrewsByOrder() {
        return Observable.defer(() ->
                Observable.interval(0, 30000L, TimeUnit.MILLISECONDS)
                        .map(x -> fetchCrewsByOrder()));
    }

    /**
     * Same thirty-second schedule as pollCrewsByOrder, but asks for crews for the created order. A
     * missing token, order or valid id ends the stream with an error.
     */
    public static Observable<List<CrewCar>> pollCreatedOrderCrews() {
        return Observable.defer(() ->
                Observable.interval(0, 30000L, TimeUnit.MILLISECONDS)
                        .map(x -> fetchCreatedOrderCrews()));
    }

    /**
     * One fetch per subscription, made when subscribed rather than when this method is called.
     */
    public static Observable<List<CrewCar>> loadCrewsByOrder() {
        return Observable
                .defer(() -> Observable.just(fetchCrewsByOrder()));
    }

    private static List<CrewCar> fetchCrews() {
        String token = AuthManager.getInstance().getDeviceId();
        Response<JsonObject> response = TaxophoneApiClient.getInstance().getCrewsCoords(token);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject jsonObject = response.body();
                if (jsonObject == null) {
                    return null;
                }
                int statusCode = jsonObject.get("code").getAsInt();
                if (statusCode == 0) {
                    JsonObject data = jsonObject.get("data").getAsJsonObject();
                    JsonArray crewsInfoArray = data.get("crews_info").getAsJsonArray();
                    // Excluding FINAL, TRANSIENT and STATIC replaces Gson's default exclusion of
                    // transient and static fields, so final fields are also left unset.
                    Gson gson =  new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    // Here crews_info holds location records, each wrapped in a CrewCar by its
                    // constructor. The order-based fetches instead deserialize CrewCar directly.
                    List<CrewLocation> crewLocations = gson.fromJson(crewsInfoArray, new TypeToken<ArrayList<CrewLocation>>() {}.getType());
                    List<CrewCar> crews = new ArrayList<>();
                    for (CrewLocation location : crewLocations) {
                        crews.add(new CrewCar(location));
                    }
                    return crews;
                }

            } catch (JsonParseException | IllegalStateException ex) {
                AppLogger.getInstance().logError(ex);
            }
        }
        return null;
    }

    private static List<CrewCar> fetchCrewsByOrder() {
        String token = AuthManager.getInstance().getDeviceId();
        // The request body is rebuilt on every call, so each poll picks up address, time and group
        // changes made since the last one.
        Response<JsonObject> response = TaxophoneApiClient.getInstance().getOptimalCrews(token, buildOrderRequest());
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject jsonObject = response.body();
                if (jsonObject == null) {
                    return null;
                }
                int statusCode = jsonObject.get("code").getAsInt();
                if (statusCode == 0) {
                    JsonObject data = jsonObject.get("data").getAsJsonObject();
                    JsonArray crewsInfoArray = data.get("crews_info").getAsJsonArray();
                    Gson gson =  new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    return gson.fromJson(crewsInfoArray, new TypeToken<ArrayList<CrewCar>>() {}.getType());
                }
            } catch (JsonParseException | IllegalStateException ex) {
                AppLogger.getInstance().logError(ex);
            }
        }
        return null;
    }

    /**
     * Each check throws OnErrorThrowable wrapping an IOException, and inside a poll's map this
     * becomes onError and stops polling. For example, an order with id 0 fails at the third check
     * before any request is sent.
     */
    private static List<CrewCar> fetchCreatedOrderCrews() {
        String token = AuthManager.getInstance().getDeviceId();
        if (token == null) {
            throw OnErrorThrowable.from(new IOException("authToken не может быть null"));
        }

        OrderModel createdOrder = OrderManager.getInstance().getOrder();
        if (createdOrder == null) {
            throw OnErrorThrowable.from(new IOException("createdOrder не может быть null"));
        }

        long orderId = createdOrder.getId();
        if (orderId <= 0) {
            throw OnErrorThrowable.from(new IOException("orderId не может быть меньше или равен 0"));
        }
        JsonObject params = buildOrderParams(orderId);
        if (params == null) {
            throw OnErrorThrowable.from(new IOException("params не может быть null"));
        }
        // Only the order id is sent, whereas fetchCrewsByOrder sends the full order request.
        Response<JsonObject> response = TaxophoneApiClient.getInstance().getOptimalCrews(token, params);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject jsonObject = response.body();
                if (jsonObject == null) {
                    return null;
                }
                int statusCode = jsonObject.get("code").getAsInt();
                if (statusCode == 0) {
                    JsonObject data = jsonObject.get("data").getAsJsonObject();
                    JsonArray crewsInfoArray = data.get("crews_info").getAsJsonArray();
                    Gson gson =  new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    return gson.fromJson(crewsInfoArray, new TypeToken<ArrayList<CrewCar>>() {}.getType());
                }
            } catch (JsonParseException | IllegalStateException ex) {
                AppLogger.getInstance().logError(ex);
            }
        }
        return null;
    }

    /**
     * Builds the body for the optimal-crews request by filling an OrderRequest from OrderManager
     * and CrewGroupManager, then converting it to a JsonObject.
     */
    private static JsonObject buildOrderRequest() {
        OrderRequest request = new OrderRequest();

        List<OrderAddress> addressList = new ArrayList<>();
        OrderModel order = OrderManager.getInstance().getOrder();
        // A created order's addresses take precedence over those in the order state. Null entries
        // are skipped in both cases, so the list may be shorter than its source, or empty.
        if (order != null) {
            for (OrderAddress address : order.getAddresses()) {
                if (address != null) {
                    addressList.add(address);
                }
            }
        } else {
            // no created order yet: take the addresses of the order being composed
            for (AddressItem address : OrderManager.getInstance().getOrderState().getAddresses()) {
                if (address != null) {
                    addressList.add(new OrderAddress(address));
                }
            }
        }
        request.addresses = addressList;

        // The pattern gives 14 digits, year first; a time of 14:05:09 ends the string with
        // "140509". The formatter uses the device's default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        request.sourceTime = dateFormat.format(OrderManager.getInstance().getOrderState().getSourceTime());
        // The "now" flag is copied from isActive of the order state.
        request.sourceTimeIsNow = OrderManager.getInstance().getOrderState().isActive();

        request.comment = OrderManager.getInstance().getOrderState().getComment();

        CrewGroup crewGroup = CrewGroupManager.getInstance().getSelectedGroup();
        // Requirements and crewGroup are set only when a group is selected. Requirements then
        // holds the ids of the CrewMember objects that findCrew returns for that group.
        if (crewGroup != null) {
            List<CrewMember> requirements = CrewManager.getInstance().findCrew(crewGroup);
            request.requirements = new ArrayList<>();
            for (CrewMember requirement : requirements) {
                request.requirements.add(requirement.getId());
            }
            request.crewGroup = crewGroup.getGroupId();
        }

        Gson gson =  new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();
        // Gson omits null fields by default, so any request field left null is absent from the
        // JSON. The string is parsed back because the API client takes a JsonObject.
        String requestJson = gson.toJson(request);
        return new JsonParser().parse(requestJson).getAsJsonObject();
    }
}

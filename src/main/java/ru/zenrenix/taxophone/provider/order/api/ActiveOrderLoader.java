/*
 * Loads the user's existing orders from the server and picks one to resume. The response is
 * unwrapped in steps (the HTTP result, then the JSON "code", then data.orders) and decoded into
 * OrderDto objects. pickOrder then drops every order whose id matches OrderTracker's untracked id
 * and returns the first order left. Every failure along the way yields null.
 */
package ru.zenrenix.taxophone.provider.order.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.settings.OrderTracker;
import ru.zenrenix.taxophone.provider.order.dto.OrderDto;

public class ActiveOrderLoader {

    /**
     * The caller supplies auth for getExistingOrders. The result is null when the response is
     * null, the HTTP status is not a success, the body is empty, the code is nonzero, no order is
     * left, or parsing fails.
     */
    public OrderDto fetchOrder(String auth) {
        Response<JsonObject> jsonObjectResponse = TaxophoneApiClient.getInstance().getExistingOrders(auth);
        if (jsonObjectResponse == null || !jsonObjectResponse.isSuccessful()) return null;

        JsonObject jsonObject = jsonObjectResponse.body();
        if (jsonObject == null) return null;

        try {
            // A nonzero code means the server refused; that falls through to null. A missing
            // "code", "data" or "orders" member throws NullPointerException, which the catch below
            // logs before falling through to null.
            if (jsonObject.get("code").getAsInt() == 0) {
                JsonObject jsonObjectData = jsonObject.get("data").getAsJsonObject();
                JsonArray jsonArrayOrders = jsonObjectData.get("orders").getAsJsonArray();
                // The TypeToken keeps the generic type ArrayList<OrderDto>, so Gson builds
                // OrderDto elements rather than generic maps and returns a mutable ArrayList that
                // pickOrder can edit.
                Type type = new TypeToken<ArrayList<OrderDto>>() {}.getType();
                // Gson skips transient and static fields by default; this list replaces that
                // default and also skips final fields, so OrderDto's final fields are never filled
                // from JSON.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();

                List<OrderDto> orders = gson.fromJson(jsonArrayOrders, type);
                return pickOrder(orders);
            }
        } catch (JsonParseException | IllegalStateException | IndexOutOfBoundsException | NullPointerException e) {
            AppLogger.getInstance().logError(e);
        }
        return null;
    }

    /**
     * Filters the list in place, then keeps the server's order for the rest. For example, ids [5,
     * 7] with untracked id 5 give order 7, and [5] alone gives null.
     */
    private OrderDto pickOrder(List<OrderDto> orders) throws IndexOutOfBoundsException {
        long orderId = OrderTracker.getUntrackedOrderId();
        // Removing through the iterator avoids the ConcurrentModificationException that
        // list.remove would cause inside a for-each loop.
        Iterator<OrderDto> iterator = orders.listIterator();
        while(iterator.hasNext()) {
            final OrderDto order = iterator.next();
            if (order.getOrderId() == orderId) iterator.remove();
        }

        if (orders.size() > 0) return orders.get(0);
        return null;
    }
}

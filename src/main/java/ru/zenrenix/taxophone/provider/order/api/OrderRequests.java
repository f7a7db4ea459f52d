/*
 * Builds and sends the requests that create and cancel an order. toCreateJson turns an OrderDraft
 * into a CreateOrderRequest and fills it in a fixed order: referral partner data, then tariff
 * group and crew, then payment flags. Each fill step reads shared singletons (ReferralProvider,
 * CrewGroupManager, CrewManager, PaymentManager), so the body reflects their state at the moment
 * createOrder is called. The request is then converted to a JsonObject for TaxophoneApiClient.
 */
package ru.zenrenix.taxophone.provider.order.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Modifier;
import java.util.List;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.session.AuthManager;
import ru.zenrenix.taxophone.provider.crew.CrewGroupManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;
import ru.zenrenix.taxophone.provider.order.model.CreateOrderRequest;
import ru.zenrenix.taxophone.provider.order.model.OrderDraft;
import ru.zenrenix.taxophone.provider.order.model.OrderModel;
import ru.zenrenix.taxophone.provider.order.model.OrderResponse;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.info.model.Place;
import ru.zenrenix.taxophone.provider.profile.ReferralProvider;
import ru.zenrenix.taxophone.provider.profile.link.Location2;
import ru.zenrenix.taxophone.provider.profile.link.Position;
import ru.zenrenix.taxophone.provider.convert.CrewManager;

import rx.Observable;
import rx.exceptions.OnErrorThrowable;

public class OrderRequests {

    /**
     * Never returns null. A missing response or body, or JSON that Gson cannot decode, gives an
     * OrderResponse with code -1, so callers must check the code.
     */
    public OrderResponse createOrder(String auth, OrderDraft orderDraft)
            throws JsonParseException, IllegalStateException {

        JsonObject drafJson = toCreateJson(orderDraft);
        Response<JsonObject> response = TaxophoneApiClient.getInstance().createOrder(auth, drafJson);
        if (response != null && response.body() != null) {
            JsonObject jsonObject = response.body();
            try {
                // Skips final, transient and static fields, the same Gson setup used for the other
                // order responses.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();
                return gson.fromJson(jsonObject, OrderResponse.class);
            } catch (JsonSyntaxException e) {
                // After a syntax error, control falls through to the code -1 response below.
                e.printStackTrace();
            }
        }

        AppLogger.getInstance().logMessage(OrderRequests.class, "Не удалось выполнить метод создания заказа, response или response.body null");
        OrderResponse failResponse = new OrderResponse();
        failResponse.setCode(-1);
        return failResponse;
    }

    /**
     * Returns an Observable emitting true when the server code is 0 and false for any other code.
     * A parse failure is logged and thrown at once from this method as OnErrorThrowable rather
     * than delivered through onError.
     */
    public Observable<Boolean> cancelOrder(OrderModel order) {
        String auth = AuthManager.getInstance().getDeviceId();
        if (auth == null || auth.isEmpty()) {
            AppLogger.getInstance().logMessage(OrderStatusPoller.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
            // Observable.just(null) emits a single null item, so subscribers must treat null
            // separately from false.
            return Observable.just(null);
        }

        // The order parameter is dereferenced here, so it must not be null.
        JsonObject orderData = buildCancelBody(order.getId());
        Response<JsonObject> response = TaxophoneApiClient.getInstance().cancelOrder(auth, orderData);
        if (response == null || response.body() == null) {
            AppLogger.getInstance().logMessage(OrderStatusPoller.class, "Не удается выполнить метод отмены заказа, response или response.body null");
            return Observable.just(null);
        }

        JsonObject body = response.body();
        try {
            int resultCode = body.get("code").getAsInt();
            return Observable.just(resultCode == 0);
        } catch (JsonParseException | IllegalStateException e) {
            AppLogger.getInstance().logError(e);
            throw OnErrorThrowable.from(e);
        }
    }

    /**
     * Produces a body of the form {"order_id": 123} for an order id of 123.
     */
    private JsonObject buildCancelBody(long orderId) {
        try {
            JsonObject orderJsonObject = new JsonObject();
            orderJsonObject.addProperty("order_id", orderId);
            return orderJsonObject;
        } catch (JsonSyntaxException e) {
            AppLogger.getInstance().logError(e);
        }
        return null;
    }

    /**
     * Fills referral partner data, then the tariff group and crew, then the payment choice.
     */
    private JsonObject toCreateJson(OrderDraft source) {
        // When the draft has no addresses, ensureRoutes adds a placeholder address to OrderManager
        // before the request is built.
        ensureRoutes(source);
        CreateOrderRequest orderRequest = new CreateOrderRequest(source);
        orderRequest = fillProfile(orderRequest);
        orderRequest = fillTariff(source, orderRequest);
        orderRequest = fillPassenger(orderRequest);

        // Serializing to a string and parsing it back converts the request object into the
        // JsonObject the client expects. The cast assumes the top-level JSON is an object.
        String orderDraftJson = new Gson().toJson(orderRequest);
        try {
            return (JsonObject) new JsonParser().parse(orderDraftJson);
        } catch (JsonParseException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    private CreateOrderRequest fillProfile(CreateOrderRequest orderRequest) {
        // The stored referral code is always copied; the partner fields are set only when a bonus
        // or a route is active.
        orderRequest.setReferralCode(ReferralProvider.getInstance().getStoredCode());

        // If there is bonus
        if (ReferralProvider.getInstance().isBonusActive()) {
            Location2 bonus = ReferralProvider.getInstance().getReferralBonus();
            orderRequest.setPartnerId(bonus.getPartnerId());
            orderRequest.setPartnerInternalCode(bonus.getPartnerInternalCode());
        }
        // If there is route case
        if (ReferralProvider.getInstance().isRouteActive()) {
            Position route = ReferralProvider.getInstance().getRouteInfo();
            orderRequest.setPartnerId(route.getPartnerId());
            orderRequest.setPartnerInternalCode(route.getPartnerInternalCode());
        }
        return orderRequest;
    }

    /**
     * Sends the selected group's id and the requirement ids CrewManager derives from it, when a
     * group is selected. A flagged draft always sends crew id 0. An unflagged draft sends its
     * crew's stable id, or returns early without setting a crew id when it has no crew.
     */
    private CreateOrderRequest fillTariff(OrderDraft orderDraft, CreateOrderRequest orderRequest) {
        CrewGroup crewGroup = CrewGroupManager.getInstance().getSelectedGroup();
        if (crewGroup != null) {
            orderRequest.setCrewGroup(crewGroup.getGroupId());
            orderRequest.setRequirementIds(CrewManager.getInstance().getCrewIds(crewGroup));
        }
        int crewId = 0;
        if(orderDraft.isFlagged()) {
            crewId = 0;
        } else {
            if (orderDraft.getCrew() == null) return orderRequest;

            crewId = orderDraft.getCrew().getStableId();
        }

        orderRequest.setCrewId(crewId);
        return orderRequest;
    }

    private CreateOrderRequest fillPassenger(CreateOrderRequest orderRequest) {
        // Cashless is true for either the pure cashless or the mixed cashless-and-cash choice in
        // the payment tracking controller.
        orderRequest.setCashless(PaymentManager.getInstance().getTrackingController().isCashless()
                || PaymentManager.getInstance().getTrackingController().isCashlessNCash());
        orderRequest.setClientUseBonus(PaymentManager.getInstance().getTrackingController().isSavePreference());
        orderRequest.setClientUseBankCard(PaymentManager.getInstance().getTrackingController().isCardSelected());
        // Auto payment, carrying the card id and the crew's phone, is attached only while
        // PaymentManager reports a pending order.
        if (PaymentManager.getInstance().hasOrderPending()) {
            String bankCardId = PaymentManager.getInstance().getTrackingController().getCardId();
            String crewPhone = PaymentManager.getInstance().getCrewPhone();
            orderRequest.setAutoPayment(new CreateOrderRequest.AutoPayment(bankCardId, crewPhone));
        }
        return orderRequest;
    }

    private void ensureRoutes(OrderDraft source) {
        // A null draft is skipped here; the CreateOrderRequest constructor then receives that same
        // null.
        if (source == null) return;

        List<AddressItem> orderAddresses = source.getAddresses();
        if (orderAddresses == null || orderAddresses.size() == 0) {
            Place p = new Place("");
            AddressItem addressItem = new AddressItem(p);
            OrderManager.getInstance().addAddress(addressItem);
        }
    }
}

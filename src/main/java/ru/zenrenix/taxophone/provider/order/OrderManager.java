/*
 * Process-wide holder of the order being built (a draft with addresses, comment and crew) and of
 * the order already placed or loaded from the server. It checks draft addresses against the order
 * settings. It builds Rx observables that create, cancel, price, rate, load and poll the order,
 * and each one does its work only on subscription. The stored completion order id in OrderTracker
 * links a placed order to later loads. Static pending fields carry addresses into the next
 * instance built after clearOrder. Status polls from refreshOrder run until stopOrderUpdates
 * emits.
 */
package ru.zenrenix.taxophone.provider.order;

import android.text.TextUtils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.geo.GeoUtils;
import ru.zenrenix.taxophone.provider.addresses.AddressCache;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.convert.CrewManager;
import ru.zenrenix.taxophone.provider.crew.CrewGroupManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.crew.CrewCar;
import ru.zenrenix.taxophone.provider.crews.CrewCache;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;
import ru.zenrenix.taxophone.provider.order.api.ActiveOrderLoader;
import ru.zenrenix.taxophone.provider.order.api.OrderRequests;
import ru.zenrenix.taxophone.provider.order.api.OrderRating;
import ru.zenrenix.taxophone.provider.order.api.OrderStatusPoller;
import ru.zenrenix.taxophone.provider.order.api.PreliminaryCost;
import ru.zenrenix.taxophone.provider.order.api.SetCrew;
import ru.zenrenix.taxophone.provider.order.model.OrderDraft;
import ru.zenrenix.taxophone.provider.order.model.OrderModel;
import ru.zenrenix.taxophone.provider.order.model.OrderResponse;
import ru.zenrenix.taxophone.provider.order.model.cost.OrderRequest;
import ru.zenrenix.taxophone.provider.order.settings.OrderSettings;
import ru.zenrenix.taxophone.provider.order.settings.OrderTracker;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.profile.ReferralProvider;
import ru.zenrenix.taxophone.provider.session.AuthManager;
import ru.zenrenix.taxophone.provider.settings.SettingsLoader;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class OrderManager {
    private static OrderManager sInstance;
    /**
     * Read once by the constructor and then set back to null, so a pending address or list seeds
     * only the next instance created.
     */
    private static AddressItem pendingOrder;
    private static List<AddressItem> pendingOrders;

    /**
     * The draft sent by createOrder and calculatePrice. The order field stays null until an order
     * is created or loaded, and hasOrder, isActiveOrder and cancelOrder depend on that.
     */
    private OrderDraft orderState;
    private OrderModel order;

    private AddressItem departure;
    private AddressItem arrival;

    /**
     * Rebuilt on each call to validateAddresses (departureError) and validateRouteAddresses
     * (arrivalError); read back through their getters.
     */
    private String departureError = "";
    private String arrivalError = "";

    /**
     * Last state seen by refreshOrder, kept so that an analytics event is sent only when the state
     * changes.
     */
    private String orderStatus;

    private OrderRequests orderLoader;
    private ActiveOrderLoader orderBinder;
    private SetCrew availabilityChecker;

    private int queuePosition;
    private boolean prepaid;

    /** Emits to end the status polls started by refreshOrder. */
    private final PublishSubject<Void> updatesStopped = PublishSubject.create();

    private OrderManager() {
        orderState = new OrderDraft();

        orderLoader = new OrderRequests();
        orderBinder = new ActiveOrderLoader();
        availabilityChecker = new SetCrew();

        // The whole list is applied first and the single pending address second. If both are
        // present, the single address ends up in the first slot.
        if (pendingOrders != null && !pendingOrders.isEmpty()) {
            orderState.setAddresses(pendingOrders);
            pendingOrders = null;
        }

        if (pendingOrder != null) {
            orderState.setFirstAddress(pendingOrder);
            pendingOrder = null;
        }
    }

    /**
     * Сбрасывает сохранённый ID заказа, если он не совпадает с ID текущего заказа.
     */
    private void syncActiveOrderId() {
        // Called after the server returns an active order. A stored completion id belonging to a
        // different order is cleared, and a matching one is kept.
        if (order == null) return;
        if (order.getId() != OrderTracker.getCompletionOrderId()) {
            OrderTracker.clearCompletionOrderId();
        }
    }

    /**
     * Created lazily on first use. After clearOrder sets the field to null, the next call builds a
     * fresh manager, whose constructor takes up any pending addresses.
     */
    public static OrderManager getInstance() {
        if (sInstance == null) {
            synchronized (OrderManager.class) {
                if (sInstance == null) {
                    sInstance = new OrderManager();
                }
            }
        }
        return sInstance;
    }

    public static void setPendingOrder(AddressItem item) {
        pendingOrder = item;
    }

    /**
     * Copies the current draft's address list into the static pending slot. If clearOrder is
     * called afterwards, the next getInstance starts its new draft with the same addresses.
     */
    public static void loadPendingOrders() {
        if (getInstance().getOrderState() != null) {
            pendingOrders = getInstance().getOrderState().getAddresses();
        }
    }

    /**
     * Uses the order's maximum estimate, or 0.0 when there is no order, converted and formatted by
     * GeoUtils.
     */
    public String getDistanceText() {
        double distance = GeoUtils.convertDistance(order != null ? order.getEstimateMax() : 0.0);
        return GeoUtils.formatDistance(distance);
    }

    /**
     * Both checks split a present order on its payment stage. With no order, both are false.
     */
    public boolean isActiveOrder() {
        return order != null && !order.isPaymentStage();
    }

    public boolean isCompletedOrder() {
        return order != null && order.isPaymentStage();
    }

    public boolean hasOrder() {
        return order != null;
    }

    /**
     * Writes to the untracked-id slot in OrderTracker, not to the completion id that the other id
     * methods read and clear.
     */
    public void saveActiveOrderId() {
        if (order == null) {
            return;
        }

        OrderTracker.setUntrackedOrderId(order.getId());
    }

    public void clearActiveOrderId() {
        if (order == null) {
            return;
        }
        // The completion id is cleared only when it belongs to the current order, so the id of
        // another stored order is left alone.
        if (order.getId() == OrderTracker.getCompletionOrderId()) {
            OrderTracker.clearCompletionOrderId();
        }
    }

    /**
     * An address passes if it is recognized, or if it is present but unrecognized and unrecognized
     * required addresses are allowed, or if empty required addresses are allowed and it is missing
     * or has blank text.
     */
    public boolean validateAddresses() {
        boolean emptyCheck = OrderSettings.isAllowEmptyRequiredAddresses();
        boolean unrecognizedRequiredCheck = OrderSettings.isAllowUnrecognizedRequiredAddresses();
        boolean unrecognizedOptionalCheck = OrderSettings.isAllowUnrecognizedOptionalAddresses();

        AddressItem departureCheck = orderState.getFirstAddress();
        boolean isDepartureValid = (emptyCheck && departureCheck == null)
                || (emptyCheck && departureCheck != null && departureCheck.getAddressText().equals(""))
                || (unrecognizedRequiredCheck && departureCheck != null && !departureCheck.isRecognized())
                || (departureCheck != null && departureCheck.isRecognized());

        AddressItem arrivalCheck = orderState.getLastAddress();
        // When the destination is required, the negated conjunction expands by De Morgan into the
        // same four cases as departure. For example, with empty addresses not allowed and no
        // arrival, every inner term is true, so arrival is invalid. When the destination is
        // optional, arrival passes if it is missing, recognized, or unrecognized optional
        // addresses are allowed.
        boolean isArrivalValid = OrderSettings.isDestinationRequired() ?
                !((!emptyCheck || arrivalCheck != null)
                        && (!emptyCheck || arrivalCheck == null || !arrivalCheck.getAddressText().equals(""))
                        && (!unrecognizedRequiredCheck || arrivalCheck == null || arrivalCheck.isRecognized())
                        && (arrivalCheck == null || !arrivalCheck.isRecognized()))
                : (unrecognizedOptionalCheck
                        || arrivalCheck == null
                        || arrivalCheck.isRecognized());

        // The labels of failing addresses are joined without a separator, and both labels are
        // appended to departureError. Clearing the string first keeps text from an earlier call
        // from lingering.
        departureError = "";
        if (!isDepartureValid) {
            departureError += TaxophoneApplication.getInstance().getString(R.string.departure_address);
        }
        if (!isArrivalValid) {
            departureError += TaxophoneApplication.getInstance().getString(R.string.arrival_address);
        }

        return isDepartureValid && isArrivalValid;
    }

    public boolean validateRouteAddresses() {
        // With the notify setting off, every route passes and arrivalError keeps its previous
        // value.
        if (!OrderSettings.isNotifySourceAddressNotRecognized()) {
            return true;
        }

        AddressItem departureCheck = orderState.getFirstAddress();
        // This check is stricter than validateAddresses: the departure must exist and be
        // recognized, and none of the empty-address or unrecognized-address allowances apply.
        boolean isDepartureValid = departureCheck != null && departureCheck.isRecognized();

        AddressItem arrivalCheck = orderState.getLastAddress();
        boolean isArrivalValid = !OrderSettings.isDestinationRequired() ||
                (arrivalCheck != null && arrivalCheck.isRecognized());

        arrivalError = "";
        if (!isDepartureValid) {
            arrivalError += TaxophoneApplication.getInstance().getString(R.string.departure_address);
        }
        if (!isArrivalValid) {
            arrivalError += TaxophoneApplication.getInstance().getString(R.string.arrival_address);
        }

        return isDepartureValid && isArrivalValid;
    }

    public String getDepartureError() {
        return departureError;
    }

    public String getArrivalError() {
        return arrivalError;
    }

    public AddressItem getDeparture() {
        return departure;
    }

    public AddressItem getArrival() {
        return arrival;
    }

    public boolean isSmsEnabled() {
        return OrderSettings.isPriorOrderNotGuaranteed();
    }

    public long getTariffId() {
        return OrderTracker.getCompletionOrderId();
    }

    public int getQueuePosition() {
        return queuePosition;
    }

    public boolean isPrepaid() {
        return prepaid;
    }

    /**
     * Only drops the shared reference. Callers that still hold this instance keep its state, and
     * the next getInstance returns a new empty manager.
     */
    public void clearOrder() {
        sInstance = null;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public Observable<Boolean> createOrderRequest(int position, String orderId) {
        // The rating call runs at subscription, on whatever thread subscribes, and not when this
        // method is called.
        return Observable.defer(() -> Observable.just(OrderRating.rateOrder(position, orderId)));
    }

    public void setQueuePosition(int queuePosition) {
        this.queuePosition = queuePosition;
    }

    /**
     * Does nothing if the draft was replaced with null through setOrderState.
     */
    public void setAddress(int index, AddressItem item) {
        if (orderState != null) {
            orderState.setAddressAt(index, item);
        }
    }

    public void setComment(String comment) {
        orderState.setComment(comment);
    }

    public void setCrew(CrewCar car) {
        if (orderState != null) {
            orderState.setCrew(car);
        }
    }

    public void setOrderState(OrderDraft model) {
        this.orderState = model;
    }

    public void setPrepaid(boolean prepaid) {
        this.prepaid = prepaid;
    }

    public void addAddress(AddressItem item) {
        if (orderState != null) {
            orderState.setFirstAddress(item);
        }
    }

    public Observable<OrderResponse> createOrder() {
        // The device id is read when createOrder is called, while the request itself is sent on
        // subscription using the draft as it is at that time.
        String orderBody = AuthManager.getInstance().getDeviceId();
        return Observable.defer(() -> Observable.just(orderLoader.createOrder(orderBody, orderState)))
                .map(response -> {
                    // Local state changes only when the response succeeds and carries an id. Then
                    // the addresses are cached, a new order model holding just that id replaces
                    // any previous one, and the id is stored as the completion id so that
                    // loadActiveOrder can find it later.
                    if (response.isSuccess() && response.getOrderId() != null) {
                        AddressCache.getInstance().saveAddresses(orderState.getAddresses());
                        order = new OrderModel();
                        order.setId(response.getOrderId());
                        OrderTracker.setCompletionOrderId(order.getId());

                        ReferralProvider.getInstance().resetLinkState();

                        AnalyticsManager.getInstance().trackCompanyInfo();
                        AnalyticsManager.getInstance().trackTaxiInfo();
                        AnalyticsManager.getInstance().trackRatingPrompt();
                        AnalyticsManager.getInstance().trackSummary();
                    }
                    return response;
                })
                .map(response -> {
                    // This runs for every successful response, even one without an id. Settings
                    // are reloaded right away only while a referral is stored, pending and not yet
                    // rewarded.
                    if (response.isSuccess()) {
                        if (ReferralProvider.getInstance().isStoredFlagSet() && ReferralProvider.getInstance().isReferralPending() && !ReferralProvider.getInstance().isReferralRewarded()) {
                            SettingsLoader.getInstance().loadNow();
                        }
                    }
                    return response;
                });
    }

    public void replaceAddress(AddressItem item) {
        if (orderState == null) {
            return;
        }

        AddressItem currentAddress = orderState.getFirstAddress();
        // The new item takes over the entrance of the current first address, or null when there is
        // none. The item itself must not be null.
        item.setEntrance(currentAddress != null ? currentAddress.getEntrance() : null);
        orderState.setFirstAddress(item);
    }

    public Observable<Boolean> cancelOrder() {
        // With no order, true is returned without any request. The order field is read again when
        // the deferred cancel is subscribed.
        if (order == null) {
            return Observable.just(true);
        }

        return Observable.defer(() -> orderLoader.cancelOrder(order));
    }

    public void setDeparture(AddressItem item) {
        departure = item;
    }

    public Observable<OrderModel> loadActiveOrder() {
        AppLogger.getInstance().logDetailedMessage(OrderManager.class, "LOADING", "I started");

        // Without a device id the stream emits a single null and makes no request.
        if (!AuthManager.getInstance().hasDeviceId()) {
            return Observable.just(null);
        }

        String orderBody = AuthManager.getInstance().getDeviceId();

        return Observable.defer(() -> Observable.just(orderBinder.fetchOrder(orderBody)))
                .flatMap(response -> {
                    // A server response becomes the order. With no response, the stored completion
                    // id is used as a fallback, and -1 means no order is stored, so the stream
                    // ends with null. Either way the status is then fetched.
                    if (response != null) {
                        order = new OrderModel(response);
                        AnalyticsManager.getInstance().trackFinished();
                        syncActiveOrderId();

                    } else {
                        if (OrderTracker.getCompletionOrderId() == -1) {
                            return Observable.just(null);
                        }

                        order = new OrderModel();
                        order.setId(OrderTracker.getCompletionOrderId());
                    }

                    return OrderStatusPoller.fetchOrderStatus();
                })
                .map(currentOrder -> {
                    // The status result replaces the order model built just before it, after its
                    // bill and auto-payment data are passed to payment tracking.
                    if (currentOrder == null) {
                        return null;
                    }

                    PaymentManager.getInstance().getTrackingController().applyPaymentData(currentOrder.getBill(), currentOrder.getAutoPayment());
                    order = new OrderModel(currentOrder);
                    return order;
                })
                .doOnNext(currentOrder -> {
                    // The crew photo uses the same dimension for width and height, so a square
                    // image is requested. Errors are only logged.
                    CrewCar crew = order != null ? order.getCrew() : null;
                    if (crew != null) {
                        CrewCache.getInstance().loadPhotoSized(crew, Math.round(TaxophoneApplication.getInstance()
                                .getResources()
                                .getDimension(R.dimen.select_crew_type_fragment_crew_image_width)), Math.round(TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.select_crew_type_fragment_crew_image_width)))
                                .subscribe(res -> {}, error -> AppLogger.getInstance().logError(error));
                    }
                });
    }

    public void setArrival(AddressItem item) {
        arrival = item;
    }

    public Observable<OrderModel> refreshOrder() {
        // Each subscription starts its own status watch, which stops when updatesStopped emits.
        return Observable.defer(() ->
                OrderStatusPoller.watchOrderStatus()
                        .takeUntil(updatesStopped)
                        .map(currentOrder -> {
                            if (currentOrder != null) {
                                PaymentManager.getInstance().getTrackingController().applyPaymentData(currentOrder.getBill(), currentOrder.getAutoPayment());

                                // The status label of the previous crew is copied onto the crew of
                                // the new model, even when it is null. Any label the new crew came
                                // with is overwritten.
                                String statusLabel = order != null && order.getCrew() != null && order.getCrew().getStatusLabel() != null ? order.getCrew().getStatusLabel() : null;
                                order = new OrderModel(currentOrder);

                                CrewCar crew = order.getCrew();
                                if (crew != null) {
                                    crew.setStatusLabel(statusLabel);
                                }

                                order.setCrew(crew);
                            }
                            // If the poll emits null, the previous order is re-emitted. That can
                            // itself be null, and the next steps then skip their work.
                            return order;
                        })
                        .doOnNext(currentOrder -> {
                            // Here currentOrder is the same object as order, so the photo is
                            // loaded only while the crew has no status label. The immediate
                            // schedulers keep the load on the polling thread.
                            if (currentOrder != null && currentOrder.getCrew() != null && order != null && order.getCrew() != null && order.getCrew().getStatusLabel() == null) {
                                CrewCache.getInstance().loadPhotoSized(currentOrder.getCrew(), Math.round(TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.select_crew_type_fragment_crew_image_width)), Math.round(TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.select_crew_type_fragment_crew_image_width)))
                                        .subscribeOn(Schedulers.immediate()).observeOn(Schedulers.immediate()).subscribe(res -> {}, error -> AppLogger.getInstance().logError(error));
                            }
                        })
                        .doOnNext(currentOrder -> {
                            if (currentOrder != null) {
                                String statusCheck = currentOrder.getState();
                                // A null previous state counts as a change, so the first non-null
                                // state received also triggers the analytics event. A null state
                                // is never reported as a change, but it still overwrites
                                // orderStatus.
                                if (statusCheck != null && !statusCheck.equals(orderStatus)) {
                                    AnalyticsManager.getInstance().trackStatusChange();
                                }

                                orderStatus = statusCheck;
                                AppLogger.getInstance().logMessage(OrderManager.class, "Получены данные по статусу заказа: " + statusCheck);
                            }
                        })
        );
    }

    public Observable<Double> calculatePrice() {
        // The request is built from the draft and the payment preferences when this method is
        // called. Later edits do not affect it, and the cost is calculated on subscription.
        OrderRequest priceRequest = new OrderRequest();
        priceRequest.addAddresses(orderState.getAddresses());
        priceRequest.setSourceTime(orderState.getSourceTimeStamp());
        priceRequest.setSourceTimeIsNow(orderState.isActive());
        priceRequest.setComment(orderState.getComment());

        CrewGroup selectedGroup = CrewGroupManager.getInstance().getSelectedGroup();
        // -1 is sent when no crew group is selected.
        priceRequest.setCrewGroup(selectedGroup == null ? -1 : selectedGroup.getGroupId().intValue());
        priceRequest.setRequirements(CrewManager.getInstance().getCrewIds(selectedGroup));

        priceRequest.setClientUseBonus(PaymentManager.getInstance().getTrackingController().isSavePreference());
        priceRequest.setClientUseBankCard(PaymentManager.getInstance().getTrackingController().isCardSelected());

        return Observable.defer(() -> Observable.just(PreliminaryCost.calculatePreliminaryCost(priceRequest)));
    }

    public Observable<Boolean> checkAvailability() {
        return Observable.defer(() -> Observable.just(availabilityChecker.submit()))
                .doOnNext(crew -> {
                    // When the submit succeeds and an order exists, the crew chosen in the draft
                    // is copied onto the order.
                    if (order != null && crew) {
                        order.setCrew(orderState.getCrew());
                    }
                });
    }

    public String getComment() {
        return orderState.getComment();
    }

    public OrderDraft getOrderState() {
        return orderState;
    }

    public OrderModel getOrder() {
        return order;
    }

    public AddressItem getFirstAddress() {
        if (orderState != null) {
            return orderState.getFirstAddress();
        }
        return null;
    }

    public CrewCar getCrew() {
        if (orderState != null) {
            return orderState.getCrew();
        }
        return null;
    }

    public boolean hasCrew() {
        return orderState != null && orderState.getCrew() != null;
    }

    /**
     * This method and the ones after it return OrderSettings values directly, under names that
     * differ from the settings they read. The current order is never consulted.
     */
    public boolean isPrepaymentRequired() {
        return OrderSettings.isUseCalcOrderCost();
    }

    public boolean isCashPayment() {
        return OrderSettings.isEstimateFinal();
    }

    public boolean isCardPayment() {
        return OrderSettings.isUseStops();
    }

    public boolean isRouteEnabled() {
        return OrderSettings.isDefaultAppMode();
    }

    public boolean isFixedPrice() {
        return OrderSettings.isAlternateAppMode();
    }

    public Date getCreatedDate() {
        return OrderSettings.getPriorOrderDate();
    }

    public boolean isOrderAccepted() {
        return OrderSettings.isUsePriorOrders();
    }

    public boolean isOrderCancelable() {
        return OrderSettings.isUseOrderComment();
    }

    public boolean isOrderFinished() {
        return OrderSettings.isEntranceFieldUsed();
    }

    public boolean isOrderDelayed() {
        return OrderSettings.isEntranceFieldSimple();
    }

    /**
     * Ends the status polls that refreshOrder started.
     */
    public void stopOrderUpdates() {
        // Only the polls subscribed at the moment of the call end. A refreshOrder subscribed
        // afterwards runs until this method is called again.
        updatesStopped.onNext(null);
    }

    /**
     * The draft whose parameters decide whether crews can be chosen by hand.
     */
    public OrderDraft getOrderParams() {
        return orderState;
    }

    /**
     * The requirements screen also holds the comment and the pre-order time.
     */
    public boolean areRequirementsEnabled() {
        // Goes through the wrappers, so it is true when either the order-comment setting or the
        // prior-orders setting is on.
        return isOrderCancelable() || isOrderAccepted();
    }

    /**
     * The entrance must be given before the next step.
     */
    public boolean isNextStepRestricted() {
        return isOrderDelayed();
    }

    public boolean isNextStepLocked() {
        return isAddressEmpty();
    }

    /**
     * Checks the entrance of the first address, not its address text: a missing address or a null
     * or empty entrance counts as empty.
     */
    public boolean isAddressEmpty() {
        return orderState.getFirstAddress() == null || TextUtils.isEmpty(orderState.getFirstAddress().getEntrance());
    }

    public String getRemainingTime() {
        // The minimum estimate is read as seconds, and leftover seconds are dropped. For 3725 s,
        // hours is 1 and minutes is 62 - 60 = 2, so the hours-and-minutes string is used. For 1500
        // s, hours is 0, so only 25 minutes is shown. With no order the result is 0 minutes.
        long seconds = order != null ? order.getEstimateMin() : 0;
        long hours = TimeUnit.SECONDS.toHours(seconds);
        long minutes = TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.SECONDS.toHours(seconds) * 60;

        if (hours == 0) {
            return TaxophoneApplication.getInstance().getString(R.string.time_minutes_abbr, minutes);
        }

        return TaxophoneApplication.getInstance().getString(R.string.time_hours_minutes_abbr, hours, minutes);
    }


}

/*
 * Runs the ordering screen once the addresses are set. It shows a map, a draggable crew list sheet
 * and a bottom area that holds either the manual-choice buttons or the crew status panel. onCreate
 * picks a launch type once from the order and the crew cache. That type decides which bottom view
 * is added first and where each exit path sends the user. Order-status callbacks push a matching
 * state into the list and a marker mode and touch setting into the map, then call onWindowAttached
 * to redraw. Cancel, abort and failure paths finish the screen, reopening MainActivity only after
 * a restored order.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.utils.LinkUtils;
import ru.zenrenix.taxophone.animation.AnimationUtils;
import ru.zenrenix.taxophone.provider.sync.DataSyncManager;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.crew.CrewCar;
import ru.zenrenix.taxophone.provider.crews.CrewCache;
import ru.zenrenix.taxophone.provider.location.support.LocationCallbackWrapper;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.OrderModel;
import ru.zenrenix.taxophone.provider.profile.ReferralProvider;
import ru.zenrenix.taxophone.provider.push_provider.PushProvider;
import ru.zenrenix.taxophone.provider.services.ServicesManager;
import ru.zenrenix.taxophone.view.activities.base.SimpleBaseActivity;
import ru.zenrenix.taxophone.view.activities.order.OrderLaunchType;
import ru.zenrenix.taxophone.view.view.SelectCrewButtonsView;
import ru.zenrenix.taxophone.view.view.SelectCrewListView;
import ru.zenrenix.taxophone.view.view.CrewStatusView;
import ru.zenrenix.taxophone.view.view.map.AddressMapView;
import ru.zenrenix.taxophone.view.view.mapconfig.AvailableCrewsMapConfigurator;
import ru.zenrenix.taxophone.view.view.model.CrewSearchState;
import ru.zenrenix.taxophone.view.view.model.MarkerDisplayMode;
import ru.zenrenix.taxophone.view.view.model.OrderState;
import ru.zenrenix.taxophone.view.view.model.SheetState;

public class SelectCrewActivity extends SimpleBaseActivity implements AddressMapView.MapListener,
        SelectCrewButtonsView.ButtonsListener, SelectCrewListView.CrewListListener, CrewStatusView.StatusListener {

    private ViewGroup rootView;
    private ViewGroup mainContainer;

    private View transparentBackground;
    private ImageView callDriverButton;

    /**
     * Sheet position last applied by applyViewState. It starts from the cached collapsed flag and
     * is handed to AnimationUtils so that an animation knows which state it leaves.
     */
    private SheetState viewState;

    /**
     * Set once in onCreate and never changed. It decides which bottom view is shown at start and
     * whether an exit path reopens MainActivity.
     */
    private OrderLaunchType launchType;

    /**
     * Shares the bottom container with autoSearchView; the callbacks swap one for the other
     * through replaceViewInContainer.
     */
    private SelectCrewButtonsView bottomView;
    private SelectCrewListView mainView;
    private CrewStatusView autoSearchView;
    private AddressMapView mapView;

    private void initMapView() {
        // The configurator builds the map view with this activity as its MapListener, so marker
        // clicks and crew updates come back here.
        mapView = new AvailableCrewsMapConfigurator().attachMapView(this, this);
        addViewToContainer(R.id.select_crew_activity_map_container, mapView);
    }

    private void initMainView() {
        mainView.setListener(this);
        mainView.initViews();
        addViewToContainer(R.id.select_crew_activity_main_container, mainView);

        // When the list was left collapsed, the sheet is put straight into its collapsed look with
        // no animation. The tabs are hidden, the backdrop and shadow are fully transparent, and
        // the container is shrunk to the height of the drag handle.
        if (CrewCache.getInstance().isVehicleListCollapsed()) {
            applyViewState(SheetState.FULLY_COLLAPSED_VIEW_STATE);
            transparentBackground.setAlpha(0f);
            mainView.hideTabs();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainContainer.getLayoutParams();
            layoutParams.height = mainView.getDraggableViewHeight();
            mainContainer.setLayoutParams(layoutParams);
            bottomView.getShadowView().getBackground().setAlpha(0);
        }

        // Each launch type seeds the list with its matching search state before the first redraw;
        // initAutoSearchView uses the same mapping for the status panel.
        if (launchType.equals(OrderLaunchType.LAUNCH_TYPE_RESTORING_EXISTING_ORDER)) {
            mainView.setOrderState(CrewSearchState.UPDATING_CREATED_ORDER_STATE);
            mainView.onWindowAttached();
        } else if (launchType.equals(OrderLaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER_AUTO_SEARCH)) {
            mainView.setOrderState(CrewSearchState.ORDER_AUTO_SEARCH);
            mainView.onWindowAttached();
        } else if (launchType.equals(OrderLaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER)) {
            mainView.setOrderState(CrewSearchState.SELECTING_AVAILABLE_CREW);
            mainView.onWindowAttached();
        }
    }

    /**
     * The order is over for this screen: the order's data is dropped and the startup sync runs
     * again for the main screen.
     */
    private void restartSync() {
        DataSyncManager.getInstance().stopSync();
        DataSyncManager.getInstance().startSync(ServicesManager.getInstance().getSelectedProgram());
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        context.startActivity(intent);
    }

    /**
     * Records the state and sets the drag direction and bottom extras. Fully expanded lets the
     * sheet be dragged down and hides the call button and shadow. The single-item and collapsed
     * states allow dragging up and show them again. It reaches into bottomView, so that view must
     * exist before the first call.
     */
    private void applyViewState(SheetState state) {
        viewState = state;
        switch (state) {
            case FULLY_EXPANDED_STATE:
                mainView.setDraggableDown();
                bottomView.setCallButtonVisible(false);
                bottomView.setShadowViewVisible(false);
                break;
            case SINGLE_ITEM_STATE:
            case FULLY_COLLAPSED_VIEW_STATE:
                mainView.setDraggableUp();
                bottomView.setCallButtonVisible(true);
                bottomView.setShadowViewVisible(true);
                break;
        }
    }

    private void initBottomView() {
        bottomView.setListener(this);
        // Only a manual-choice launch shows the buttons at start. The other two launch types put
        // autoSearchView in the same container, so exactly one of the two is added for each launch
        // type.
        if (launchType.equals(OrderLaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER)) {
            addViewToContainer(R.id.select_crew_activity_bottom_container, bottomView);
        }
    }

    /**
     * For a restored order or an auto-search launch, the status panel is added at start with its
     * matching state and drawn. For a manual-choice launch it only gets its listener here, and
     * onNeutral or onAutoSearchClicked places it later.
     */
    private void initAutoSearchView() {
        autoSearchView.setListener(this);
        if (launchType.equals(OrderLaunchType.LAUNCH_TYPE_RESTORING_EXISTING_ORDER)) {
            addViewToContainer(R.id.select_crew_activity_bottom_container, autoSearchView);
            autoSearchView.setCurrentViewState(OrderState.RESTORE_EXISTING_ORDER);
            autoSearchView.onWindowAttached();
        } else if (launchType.equals(OrderLaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER_AUTO_SEARCH)) {
            addViewToContainer(R.id.select_crew_activity_bottom_container, autoSearchView);
            autoSearchView.setCurrentViewState(OrderState.AUTO_SEARCH);
            autoSearchView.onWindowAttached();
        }
    }

    private void initCallDriverButton() {
        // The order is read at click time, not at setup, so a crew assigned later is used. Nothing
        // happens when there is no order, no crew or an empty driver phone.
        callDriverButton.setOnClickListener(v -> {
            OrderModel order = OrderManager.getInstance().getOrder();
            CrewCar crew = null;

            if (order != null) {
                crew = order.getCrew();
            }

            if (crew != null && !TextUtils.isEmpty(crew.getDriverPhone())) {
                LinkUtils.callPhone(this, crew.getDriverPhone());
            }
        });
    }

    /**
     * True when a referral link was opened; it cannot be applied while this order is on.
     */
    private boolean hasPendingReferralLink() {
        return ReferralProvider.getInstance().isLinkOpened();
    }

    /**
     * Redraws the list, the status panel and the map with the current order state.
     */
    private void refreshOnResume() {
        mainView.onWindowAttached();
        autoSearchView.onWindowAttached();
        mapView.onWindowAttached();
    }

    /**
     * Runs on create and on each new intent, so a referral link opened while this screen is on top
     * still gets its warning.
     */
    private void showReferralLinkWarning() {
        if (hasPendingReferralLink()) {
            showReferralWarning(getString(R.string.activity_referral_link_warning_current_order));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_crew);

        // An existing order always wins and is restored. Otherwise manual choice needs complete
        // order params, crew choice allowed and available crews; if any one of these fails, auto
        // search is used. Example: no order, complete params, choice allowed, no crews gives
        // LAUNCH_TYPE_CREATING_NEW_ORDER_AUTO_SEARCH.
        launchType = OrderManager.getInstance().hasOrder()
                ? OrderLaunchType.LAUNCH_TYPE_RESTORING_EXISTING_ORDER
                : !OrderManager.getInstance().getOrderParams().isComplete() || !CrewCache.getInstance().isCrewChoiceAllowed()
                || !CrewCache.getInstance().hasAvailableCrews()
                ? OrderLaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER_AUTO_SEARCH
                : OrderLaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER;

        viewState = CrewCache.getInstance().isVehicleListCollapsed() ? SheetState.FULLY_COLLAPSED_VIEW_STATE : SheetState.FULLY_EXPANDED_STATE;

        mainContainer = (ViewGroup) findViewById(R.id.select_crew_activity_main_container);
        rootView = (ViewGroup) findViewById(R.id.select_crew_activity_root_view);
        transparentBackground = findViewById(R.id.select_crew_activity_transparent_black_background);
        callDriverButton = (ImageView) findViewById(R.id.select_crew_activity_call_driver_button);
        callDriverButton.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_phone));

        // All three views are built before any init step because initMainView may call
        // applyViewState, which uses bottomView.
        mainView = new SelectCrewListView(this);
        bottomView = new SelectCrewButtonsView(this);
        autoSearchView = new CrewStatusView(this);

        initMapView();
        initMainView();
        initBottomView();
        initAutoSearchView();
        initCallDriverButton();
        showReferralLinkWarning();
        // Applied last, so the drag direction and bottom extras match viewState once every view is
        // in its container.
        applyViewState(viewState);

        // When the push provider reports client news to handle, the news screen is opened on top
        // of this one.
        if (PushProvider.getInstance().handleClientNews()) {
            NewsActivity.openNewsFromPush(this);
        }
    }

    @Override
    protected void onDestroy() {
        // mapView is nulled after the map is released; the callbacks that may arrive later check
        // it for null before use.
        mapView.releaseMap();
        mapView = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showReferralLinkWarning();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshOnResume();
    }

    @Override
    public void onAddressSelected() {
    }

    @Override
    public void onTouchDown() {

    }

    @Override
    public void onTouchUp() {

    }

    @Override
    public void onDraggableTouch(MotionEvent event, View mainLayoutLinearLayout, View bottomSpaceView, View layoutStatusBg,
                                 View selectCrewList, View topMainLayoutMargin) {
        // AnimationUtils moves the sheet with the finger and returns the state it would settle in.
        SheetState state = AnimationUtils.handleSheetTouch(event, bottomView, mainContainer, rootView, mainLayoutLinearLayout, selectCrewList, this, viewState);

        // The single-item card needs a chosen crew; without one the sheet falls back to collapsed.
        if (state == SheetState.SINGLE_ITEM_STATE && !OrderManager.getInstance().hasCrew()) {
            state = SheetState.FULLY_COLLAPSED_VIEW_STATE;
        }

        // Moves only animate; the state is committed when the finger lifts.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return;
        }

        switch (state) {
            case FULLY_COLLAPSED_VIEW_STATE:
                hideCrewPanel(bottomSpaceView, layoutStatusBg, selectCrewList);
                break;
            case SINGLE_ITEM_STATE:
                showCrewPanel(mainLayoutLinearLayout, bottomSpaceView, layoutStatusBg, selectCrewList, topMainLayoutMargin);
                break;
            case FULLY_EXPANDED_STATE:
                showCrewList(mainLayoutLinearLayout, bottomSpaceView, layoutStatusBg, topMainLayoutMargin);
                break;
        }
    }

    @Override
    public void onCrewUnavailable() {
        if (mainView != null) {
            mainView.setOrderState(CrewSearchState.SELECTING_AVAILABLE_CREW);
            mainView.onWindowAttached();
            // Keeps the swipe cards in view if the sheet was showing a single crew.
            if (viewState == SheetState.SINGLE_ITEM_STATE) {
                mainView.showSwipeStack();
            }
        }

        if (bottomView != null) {
            // Swaps the status panel back to the manual-choice buttons so another crew can be
            // picked.
            replaceViewInContainer(R.id.select_crew_activity_bottom_container, bottomView);
        }

        if (mapView != null) {
            mapView.setMarkersDisplayingType(MarkerDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
            mapView.setMapUserInteractionEnabled(true);
            mapView.onWindowAttached();
        }
    }

    @Override
    public void onCrewArrivingNotified() {
        if (autoSearchView != null) {
            replaceViewInContainer(R.id.select_crew_activity_bottom_container, autoSearchView);
        }

        OrderModel order = OrderManager.getInstance().getOrder();
        CrewCar crew = null;

        if (order != null) {
            crew = order.getCrew();
        }

        if (crew != null && mainView != null) {
            mainView.setOrderState(CrewSearchState.UPDATING_CREATED_ORDER_STATE);
            mainView.onWindowAttached();
        }

        if (crew != null && !TextUtils.isEmpty(crew.getDriverPhone()) && callDriverButton != null) {
            callDriverButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCrewArriving() {
        // The map shows the ordered crew and the departure address, and it stays touchable.
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MarkerDisplayMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
            mapView.setMapUserInteractionEnabled(true);
            mapView.onWindowAttached();
        }
    }

    @Override
    public void onCrewArrived() {
        // Same map as onCrewArriving, plus the same list refresh and call-button rule as
        // onCrewArrivingNotified.
        if (mapView != null) {
            mapView.setMapUserInteractionEnabled(true);
            mapView.setMarkersDisplayingType(MarkerDisplayMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
            mapView.onWindowAttached();
        }

        OrderModel order = OrderManager.getInstance().getOrder();
        CrewCar crew = null;

        if (order != null) {
            crew = order.getCrew();
        }

        if (crew != null && mainView != null) {
            mainView.setOrderState(CrewSearchState.UPDATING_CREATED_ORDER_STATE);
            mainView.onWindowAttached();
        }

        if (crew != null && !TextUtils.isEmpty(crew.getDriverPhone()) && callDriverButton != null) {
            callDriverButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCrewOnTheWay() {
        // Once the ride is under way, the map switches to the arrival address, the distance is
        // hidden and calling the driver is no longer offered.
        if (mainView != null) {
            mainView.hideDistance();
        }
        if (mapView != null) {
            mapView.setMapUserInteractionEnabled(true);
            mapView.setMarkersDisplayingType(MarkerDisplayMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
            mapView.onWindowAttached();
        }

        if (callDriverButton != null) {
            callDriverButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCalculationCompleted() {
        // All three completion callbacks end the screen the same way: the list state is dropped,
        // FinishOrderActivity is opened and this activity finishes.
        if (mainView != null) {
            mainView.setOrderState(null);
        }
        FinishOrderActivity.start(this);
        finish();
    }

    @Override
    public void onPayTypeDefined() {
        if (mainView != null) {
            mainView.setOrderState(null);
        }
        FinishOrderActivity.start(this);
        finish();
    }

    @Override
    public void onTripCompleted() {
        if (mainView != null) {
            mainView.setOrderState(null);
        }
        FinishOrderActivity.start(this);
        finish();
    }

    @Override
    public void onRestoreOrder() {
        // While an order is restored, the map is locked and shows the ordered crew with the
        // departure address.
        if (mapView != null) {
            mapView.setMapUserInteractionEnabled(false);
            mapView.setMarkersDisplayingType(MarkerDisplayMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
            mapView.onWindowAttached();
        }
    }

    @Override
    public void hideCrewPanel(View mainLayoutLinearLayout, View bottomSpaceView, View selectCrewList) {
        // Passing true lets the no-available-crews text show under the collapsed sheet when the
        // list is empty.
        onListExpandedChanged(true);

        applyViewState(SheetState.FULLY_COLLAPSED_VIEW_STATE);
        AnimationUtils.collapseSheetViews(mainContainer, mainLayoutLinearLayout, bottomSpaceView, bottomView.getShadowView(), selectCrewList, transparentBackground);
    }

    @Override
    public void showCrewList(View mainLayoutLinearLayout, View bottomSpaceView, View selectCrewList, View topMainLayoutMargin) {
        onListExpandedChanged(false);
        // The previous state is read before applyViewState overwrites it, so the expand animation
        // knows where it starts; showCrewPanel does the same.
        SheetState state = viewState;
        applyViewState(SheetState.FULLY_EXPANDED_STATE);
        AnimationUtils.expandSheetViews(bottomView, mainContainer, rootView, mainLayoutLinearLayout, bottomSpaceView, selectCrewList, bottomView.getShadowView(), this, topMainLayoutMargin, transparentBackground, state);
    }

    @Override
    public void showCrewPanel(View mainLayoutLinearLayout, View bottomSpaceView, View selectCrewList, View topMainLayoutMargin, View layoutStatusBg) {
        onListExpandedChanged(false);
        SheetState state = viewState;
        applyViewState(SheetState.SINGLE_ITEM_STATE);
        AnimationUtils.showSingleItemViews(mainContainer, mainLayoutLinearLayout, bottomSpaceView, selectCrewList, topMainLayoutMargin, bottomView.getShadowView(), layoutStatusBg, transparentBackground, state);
    }

    @Override
    public void onListExpandedChanged(boolean visible) {
        List<CrewCar> crews = mainView.getCurrentAvailableCrews();
        // Null and empty lists count alike. The text shows only when visible is true and no crew
        // is listed: true with 0 crews shows it, true with 3 crews hides it.
        boolean isEmpty = crews == null || crews.size() == 0;
        bottomView.setNoAvailableCrewTextViewVisible(visible && isEmpty);
    }

    @Override
    public void setButtonsVisibility(int visibility) {
        mainContainer.setVisibility(visibility);
    }

    @Override
    public void onMarkerClick(Integer crewId) {
        // The marker id is compared against each cached crew's stable id. A match becomes the
        // order's crew, the swipe stack is shown and the list and map are redrawn.
        List<CrewCar> crews = CrewCache.getInstance().getCrews();

        if (crews == null || crews.isEmpty() || crewId == null) {
            return;
        }

        for (CrewCar crew : crews) {
            if (crew.getStableId() == crewId) {
                OrderManager.getInstance().setCrew(crew);
                mainView.showSwipeStack();
                mainView.onWindowAttached();
                mapView.onWindowAttached();

                // Each matching crew also ends the analytics session.
                AnalyticsManager.getInstance().trackSessionEnd();
            }
        }
    }

    @Override
    public void onCrewSelected(CrewCar crew) {
        // The map is redrawn so it reflects the newly chosen crew.
        OrderManager.getInstance().setCrew(crew);

        if (mapView != null) {
            mapView.onWindowAttached();
        }
    }

    @Override
    public void onLocationReceived(LocationCallbackWrapper locationCallbackWrapper, boolean changed) {

    }

    @Override
    public void onCallClicked() {
        // With a crew chosen, the call goes through the availability check in onNeutral; with
        // none, auto search starts instead.
        if (OrderManager.getInstance().hasCrew()) {
            onNeutral();
        } else {
            onAutoSearchClicked();
        }
    }

    @Override
    public void onNeutral() {
        if (mainView != null) {
            mainView.setOrderState(CrewSearchState.UPDATING_CREATED_ORDER_STATE);
            mainView.onWindowAttached();
        }

        if (autoSearchView != null) {
            OrderModel order = OrderManager.getInstance().getOrder();
            // A missing order counts as id 0. Zero selects the availability check for a new order;
            // any other id selects the check for an existing order.
            long orderId = order == null ? 0 : order.getId();
            if (orderId != 0) {
                autoSearchView.setCurrentViewState(OrderState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
            } else {
                autoSearchView.setCurrentViewState(OrderState.CHECKING_CREW_AVAILABILITY);
            }

            replaceViewInContainer(R.id.select_crew_activity_bottom_container, autoSearchView);
        }
    }

    @Override
    public void onAutoSearchClicked() {
        if (mainView != null) {
            mainView.setOrderState(CrewSearchState.ORDER_AUTO_SEARCH);
            mainView.onWindowAttached();
        }

        if (autoSearchView != null) {
            // The panel is placed in the container before its state is set and it is redrawn. The
            // order-id rule is the same as in onNeutral.
            replaceViewInContainer(R.id.select_crew_activity_bottom_container, autoSearchView);
            OrderModel order = OrderManager.getInstance().getOrder();
            long orderId = order == null ? 0 : order.getId();
            if (orderId != 0) {
                autoSearchView.setCurrentViewState(OrderState.AUTO_SEARCH_FOR_EXISTING_ORDER);
            } else {
                autoSearchView.setCurrentViewState(OrderState.AUTO_SEARCH);
            }
            autoSearchView.onWindowAttached();
        }

        if (mapView != null) {
            // During auto search the map shows a ripple at the departure address with the crews
            // and ignores touches.
            mapView.setMarkersDisplayingType(MarkerDisplayMode.DEPARTURE_ADDRESS_WITH_RIPPLE_ANIMATION_AND_CREWS);
            mapView.setMapUserInteractionEnabled(false);
            mapView.onWindowAttached();
        }
    }

    /**
     * Drops the order and stops the sync without restarting it. A manual-choice launch just
     * finishes, a restored order reopens MainActivity first, and an auto-search launch returns
     * without finishing.
     */
    public void onSubmit() {
        OrderManager.getInstance().clearOrder();
        DataSyncManager.getInstance().stopSync();

        if (launchType.equals(OrderLaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER)) {

        } else if (launchType.equals(OrderLaunchType.LAUNCH_TYPE_RESTORING_EXISTING_ORDER)) {
            MainActivity.start(this);
        } else {
            return;
        }

        finish();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onCrewsUpdated() {
        if (mapView != null) {
            mapView.onWindowAttached();
        }
    }

    @Override
    public void onOrderAborted() {
        // Unlike onOrderCancelled, the order is not cleared here. The sync restarts and the screen
        // finishes for every launch type.
        restartSync();
        if (launchType.equals(OrderLaunchType.LAUNCH_TYPE_RESTORING_EXISTING_ORDER)) {
            MainActivity.start(this);
        }
        finish();
    }

    @Override
    public void onOrderCancelled() {
        // The order is cleared before the sync restarts. The screen finishes for every launch
        // type, reopening MainActivity only after a restored order.
        OrderManager.getInstance().clearOrder();

        restartSync();

        if (launchType.equals(OrderLaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER)) {

        } else if (launchType.equals(OrderLaunchType.LAUNCH_TYPE_RESTORING_EXISTING_ORDER)) {
            MainActivity.start(this);
        }

        finish();
    }

    @Override
    public void onOrderCreateFailed() {
        // The order is kept. The sync restarts and the screen finishes for every launch type,
        // reopening MainActivity after a restored order.
        restartSync();

        if (launchType.equals(OrderLaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER)) {

        } else if (launchType.equals(OrderLaunchType.LAUNCH_TYPE_RESTORING_EXISTING_ORDER)) {
            MainActivity.start(this);
        }

        finish();
    }

    @Override
    public void onAutoSearchStarted() {
        // Same map and list setup as onAutoSearchClicked, without touching the bottom panel.
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MarkerDisplayMode.DEPARTURE_ADDRESS_WITH_RIPPLE_ANIMATION_AND_CREWS);
            mapView.setMapUserInteractionEnabled(false);
            mapView.onWindowAttached();
        }

        if (mainView != null) {
            mainView.setOrderState(CrewSearchState.ORDER_AUTO_SEARCH);
            mainView.onWindowAttached();
        }
    }

    @Override
    public void onAutoSearchCanceled() {
        OrderManager.getInstance().clearOrder();
        restartSync();

        // Both new-order launch types just finish, and a restored order reopens MainActivity
        // first.
        if (launchType.equals(OrderLaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER)) {

        } else if (launchType.equals(OrderLaunchType.LAUNCH_TYPE_RESTORING_EXISTING_ORDER)) {
            MainActivity.start(this);
        } else if (launchType.equals(OrderLaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER_AUTO_SEARCH)) {

        } else {
            return;
        }

        finish();
    }

    @Override
    public void onCityOffer() {

    }

    @Override
    public void onCheckingAvailability() {
        if (mapView != null) {
            // The availability check still shows the available crews but locks the map.
            mapView.setMarkersDisplayingType(MarkerDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
            mapView.setMapUserInteractionEnabled(false);
            mapView.onWindowAttached();
        }
    }

    @Override
    public void onCheckingCanceled() {
        OrderManager.getInstance().clearOrder();
        restartSync();

        // An auto-search launch clears the order and restarts the sync but stays open, returning
        // before finish.
        if (launchType.equals(OrderLaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER)) {

        } else if (launchType.equals(OrderLaunchType.LAUNCH_TYPE_RESTORING_EXISTING_ORDER)) {
            MainActivity.start(this);
        } else {
            return;
        }

        finish();
    }

    @Override
    public void onCrewAvailable() {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MarkerDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
            mapView.setMapUserInteractionEnabled(false);
            // Zoom is reset once a crew is available, and the map stays locked.
            mapView.resetZoom();
            mapView.onWindowAttached();
        }
    }

    @Override
    public void onBackPressed() {
        // The status view may consume the back press itself
        if (autoSearchView.handleBackPressed()) {
            return;
        }

        // super.onBackPressed is never called. A manual-choice launch finishes, a restored order
        // reopens MainActivity and finishes, and an auto-search launch ignores the press. Order
        // updates stop only on the paths that finish.
        if (launchType.equals(OrderLaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER)) {

        } else if (launchType.equals(OrderLaunchType.LAUNCH_TYPE_RESTORING_EXISTING_ORDER)) {
            MainActivity.start(this);
        } else {
            return;
        }

        finish();
        OrderManager.getInstance().stopOrderUpdates();
    }
}

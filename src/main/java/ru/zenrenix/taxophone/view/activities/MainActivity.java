/*
 * The main map screen, where the user picks departure and arrival addresses and starts a crew
 * search. onCreate builds the map view and the order panel, then starts three Rx streams. One
 * leaves for the order screens when an order is active or completed. One routes to registration,
 * privacy or news screens after the initial profile load. One combines startup data to decide on
 * service-status or outdated-version dialogs. All subscriptions live in one CompositeSubscription
 * that is cleared in onDestroy. Map and panel callbacks arrive through the listener interfaces and
 * mostly forward the selected route stage to the map view, while touch callbacks hide the panel
 * during map drags.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.util.HashMap;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.addresses.AddressCache;
import ru.zenrenix.taxophone.provider.crews.CrewCache;
import ru.zenrenix.taxophone.provider.about.AboutManager;
import ru.zenrenix.taxophone.provider.history.TimedRecord;
import ru.zenrenix.taxophone.provider.info.InfoRepository;
import ru.zenrenix.taxophone.provider.info.record.JsonRecord;
import ru.zenrenix.taxophone.provider.location.support.LocationCallbackWrapper;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;
import ru.zenrenix.taxophone.provider.profile.ReferralProvider;
import ru.zenrenix.taxophone.provider.push_provider.PushProvider;
import ru.zenrenix.taxophone.provider.services.ServicesManager;
import ru.zenrenix.taxophone.provider.config.model.GeoObject;
import ru.zenrenix.taxophone.provider.session.AuthManager;
import ru.zenrenix.taxophone.provider.sources.Validatable;
import ru.zenrenix.taxophone.provider.sync.DataSyncManager;
import ru.zenrenix.taxophone.provider.time.TimeSync;
import ru.zenrenix.taxophone.utils.PhoneUtils;
import ru.zenrenix.taxophone.view.activities.base.SimpleBaseActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.dialogs.CallAndExitDialog;
import ru.zenrenix.taxophone.view.dialogs.CityOfferDialog;
import ru.zenrenix.taxophone.view.dialogs.DeprecatedVersionDialog;
import ru.zenrenix.taxophone.view.view.MainMenuView;
import ru.zenrenix.taxophone.view.view.mapconfig.LocationMapConfigurator;
import ru.zenrenix.taxophone.view.view.map.AddressMapView;
import ru.zenrenix.taxophone.view.view.model.GeoPoint;
import ru.zenrenix.taxophone.view.view.model.RoutePointStage;
import ru.zenrenix.taxophone.view.view.model.SelectionStep;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class MainActivity extends SimpleBaseActivity implements DeprecatedVersionDialog.DeprecatedVersionListener, CallAndExitDialog.CallAndExitListener, MainMenuView.MainMenuListener, AddressMapView.MapListener {
    private ImageView logoView;
    private MainMenuView orderPanel;
    private Handler handler;
    private Runnable resetRunnable;
    /**
     * True from the first touch-down of a drag until resetRunnable runs. It stops repeated
     * touch-downs from collapsing the panel again, and it makes onResume re-expand a panel that
     * was left collapsed.
     */
    private boolean resetPending = false;

    private AddressMapView mapFragment;
    /**
     * Holds every Rx subscription started here, so clearing it in onDestroy stops callbacks from
     * reaching a destroyed activity.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * combineLatest emits only after each of the three sources has emitted at least once, and
     * again whenever any of them emits, so the startup checks can run more than once. Errors are
     * only logged.
     */
    private void loadStartupData() {
        Subscription subscription = Observable.combineLatest(
                InfoRepository.getInstance().getInfoSubject(),
                AboutManager.getInstance().getSubject(),
                DataSyncManager.getInstance().getConnectionSubject(),
                (customization, taxiCompany, serverTimeCheck) -> {
                    // The three values travel in a map keyed by name; these keys must match the
                    // ones read and cast in the subscriber below.
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("customization", customization);
                    data.put("taxiCompanyTimestamped", taxiCompany);
                    data.put("serverTimeCheckSucceed", serverTimeCheck);
                    return data;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> handleStartupData(
                        (JsonRecord) data.get("customization"),
                        (TimedRecord) data.get("taxiCompanyTimestamped"),
                        (Boolean) data.get("serverTimeCheckSucceed")
                    ), throwable -> {
                        AppLogger.getInstance().logError(throwable);
                    }
                );

        subscriptions.add(subscription);
    }

    /**
     * The checks run in a fixed order, and the first match returns: registration, then changed
     * credentials (only for a device that already has an id), then pending push news. Only when
     * none match and the loading flag is set does it clear the flag and start a crew search. It
     * stops the map's address subscription before leaving for registration or news.
     */
    private void routeAfterStartup() {
        Subscription subscription = DataSyncManager.getInstance().observeInitialProfileLoading().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(profileLoaded -> {
            AuthManager authManager = AuthManager.getInstance();

            if (authManager.needsRegistration()) {
                mapFragment.unsubscribeAddress();
                AuthActivity.start(this);

                return;
            }

            if (authManager.hasDeviceId() && authManager.hasCredentialsChanged()) {
                PrivacyVersionUpdatedActivity.launch(this);
                return;
            }

            if (PushProvider.getInstance().handleClientNews()) {
                mapFragment.unsubscribeAddress();
                NewsActivity.openNewsFromPush(MainActivity.this);
                return;
            }

            if (authManager.isLoading()) {
                authManager.setLoading(false);
                onFindCrewRequested();
            }
        });

        subscriptions.add(subscription);
    }

    /**
     * Runs on every profile emission. An active order opens crew selection and a completed order
     * opens the finish screen, and this activity finishes in both cases.
     */
    private void routeOrderState() {
        Subscription subscription = DataSyncManager.getInstance().getProfileSubject().observeOn(AndroidSchedulers.mainThread()).subscribe(
            profile -> {

                if (OrderManager.getInstance().isActiveOrder()) {
                    SelectCrewActivity.start(this);
                } else if (OrderManager.getInstance().isCompletedOrder()) {
                    FinishOrderActivity.start(this);
                } else {
                    // With no order, returning here skips finish() so the main screen stays open.
                    return;
                }
                finish();
            },
            throwable -> {
                AppLogger.getInstance().logError(throwable);
            }
        );

        subscriptions.add(subscription);
    }

    private void showDeprecatedVersionDialog() {
        DeprecatedVersionDialog deprecatedDialog = new DeprecatedVersionDialog();
        deprecatedDialog.setListener(this);
        deprecatedDialog.show(getSupportFragmentManager(), "DEPRECATED_VERSION_DIALOG_TAG");
    }

    /**
     * The map view is added first, then the panel in the departure step. The map is then centred
     * from any saved first address, and a single location request later fills in the position and
     * the city offer.
     */
    private void setupMainScreen() {
        isReferralValid();
        loadMenuLogo();

        if (mapFragment != null) {
            addViewToContainer(R.id.main_activity_map_view_container, mapFragment);
        }

        orderPanel.setDisplayingType(SelectionStep.SELECTING_DEPARTURE_ADDRESS);
        addViewToContainer(R.id.main_activity_view_container, orderPanel);

        // Passing null lets an existing first address centre the map before any location fix
        // arrives; with no saved address the map does not move.
        MainActivity.this.updateMapPosition((Location) null);

        orderPanel.setAddressesLoading(true);

        requestSingleLocation(new LocationCallbackWrapper(new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                orderPanel.setAddressesLoading(false);

                Location location = locationResult.getLastLocation();

                // With an active referral route, the city is offered for the route's location and
                // the map is not moved to the device position.
                if (ReferralProvider.getInstance().isRouteActive()) {
                    showCityOffer(ReferralProvider.getInstance().getRouteInfo().getLocation());
                } else {
                    showCityOffer(location);
                    updateMapPosition(location);
                }
            }
        }), true);
    }

    /**
     * getIdentifier returns 0 when no drawable named icon_menu exists; the launcher icon is then
     * used and a shadow background is added. Glide loads the image as a centre-cropped bitmap, and
     * setResource is overridden to show it as a circle.
     */
    private void loadMenuLogo() {
        int resId = getResources().getIdentifier("icon_menu", "drawable", getPackageName());

        if (resId == 0) {
            resId = R.drawable.ic_launcher;
            logoView.setBackgroundResource(R.drawable.shape_menu_logo_shadow);
        }

        Glide.with(this)
                .load(resId)
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(logoView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                        drawable.setCircular(true);
                        logoView.setImageDrawable(drawable);
                    }
                });
    }

    private void resetToDeparture() {
        selectDepartureAddress();
        orderPanel.onWindowAttached();
    }

    /**
     * Crew selection opens only when the check callback reports authorized, after the map is reset
     * to departure. The panel gets true here, the opposite of the false set in onFindCrewRequested
     * before the search started.
     */
    private void subscribeCrewSelection() {
        runOrderChecks(isAuthorized -> {
            if (isAuthorized) {
                selectDepartureAddress();
                SelectCrewActivity.start(this);
            }
        });

        orderPanel.setTabsAndButtonLoading(true);
    }

    /**
     * mapFragment is set to null in onDestroy, so this guard turns late calls into no-ops.
     */
    private void selectDepartureAddress() {
        if (mapFragment == null || orderPanel == null) {
            return;
        }

        mapFragment.setAddressTypeToSelectByMoving(RoutePointStage.DEPARTURE);
        mapFragment.moveToAddressByType(RoutePointStage.DEPARTURE);
        orderPanel.setDisplayingType(SelectionStep.SELECTING_DEPARTURE_ADDRESS);
    }

    /**
     * Restores the panel with the same true value as the success path before showing the error
     * toast.
     */
    private void showCreateOrderError() {
        orderPanel.setTabsAndButtonLoading(true);

        Toast.makeText(this, R.string.available_crews_status_create_order_error_message, Toast.LENGTH_LONG).show();
    }

    private void startExitActivity() {
        Intent intent = new Intent(this, ExitActivity.class);
        // CLEAR_TOP removes any activities above an existing ExitActivity in the task and brings
        // it forward.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    /**
     * No dialog appears when no nearest city is found. The dialog cannot be cancelled, so the user
     * must accept the city or choose another, and both paths finish this activity.
     */
    private void showCityOffer(Location location) {
        final GeoObject city = ServicesManager.getInstance().findNearestCity(location);

        if (city == null) {
            return;
        }

        final CityOfferDialog cityDialog = new CityOfferDialog();

        cityDialog.setListener(new CityOfferDialog.CityOfferListener() {
            @Override
            public void onCityAccepted() {
                applyCity(city);
            }

            @Override
            public void onSelectCity() {
                goToInitial();
            }
        });

        cityDialog.setCity(city.getName());
        cityDialog.setCancelable(false);
        cityDialog.showSafely(getSupportFragmentManager(), "CITY_OFFER_DIALOG_TAG", MainActivity.this);
    }

    // The company phone is offered only when the service itself is unavailable.
    private void handleWorkStatus(JsonRecord.WorkStatus workStatus, String phone) {
        // The three listed cases set the phone and then fall through into default, so every status
        // shows the dialog. For example, ServiceClosedForNonpayment passes the phone, and any
        // other status passes null.
        String remotePhone = null;

        switch (workStatus) {
            case TemorarilyUnavailable:
            case ServiceClosedForNonpayment:
            case ServiceAbandonedApplication:
                remotePhone = phone;
            default:
                showCallAndExitDialog(workStatus, remotePhone);
        }
    }

    /**
     * An ambiguous city sends the user to program selection with the reset flag. Otherwise the
     * city and its single program are selected, data is refreshed, and the initial screen
     * restarts. Both branches finish this activity.
     */
    private void applyCity(GeoObject city) {
        ServicesManager.getInstance().setCurrentCity(city);

        if (ServicesManager.getInstance().hasAmbiguousCity()) {
            SelectVtmActivity.startResetFlag(this);
        } else {
            ServicesManager.getInstance().selectCity(city);
            ServicesManager.getInstance().selectSingleProgram();

            DataSyncManager.getInstance().refresh();

            InitialActivity.start(MainActivity.this);
        }

        finish();
    }

    /**
     * Clears the service selection and refreshes sync data before restarting the initial flow.
     */
    private void goToInitial() {
        ServicesManager.getInstance().reset();
        DataSyncManager.getInstance().refresh();

        InitialActivity.start(MainActivity.this);
        finish();
    }

    /**
     * The order's first address takes priority over the location. For example, with a saved
     * departure and a GPS fix, the camera goes to the departure. When both are null, or the map
     * has been released, nothing moves.
     */
    private void updateMapPosition(Location location) {
        AddressItem addressItem = OrderManager.getInstance().getOrderState().getFirstAddress();
        GeoPoint center = null;

        if (addressItem != null) {
            center = new GeoPoint(addressItem);
        } else if (location != null) {
            center = new GeoPoint(location);
        }

        if (mapFragment != null && center != null) {
            mapFragment.moveCamera(center, true, true);
            mapFragment.setMapInitialPosition(center);
        }
    }

    /**
     * The status code and phone (possibly null) travel as fragment arguments under these keys. The
     * dialog cannot be cancelled, so the user must pick one of its actions.
     */
    private void showCallAndExitDialog(JsonRecord.WorkStatus workStatus, String phone) {
        Bundle bundle = new Bundle();
        bundle.putInt("workStatus", workStatus.getCode());
        bundle.putString("phone", phone);
        CallAndExitDialog dialog = new CallAndExitDialog();
        dialog.setListener(this);
        dialog.setCancelable(false);
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "CALL_AND_EXIT_DIALOG_TAG");
    }

    /**
     * The phone is the first entry that splitPhones returns for the company's phones, or null when
     * the company record is invalid or empty. A failed server time check is treated as
     * TemorarilyUnavailable before any validity check. Invalid customization or company data does
     * nothing. Status Ok only checks version compatibility, and any other status shows the
     * call-and-exit dialog.
     */
    private void handleStartupData(JsonRecord customization, TimedRecord taxiCompanyTimestamped, Boolean serverTimeCheckSucceed) {
        boolean isCustomizationValid = Validatable.isValid(customization);
        boolean isTaxiCompanyValid = Validatable.isValid(taxiCompanyTimestamped);

        String phone = isTaxiCompanyValid && taxiCompanyTimestamped.getItem() != null
                ? (PhoneUtils.splitPhones(taxiCompanyTimestamped.getItem().getPhones()))[0] : null;
        JsonRecord.WorkStatus workStatus = JsonRecord.WorkStatus.TemorarilyUnavailable;

        if (!serverTimeCheckSucceed) {
            handleWorkStatus(workStatus, phone);
            return;
        }

        if (!isCustomizationValid || !isTaxiCompanyValid) {
            return;
        }

        workStatus = customization.getWorkStatus();

        switch (workStatus) {
            case Ok:
                if (!DataSyncManager.isVersionCompatible(MainActivity.this)) {
                    showDeprecatedVersionDialog();
                }

                return;
            default:
                handleWorkStatus(workStatus, phone);
        }
    }

    @Override
    public void onChangeSelection() {
        goToInitial();
    }

    /**
     * Starts the exit screen, sets result code 1 and finishes.
     */
    public void finishWithResult() {
        startExitActivity();
        setResult(1);
        finish();
    }

    @Override
    public void onMarkerClick(Integer orderId) {

    }

    @Override
    public void onCall(String phone) {
        // Dials the number, then leaves through the exit screen.
        PhoneUtils.call(this, phone);
        finishWithResult();
    }

    @Override
    public void onLocationReceived(LocationCallbackWrapper callbackWrapper, boolean use) {
        // A null wrapper is ignored; otherwise location updates are subscribed through the base
        // class.
        if (callbackWrapper == null) {
            return;
        }
        subscribeLocation(callbackWrapper, use);
    }

    /**
     * Enables map dragging and the current-location button for the chosen stage, then moves to
     * that stage's address. onWindowAttached runs last, after the state is set.
     */
    @Override
    public void onStageSelected(RoutePointStage stage) {
        mapFragment.setShouldShowFindCurrentLocationButton(true);
        mapFragment.setAddressTypeToSelectByMoving(stage);
        mapFragment.setMapUserInteractionEnabled(true);
        mapFragment.moveToAddressByType(stage);

        mapFragment.onWindowAttached();
    }

    /**
     * The drawer unlocks only in the two address steps. The requirements step uses ADJUST_RESIZE
     * so the layout shrinks above the keyboard, while every other step pans.
     */
    @Override
    public void onSelectionStepChanged(SelectionStep selectionStep) {
        int softInputMode;
        Window window;

        switch (selectionStep) {
            case SELECTING_DEPARTURE_ADDRESS:
            case SELECTING_ARRIVAL_ADDRESS:
                unlockDrawerMenu();
                window = MainActivity.this.getWindow();
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
                break;
            case SELECTING_REQUIREMENTS:
                lockDrawerMenu();
                window = MainActivity.this.getWindow();
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
                break;
            default:
                lockDrawerMenu();
                window = MainActivity.this.getWindow();
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
                break;
        }
        window.setSoftInputMode(softInputMode);
    }

    @Override
    public void onReferralChanged() {
        AddCardActivity.start(this);
    }

    /**
     * Suggested-address mode: dragging and the location button are off, so the map only shows the
     * arrival point it moves to.
     */
    @Override
    public void onArrivalSuggestedRequested() {
        mapFragment.setShouldShowFindCurrentLocationButton(false);
        mapFragment.setMapUserInteractionEnabled(false);
        mapFragment.setAddressTypeToSelectByMoving(RoutePointStage.ARRIVAL);
        mapFragment.onWindowAttached();
        mapFragment.moveToAddressByType(RoutePointStage.ARRIVAL);
    }

    /**
     * Same as the arrival variant, but for the departure point.
     */
    @Override
    public void onDepartureSuggestedRequested() {
        mapFragment.setShouldShowFindCurrentLocationButton(false);
        mapFragment.setMapUserInteractionEnabled(false);
        mapFragment.setAddressTypeToSelectByMoving(RoutePointStage.DEPARTURE);
        mapFragment.onWindowAttached();
        mapFragment.moveToAddressByType(RoutePointStage.DEPARTURE);
    }

    @Override
    public void onCancel() {
        orderPanel.onWindowAttached();
    }

    /**
     * Unlike the departure request, this does not move the camera to the arrival address.
     */
    @Override
    public void onArrivalAddressRequested() {
        mapFragment.setShouldShowFindCurrentLocationButton(true);
        mapFragment.setAddressTypeToSelectByMoving(RoutePointStage.ARRIVAL);
        mapFragment.setMapUserInteractionEnabled(true);
        mapFragment.onWindowAttached();
    }

    @Override
    public void onDepartureAddressRequested() {
        mapFragment.setShouldShowFindCurrentLocationButton(true);
        mapFragment.setAddressTypeToSelectByMoving(RoutePointStage.DEPARTURE);
        mapFragment.moveToAddressByType(RoutePointStage.DEPARTURE);
        mapFragment.setMapUserInteractionEnabled(true);
        mapFragment.onWindowAttached();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. Only that result for request 421 hides the payment options;
        // every other result is ignored.
        if (requestCode == 421 && resultCode == -1) {
            if (this.orderPanel != null) {
                this.orderPanel.hidePaymentOptions();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The panel gets the first chance to consume back, for example to step back within address
        // selection.
        if (orderPanel == null || !orderPanel.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * The map and panel must exist before setupMainScreen and the subscriptions, which use them
     * directly. resetRunnable is the delayed restore that onTouchUp schedules.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout(R.layout.activity_main);

        if (ReferralProvider.getInstance().isRouteActive()) {
            handlePendingOrders();
        }

        logoView = (ImageView) findViewById(R.id.taxi_company_logo);

        mapFragment = new LocationMapConfigurator().attachMapView(this, this);
        orderPanel = new MainMenuView(this);
        orderPanel.setListener(this);

        handler = new Handler();
        resetRunnable = () -> {
            orderPanel.expandMenu();
            resetPending = false;
        };

        setupMainScreen();

        routeOrderState();
        routeAfterStartup();

        loadStartupData();
    }

    /**
     * Subscriptions are cleared before the map is released, and mapFragment is then set to null so
     * the null-guarded helpers skip it.
     */
    @Override
    protected void onDestroy() {
        AppLogger.getInstance().logMessage(MainActivity.class, "onDestroy");

        subscriptions.clear();

        mapFragment.releaseMap();

        mapFragment = null;

        super.onDestroy();
    }

    /**
     * A re-delivered intent resets selection to departure. With an active referral route, it also
     * handles pending orders and refreshes the panel.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        isReferralValid();

        mapFragment.setAddressTypeToSelectByMoving(RoutePointStage.DEPARTURE);
        orderPanel.setDisplayingType(SelectionStep.SELECTING_DEPARTURE_ADDRESS);

        if (ReferralProvider.getInstance().isRouteActive()) {
            handlePendingOrders();
            if (orderPanel != null) {
                orderPanel.onWindowAttached();
            }
        }
    }

    /**
     * Cancels any scheduled restore and expands the panel immediately, so it is not left collapsed
     * in the background. resetPending stays set, so onResume expands it again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        handler.removeCallbacks(resetRunnable);
        orderPanel.expandMenu();
        orderPanel.resetAddressSelection();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (orderPanel != null) {
            if (resetPending) {
                orderPanel.expandMenu();
            }

            orderPanel.onWindowAttached();
        }

        if (mapFragment != null) {
            mapFragment.onWindowAttached();
        }

        updateDrawerMenu();
    }

    /**
     * Address updates are subscribed here and unsubscribed in onStop. A stage stored in
     * AddressCache elsewhere is applied once and then cleared, so later starts keep the current
     * selection.
     */
    @Override
    protected void onStart() {
        super.onStart();

        mapFragment.subscribeAddress();

        RoutePointStage selectRoutePointStage = AddressCache.getInstance().getListener();

        if (selectRoutePointStage != null) {
            switch (selectRoutePointStage) {
                case DEPARTURE:
                    orderPanel.setDisplayingType(SelectionStep.SELECTING_DEPARTURE_ADDRESS);
                    mapFragment.setAddressTypeToSelectByMoving(RoutePointStage.DEPARTURE);
                    mapFragment.moveToAddressByType(RoutePointStage.DEPARTURE);
                    break;
                case ARRIVAL:
                    orderPanel.setDisplayingType(SelectionStep.SELECTING_ARRIVAL_ADDRESS);
                    mapFragment.setAddressTypeToSelectByMoving(RoutePointStage.ARRIVAL);
                    mapFragment.moveToAddressByType(RoutePointStage.ARRIVAL);
                    break;
            }

            mapFragment.onWindowAttached();

            AddressCache.getInstance().setListener(null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        mapFragment.unsubscribeAddress();
    }

    @Override
    public void onCityOffer() {
        orderPanel.setAddressesLoading(true);
    }

    @Override
    public void onAddressSelected() {
        orderPanel.setAddressesLoading(false);
    }

    // The panel is hidden while the map is being dragged and shown again after a short delay.
    @Override
    public void onTouchDown() {
        // Only the first touch-down of a drag collapses the panel. Cancelling the runnable keeps
        // the panel hidden while the finger stays down.
        if (!resetPending) {
            orderPanel.collapseMenu();
        }

        resetPending = true;
        handler.removeCallbacks(resetRunnable);
    }

    @Override
    public void onTouchUp() {
        // The restore is rescheduled 1250 ms after each release. For example, a release followed
        // by a new touch 1 s later cancels it, and the panel stays collapsed.
        handler.removeCallbacks(resetRunnable);
        handler.postDelayed(resetRunnable, 1250);
    }

    @Override
    protected void onMenuOpening() {
        // The panel collapses and the location animation starts while the drawer menu opens;
        // onMenuClosed reverses both.
        orderPanel.collapseMenu();
        mapFragment.startLocationAnimation();
    }


    @Override
    protected void onMenuClosed() {
        orderPanel.expandMenu();
        mapFragment.stopLocationAnimation();
    }

    @Override
    public void onNextStepBlocked() {
        resetToDeparture();
    }

    @Override
    public void onFindCrewRequested() {
        // A fixed-price, delayed order with an empty address resets the map to departure instead
        // of searching. All three conditions must hold.
        boolean shouldResetMapToCurrentAddress = OrderManager.getInstance().isFixedPrice() && OrderManager.getInstance().isOrderDelayed() && OrderManager.getInstance().isAddressEmpty();

        if (shouldResetMapToCurrentAddress) {
            resetToDeparture();
            return;
        }

        orderPanel.setTabsAndButtonLoading(false);

        // The chain checks the session, then on io fetches server time and loads order crews, and
        // returns to the main thread to start crew selection. Any error shows the create-order
        // toast.
        Subscription subscription = AuthManager.getInstance().checkSession()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .takeWhile(isAuthorised -> {
                    // The emitted value is ignored and the device id decides. A false result opens
                    // auth with a call request and completes the stream, so time sync, crew
                    // loading and onNext never run.
                    boolean isAuthorized = AuthManager.getInstance().hasDeviceId();

                    if (!isAuthorized) {
                        AuthActivity.startWithCallRequest(this);
                    }

                    return isAuthorized;
                })
                .observeOn(Schedulers.io())
                .flatMap(authorized -> TimeSync.getInstance().fetchServerTime())
                .flatMap(serverTime -> CrewCache.getInstance().loadOrderCrews())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(orderCrews -> subscribeCrewSelection(), throwable -> showCreateOrderError());

        subscriptions.add(subscription);
    }

    @Override
    public void onDeprecatedVersionOk() {
        finishWithResult();
    }

    @Override
    public void onCancel2() {
        String packageName = getPackageName();
        // Opens the store page for this app's own package id.
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("market://details?id=%s", packageName)));
        startActivity(marketIntent);

        // Posting defers finishWithResult to a later pass of the main looper, after the store
        // intent has been started.
        new Handler().post(this::finishWithResult);
    }

    @Override
    public void onRetry2() {
        finishWithResult();
    }
}

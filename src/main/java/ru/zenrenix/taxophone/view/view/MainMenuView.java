/*
 * Hosts the order-building menu in three containers: the main content, the tabs and button row,
 * and the preliminary-cost or top-bar slot. The current SelectionStep decides which child view
 * fills each container. Child views report events through listener interfaces, and most handlers
 * call setDisplayingType and then onWindowAttached. When the view is attached, onWindowAttached
 * swaps container contents, animated or not, and refreshes every child. RxJava subscriptions to
 * data providers refresh the payment options and tabs; they are cleared on detach and recreated on
 * attach. setListener must be called before the first setDisplayingType, which calls the listener
 * without a null check.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.sources.Validatable;
import ru.zenrenix.taxophone.provider.info.InfoRepository;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.settings.SettingsLoader;
import ru.zenrenix.taxophone.provider.sync.DataSyncManager;
import ru.zenrenix.taxophone.animation.AnimationUtils;
import ru.zenrenix.taxophone.animation.AnimationUtils.AnimatedProperty;
import ru.zenrenix.taxophone.animation.ExpandAnimator;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;
import ru.zenrenix.taxophone.view.view.model.AddressSelectionTarget;
import ru.zenrenix.taxophone.view.view.model.ColorTheme;
import ru.zenrenix.taxophone.view.view.model.OrderOptionSelection;
import ru.zenrenix.taxophone.view.view.model.RoutePointStage;
import ru.zenrenix.taxophone.view.view.model.SelectionStep;
import ru.zenrenix.taxophone.view.view.model.TextScale;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class MainMenuView extends ViewContainer implements AddressSelectionView.AddressSelectionListener, CrewTypeView.CrewTypeListener, PaymentOptionsView2.PaymentOptionsViewListener, RequirementsTabsView.RequirementsTabsListener, MainMenuTabsView.CrewMenuListener, AddressInputView.AddressListener {
    private ViewGroup menuContainer;
    private ViewGroup tabsAndButtonContainer;
    private ViewGroup preliminaryCostContainer;

    /**
     * Provider subscriptions. Cleared when the view leaves the window and rebuilt in
     * onAttachedToWindow when empty.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    private AddressInputView addressesView;
    private AddressSelectionView addressSelectView;

    private CrewTypeView crewTypeView;
    private RequirementsTabsView requirementsView;

    private PaymentOptionsView2 paymentOptionsView;

    private MainMenuTabsView tabsAndButtonView;
    private MenuPreliminaryCostView preliminaryCostView;
    private TopBarView topBarView;

    private MainMenuListener listener;

    /**
     * Created once, on the first pre-draw pass. Until then expandMenu and collapseMenu do nothing.
     */
    private ExpandAnimator transitionHelper;
    /**
     * Null until setDisplayingType runs. The update methods call equals on it, so a step must be
     * set before onWindowAttached does any work while attached.
     */
    private SelectionStep displayingType;

    public MainMenuView(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_view, this, true);

        menuContainer = (ViewGroup) findViewById(R.id.main_activity_menu_view_container);
        tabsAndButtonContainer = (ViewGroup) findViewById(R.id.main_activity_menu_tabs_and_button_view_container);
        preliminaryCostContainer = (ViewGroup) findViewById(R.id.main_activity_menu_preliminary_cost_and_top_bar_container);

        // These children are built in code rather than inflated; replaceContainerView places them
        // into containers only when a step needs them.
        preliminaryCostView = new MenuPreliminaryCostView(getContext());

        topBarView = new TopBarView(getContext());
        topBarView.setTopBarHeightType(TextScale.INCREASED);

        addressesView = new AddressInputView(getContext());
        addressesView.setListener(this);

        addressSelectView = new AddressSelectionView(getContext());
        addressSelectView.setListener(this);

        crewTypeView = new CrewTypeView(getContext());
        crewTypeView.setListener(this);

        requirementsView = new RequirementsTabsView(getContext());
        requirementsView.setListener(this);

        paymentOptionsView = new PaymentOptionsView2(getContext());
        paymentOptionsView.setListener(this);

        tabsAndButtonView = new MainMenuTabsView(getContext());
        tabsAndButtonView.setListener(this);

        // Subscribing here means the first onAttachedToWindow finds subscriptions present and does
        // not duplicate them.
        setupPreDrawListener();
        subscribeToProviders();
    }

    private void subscribeToProviders() {
        // Only valid info passes the filter. Each emission refreshes the payment options on the
        // main thread, and an error is logged, which ends that subscription.
        Subscription subscriptionInfoLoaded = InfoRepository.getInstance().getInfoSubject()
                .filter(Validatable::isValid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        ignored -> paymentOptionsView.onWindowAttached(),
                        error -> AppLogger.getInstance().logError(error)
                );
        subscriptions.add(subscriptionInfoLoaded);

        // Only true emissions pass, so a false "orders loaded" value triggers no refresh.
        Subscription subscriptionOrdersLoaded = DataSyncManager.getInstance().getOrdersLoadedSubject()
                .filter(isOrdersLoaded -> isOrdersLoaded)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        isOrdersLoaded -> paymentOptionsView.onWindowAttached(),
                        error -> AppLogger.getInstance().logError(error)
                );
        subscriptions.add(subscriptionOrdersLoaded);

        Subscription subscriptionCarLoaded = DataSyncManager.getInstance().getCarsLoadedSubject()
                .filter(isCarsLoaded -> isCarsLoaded)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        isCarsLoaded -> paymentOptionsView.onWindowAttached(),
                        error -> AppLogger.getInstance().logError(error)
                );
        subscriptions.add(subscriptionCarLoaded);

        // Settings updates are not filtered. Every emission refreshes both the payment options and
        // the tabs and button row.
        Subscription subscriptionSettingsLoaded = SettingsLoader.getInstance().getUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> {
                            paymentOptionsView.onWindowAttached();
                            tabsAndButtonView.onWindowAttached();
                        },
                        error -> AppLogger.getInstance().logError(error));

        subscriptions.add(subscriptionSettingsLoaded);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resubscribes only after a detach emptied the composite, avoiding double subscriptions
        // after construction.
        if (!subscriptions.hasSubscriptions()) {
            subscribeToProviders();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // clear unsubscribes and removes every subscription but leaves the composite reusable,
        // which the re-attach path depends on.
        subscriptions.clear();
        super.onDetachedFromWindow();
    }

    private void updateMenuContent() {
        ViewContainer viewToDisplay;

        // Both address steps use the same addressSelectView. Which address is active was already
        // set by setSelectedAddressType.
        if (displayingType.equals(SelectionStep.SELECTING_ARRIVAL_ADDRESS) ||
                displayingType.equals(SelectionStep.SELECTING_DEPARTURE_ADDRESS)) {
            // Returning early when the wanted view is already shown stops the same transition from
            // replaying on every refresh.
            if (isViewInContainer(R.id.main_activity_menu_view_container, addressSelectView)) {
                return;
            }

            if (getShouldUsedAnimationsToReplaceViews()) {
                // The replacement runs inside the lambda handed to the animation helper, with the
                // current first child passed as the view being replaced, instead of running
                // immediately.
                AnimationUtils.animateHeightWithFade(menuContainer, addressSelectView, menuContainer.getChildAt(0), () -> replaceContainerView(R.id.main_activity_menu_view_container, addressSelectView));
            } else {
                viewToDisplay = addressSelectView;
                replaceContainerView(R.id.main_activity_menu_view_container, viewToDisplay);
            }
        } else if (displayingType.equals(SelectionStep.SELECTING_CREW_TYPE)) {
            if (isViewInContainer(R.id.main_activity_menu_view_container, crewTypeView)) {
                return;
            }

            if (getShouldUsedAnimationsToReplaceViews()) {
                // The final argument is true for the crew, requirements and payment steps and
                // false for the suggested-address steps.
                AnimationUtils.animateHeightSequence(this, menuContainer, menuContainer.getChildAt(0), tabsAndButtonContainer, topBarView, () -> replaceContainerView(R.id.main_activity_menu_view_container, crewTypeView), true);
            } else {
                viewToDisplay = crewTypeView;
                replaceContainerView(R.id.main_activity_menu_view_container, viewToDisplay);
            }
        } else if (displayingType.equals(SelectionStep.SELECTING_REQUIREMENTS)) {
            if (isViewInContainer(R.id.main_activity_menu_view_container, requirementsView)) {
                return;
            }

            if (getShouldUsedAnimationsToReplaceViews()) {
                AnimationUtils.animateHeightSequence(this, menuContainer, menuContainer.getChildAt(0), tabsAndButtonContainer, topBarView, () -> replaceContainerView(R.id.main_activity_menu_view_container, requirementsView), true);
            } else {
                viewToDisplay = requirementsView;
                replaceContainerView(R.id.main_activity_menu_view_container, viewToDisplay);
            }
        } else if (displayingType.equals(SelectionStep.SELECTING_PAYMENT_OPTIONS)) {
            if (isViewInContainer(R.id.main_activity_menu_view_container, paymentOptionsView)) {
                return;
            }

            if (getShouldUsedAnimationsToReplaceViews()) {
                AnimationUtils.animateHeightSequence(this, menuContainer, menuContainer.getChildAt(0), tabsAndButtonContainer, topBarView, () -> replaceContainerView(R.id.main_activity_menu_view_container, paymentOptionsView), true);
            } else {
                viewToDisplay = paymentOptionsView;
                replaceContainerView(R.id.main_activity_menu_view_container, viewToDisplay);
            }
        } else if (displayingType.equals(SelectionStep.SELECTING_ARRIVAL_FROM_SUGGESTED) ||
                displayingType.equals(SelectionStep.SELECTING_DEPARTURE_FROM_SUGGESTED)) {
            if (isViewInContainer(R.id.main_activity_menu_view_container, addressesView)) {
                return;
            }
            if (getShouldUsedAnimationsToReplaceViews()) {
                AnimationUtils.animateHeightSequence(this, menuContainer, menuContainer.getChildAt(0), tabsAndButtonContainer, topBarView, () -> replaceContainerView(R.id.main_activity_menu_view_container, addressesView), false);
            } else {
                viewToDisplay = addressesView;
                replaceContainerView(R.id.main_activity_menu_view_container, viewToDisplay);
            }
        }
    }

    private void updateTabsAndButton() {
        // Suggested-address steps remove the tabs and button row, and every other step restores
        // it. Each branch acts only when the container's current state differs.
        if (displayingType.equals(SelectionStep.SELECTING_ARRIVAL_FROM_SUGGESTED) || displayingType.equals(SelectionStep.SELECTING_DEPARTURE_FROM_SUGGESTED)) {
            if (isViewInContainer(R.id.main_activity_menu_tabs_and_button_view_container, tabsAndButtonView)) {
                if (getShouldUsedAnimationsToReplaceViews()) {
                    AnimationUtils.animateHeightDown(tabsAndButtonContainer, tabsAndButtonView, () -> clearContainer(R.id.main_activity_menu_tabs_and_button_view_container));
                } else {
                    clearContainer(R.id.main_activity_menu_tabs_and_button_view_container);
                }
            }
        } else if (!isViewInContainer(R.id.main_activity_menu_tabs_and_button_view_container, tabsAndButtonView)) {
            if (getShouldUsedAnimationsToReplaceViews()) {
                AnimationUtils.animateHeightFromZero(tabsAndButtonContainer, tabsAndButtonView, () -> replaceContainerView(R.id.main_activity_menu_tabs_and_button_view_container, tabsAndButtonView));
            } else {
                replaceContainerView(R.id.main_activity_menu_tabs_and_button_view_container, tabsAndButtonView);
            }
        }
    }

    private void updatePreliminaryCost() {
        // Depends on the declaration order of SelectionStep, so reordering its constants changes
        // which steps show the cost. For example, a step with ordinal 4 gets VISIBLE and ordinal 0
        // gets GONE.
        switch (displayingType.ordinal()) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                topBarView.setCostViewVisibility(View.VISIBLE);
                break;
            default:
                topBarView.setCostViewVisibility(View.GONE);
                break;
        }

        // On address steps, required prepayment puts preliminaryCostView into the slot; otherwise
        // the slot is emptied, but only when it holds the top bar.
        if (displayingType.equals(SelectionStep.SELECTING_ARRIVAL_ADDRESS) || displayingType.equals(SelectionStep.SELECTING_DEPARTURE_ADDRESS)) {
                if (OrderManager.getInstance().isPrepaymentRequired()) {
                    if (isViewInContainer(R.id.main_activity_menu_preliminary_cost_and_top_bar_container, preliminaryCostView)) {
                        return;
                    }

                    if (getShouldUsedAnimationsToReplaceViews()) {
                        AnimationUtils.animateHeightBetween(preliminaryCostContainer, preliminaryCostView, topBarView, () -> replaceContainerView(R.id.main_activity_menu_preliminary_cost_and_top_bar_container, preliminaryCostView));
                    } else {
                        replaceContainerView(R.id.main_activity_menu_preliminary_cost_and_top_bar_container, preliminaryCostView);
                    }
                } else {
                    if (!isViewInContainer(R.id.main_activity_menu_preliminary_cost_and_top_bar_container, topBarView)) {
                        return;
                    }
                    if (getShouldUsedAnimationsToReplaceViews()) {
                        AnimationUtils.animateHeightAndFade(preliminaryCostContainer, topBarView, () -> clearContainer(R.id.main_activity_menu_preliminary_cost_and_top_bar_container));
                        return;
                    }
                    clearContainer(R.id.main_activity_menu_preliminary_cost_and_top_bar_container);
                }
        } else if (displayingType.equals(SelectionStep.SELECTING_CREW_TYPE) ||
                displayingType.equals(SelectionStep.SELECTING_PAYMENT_OPTIONS) ||
                displayingType.equals(SelectionStep.SELECTING_REQUIREMENTS) ||
                displayingType.equals(SelectionStep.SELECTING_ARRIVAL_FROM_SUGGESTED) ||
                displayingType.equals(SelectionStep.SELECTING_DEPARTURE_FROM_SUGGESTED)) {
            // Every non-address step shows the top bar, so once it is present there is nothing to
            // do.
            if (isViewInContainer(R.id.main_activity_menu_preliminary_cost_and_top_bar_container, topBarView)) {
                return;
            }
            // With prepayment the animation runs from the cost view to the top bar. When
            // animations are off, either branch falls through to the plain replace below.
            if (OrderManager.getInstance().isPrepaymentRequired()) {
                if (getShouldUsedAnimationsToReplaceViews()) {
                    AnimationUtils.animateHeightRange(preliminaryCostContainer, preliminaryCostView, topBarView, () -> replaceContainerView(R.id.main_activity_menu_preliminary_cost_and_top_bar_container, topBarView)
                    );
                    return;
                }
            } else if (getShouldUsedAnimationsToReplaceViews()) {
                AnimationUtils.animateHeightToMeasured(preliminaryCostContainer, topBarView, () -> replaceContainerView(R.id.main_activity_menu_preliminary_cost_and_top_bar_container, topBarView));
                return;
            }
            replaceContainerView(R.id.main_activity_menu_preliminary_cost_and_top_bar_container, topBarView);
        }
    }

    /**
     * Refreshes every child, shown or not, so a view swapped in later already holds current data.
     * Children that gate on isViewAttached skip the work while detached.
     */
    private void refreshAllViews() {
        if (addressSelectView != null) {
            addressSelectView.onWindowAttached();
        }
        if (tabsAndButtonView != null) {
            tabsAndButtonView.onWindowAttached();
        }
        if (crewTypeView != null) {
            crewTypeView.onWindowAttached();
        }
        if (preliminaryCostView != null) {
            preliminaryCostView.onWindowAttached();
        }
        if (addressesView != null) {
            addressesView.onWindowAttached();
        }
        if (requirementsView != null) {
            requirementsView.onWindowAttached();
        }
        if (topBarView != null) {
            topBarView.onWindowAttached();
        }
    }

    private void setupPreDrawListener() {
        ViewTreeObserver treeObserver = getViewTreeObserver();
        // Pre-draw runs before each frame, but the animator is built only once; returning true
        // lets every frame draw. collapseMenu starts the animator and expandMenu reverses it.
        treeObserver.addOnPreDrawListener(() -> {
            if (transitionHelper != null) {
                return true;
            }

            transitionHelper = AnimationUtils.createAnimator(this, AnimatedProperty.MARGIN_BOTTOM, 0, -1000, 500);
            return true;
        });
    }

    /**
     * Builds the top bar's back handler for a step. Address steps get null, so the bar's back
     * click has no handler there.
     */
    private OnClickListener createBackClickListener(SelectionStep displayingType) {
        if (displayingType.equals(SelectionStep.SELECTING_CREW_TYPE)) {
            return v -> {
                if (crewTypeView != null) {
                    crewTypeView.dismissCrewTypes();
                }
            };
        }
        if (displayingType.equals(SelectionStep.SELECTING_REQUIREMENTS)) {
            return v -> {
                if (requirementsView != null) {
                    requirementsView.handleBack();
                }
            };
        }
        if (displayingType.equals(SelectionStep.SELECTING_PAYMENT_OPTIONS)) {
            return v -> {
                if (paymentOptionsView != null) {
                    paymentOptionsView.handleBack();
                }
            };
        }
        if (displayingType.equals(SelectionStep.SELECTING_DEPARTURE_FROM_SUGGESTED) ||
                displayingType.equals(SelectionStep.SELECTING_ARRIVAL_FROM_SUGGESTED)) {
            return v -> {
                if (addressesView != null) {
                    // Analytics is tracked before the address is submitted, whatever submitAddress
                    // returns.
                    AnalyticsManager.getInstance().trackAppLaunch();
                    addressesView.submitAddress();
                }
            };
        }
        return null;
    }

    /**
     * Keeps addressSelectView and addressesView pointed at the same route point. Steps without an
     * address case leave both unchanged.
     */
    private void setSelectedAddressType(SelectionStep displayingType) {
        switch (displayingType) {
            case SELECTING_DEPARTURE_ADDRESS:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                addressSelectView.setDisplayingType(AddressSelectionTarget.SELECTING_DEPARTURE_ADDRESS);
                addressesView.setSelectionType(RoutePointStage.DEPARTURE);
                break;
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
                addressSelectView.setDisplayingType(AddressSelectionTarget.SELECTING_ARRIVAL_ADDRESS);
                addressesView.setSelectionType(RoutePointStage.ARRIVAL);
                break;
        }
    }

    /**
     * Any step other than the three option steps shows the row with nothing selected.
     */
    private void setTabsAndButtonDisplayingType(SelectionStep displayingType) {
        switch (displayingType) {
            case SELECTING_PAYMENT_OPTIONS:
                tabsAndButtonView.setDisplayingType(OrderOptionSelection.SELECTING_PAYMENT_OPTIONS);
                break;
            case SELECTING_CREW_TYPE:
                tabsAndButtonView.setDisplayingType(OrderOptionSelection.SELECTING_CREW_TYPE);
                break;
            case SELECTING_REQUIREMENTS:
                tabsAndButtonView.setDisplayingType(OrderOptionSelection.SELECTING_REQUIREMENTS);
                break;
            default:
                tabsAndButtonView.setDisplayingType(OrderOptionSelection.NOTHING_SELECTED);
                break;
        }
    }

    // Listener methods

    @Override
    public void onSubmit(RoutePointStage routePointStage) {
        // NONE and DEPARTURE_ENTRANCE_IN_FOCUS both map to the departure address step.
        switch (routePointStage) {
            case ARRIVAL:
                setDisplayingType(SelectionStep.SELECTING_ARRIVAL_ADDRESS);
                break;
            case NONE:
            case DEPARTURE:
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                setDisplayingType(SelectionStep.SELECTING_DEPARTURE_ADDRESS);
                break;
        }
        // setDisplayingType just set addressesView to plain DEPARTURE or ARRIVAL, so the exact
        // stage is restored afterwards. For example, DEPARTURE_ENTRANCE_IN_FOCUS survives rather
        // than becoming DEPARTURE.
        addressesView.setSelectionType(routePointStage);
        onWindowAttached();

        if (listener != null) {
            listener.onStageSelected(routePointStage);
        }
    }

    @Override
    public void onDisplayingTypeChanged(OrderOptionSelection displayingType) {
        // Tab changes switch on animated transitions before the new step is applied, so the
        // container swaps below animate.
        setShouldUseAnimationsToReplaceViews(true);
        if (displayingType.equals(OrderOptionSelection.NOTHING_SELECTED)) {
            setDisplayingType(SelectionStep.SELECTING_DEPARTURE_ADDRESS);
            onWindowAttached();

            if (listener != null) {
                listener.onDepartureAddressRequested();
            }

            return;
        }

        SelectionStep nextStepDisplayingType;

        if (displayingType.equals(OrderOptionSelection.SELECTING_PAYMENT_OPTIONS)) {
            nextStepDisplayingType = SelectionStep.SELECTING_PAYMENT_OPTIONS;
        } else if (displayingType.equals(OrderOptionSelection.SELECTING_REQUIREMENTS)) {
            nextStepDisplayingType = SelectionStep.SELECTING_REQUIREMENTS;
        } else if (displayingType.equals(OrderOptionSelection.SELECTING_CREW_TYPE)) {
            nextStepDisplayingType = SelectionStep.SELECTING_CREW_TYPE;
        } else {
            // Any other selection value leaves the step and containers unchanged.
            return;
        }
        setDisplayingType(nextStepDisplayingType);
        onWindowAttached();
    }

    public void setTabsAndButtonLoading(boolean isLoading) {
        tabsAndButtonView.setFooterInProgress(isLoading);
    }

    public void expandMenu() {
        if (transitionHelper != null) {
            transitionHelper.reverse();
        }
    }

    public void setAddressesLoading(boolean isLoading) {
        if (addressSelectView != null) {
            addressSelectView.setLoading(isLoading);
        }
    }

    public void collapseMenu() {
        if (transitionHelper != null) {
            transitionHelper.start();
        }
    }

    public void hidePaymentOptions() {
        if (paymentOptionsView != null) {
            paymentOptionsView.resetOptions();
        }
    }

    @Override
    public void onCrewTypeCleared() {
        setDisplayingType(SelectionStep.SELECTING_DEPARTURE_ADDRESS);
        onWindowAttached();

        if (listener != null) {
            listener.onDepartureAddressRequested();
        }
    }

    @Override
    public void onReferralChanged() {
        // Unlike the other handlers, this one requires a listener to be set before a referral
        // change arrives.
        listener.onReferralChanged();
    }

    @Override
    public void onReferralConfirmed() {
        setDisplayingType(SelectionStep.SELECTING_DEPARTURE_ADDRESS);
        onWindowAttached();

        if (listener != null) {
            listener.onDepartureAddressRequested();
        }

    }

    @Override
    public void onBackPressed() {
        setDisplayingType(SelectionStep.SELECTING_DEPARTURE_ADDRESS);
        onWindowAttached();

        if (listener != null) {
            listener.onDepartureAddressRequested();
        }
    }

    @Override
    public void onWindowAttached() {
        // Containers are updated first, then every child is refreshed. The whole sequence is
        // skipped while detached.
        if (isViewAttached()) {
            updateMenuContent();
            updatePreliminaryCost();
            updateTabsAndButton();
            refreshAllViews();
        }
    }

    @Override
    public void onSelectOnMap() {
        // Switches back to the arrival address panel, then asks the host to pick the arrival point
        // on the map.
        setDisplayingType(SelectionStep.SELECTING_ARRIVAL_ADDRESS);
        onWindowAttached();

        if (listener != null) {
            listener.onArrivalAddressRequested();
        }
    }

    // Listener methods

    @Override
    public void onAddressClicked() {
        // Clicking an arrival row moves to the suggested-address list for arrival, animated.
        setShouldUseAnimationsToReplaceViews(true);

        setDisplayingType(SelectionStep.SELECTING_ARRIVAL_FROM_SUGGESTED);
        onWindowAttached();

        if (listener != null) {
            listener.onArrivalSuggestedRequested();
        }
    }

    @Override
    public void onAddressSelectionCancelled() {
        // Only the preliminary cost is refreshed; the step is not changed.
        if (preliminaryCostView != null) {
            preliminaryCostView.onWindowAttached();
        }
    }

    @Override
    public void onDepartureAddressClicked() {
        // Clicking the departure row opens the suggested-address list for departure, animated.
        setShouldUseAnimationsToReplaceViews(true);

        setDisplayingType(SelectionStep.SELECTING_DEPARTURE_FROM_SUGGESTED);
        onWindowAttached();

        if (listener != null) {
            listener.onDepartureSuggestedRequested();
        }
    }

    @Override
    public void onEntranceClicked() {
        setShouldUseAnimationsToReplaceViews(true);

        setDisplayingType(SelectionStep.SELECTING_DEPARTURE_FROM_SUGGESTED);
        // Overrides the plain DEPARTURE stage that setDisplayingType just set, so the entrance
        // field gets focus.
        addressesView.setSelectionType(RoutePointStage.DEPARTURE_ENTRANCE_IN_FOCUS);
        onWindowAttached();

        if (listener != null) {
            listener.onDepartureSuggestedRequested();
        }
    }

    @Override
    public void onNextStepBlocked() {
        if (listener != null) {
            listener.onNextStepBlocked();
        }
    }

    @Override
    public void onFindCrewRequested() {
        if (listener != null) {
            listener.onFindCrewRequested();
        }
    }

    @Override
    public void onCrewTypeChanged() {
        // Crew, options and requirements changes all refresh just the tabs and button row and the
        // top bar.
        if (tabsAndButtonView != null) {
            tabsAndButtonView.onWindowAttached();
        }

        topBarView.onWindowAttached();
    }

    @Override
    public void onOptionsChanged() {
        if (tabsAndButtonView != null) {
            tabsAndButtonView.onWindowAttached();
        }

        topBarView.onWindowAttached();
    }

    @Override
    public void onRequirementsChanged() {
        if (tabsAndButtonView != null) {
            tabsAndButtonView.onWindowAttached();
        }

        topBarView.onWindowAttached();
    }

    public void resetAddressSelection() {
        addressesView.saveEditedAddress();
    }

    /**
     * Order matters: the step is stored first, the children are configured, the top bar's back
     * handler is rebuilt for the new step, and only then is the listener notified.
     */
    public void setDisplayingType(SelectionStep displayingType) {
        this.displayingType = displayingType;
        setSelectedAddressType(displayingType);
        setTabsAndButtonDisplayingType(displayingType);

        if (topBarView != null) {
            topBarView.setClickListener(createBackClickListener(this.displayingType));
            topBarView.setBackgroundType(ColorTheme.DARK_TRANSPARENT);
            topBarView.setShouldShowTitle(false);
            topBarView.setBackButtonFlags(true, true);
            topBarView.setTitleGravity(Gravity.START);
        }

        // The listener is called without a null check, so setListener must come first.
        listener.onSelectionStepChanged(displayingType);
    }

    public void setListener(MainMenuListener listener) {
        this.listener = listener;
    }

    public boolean handleBackPressed() {
        // Back presses are offered to the children in a fixed order, and the first that consumes
        // one wins. For example, if submitAddress returns false and crewTypeView is attached with
        // a listener, crew dismissal consumes the press.
        if (addressesView != null && addressesView.submitAddress()) {
            AnalyticsManager.getInstance().trackAppLaunch();
            return true;
        }
        //crew
        if (crewTypeView != null && crewTypeView.dismissCrewTypes()) {
            return true;
        }

        if (paymentOptionsView != null && paymentOptionsView.handleBack()) {
            return true;
        }

        // Returns false only when no child handled the press, leaving the caller to handle it.
        return requirementsView != null && requirementsView.handleBack();
    }

    public interface MainMenuListener {
        void onArrivalSuggestedRequested();

        void onDepartureSuggestedRequested();

        void onArrivalAddressRequested();

        void onDepartureAddressRequested();

        void onSelectionStepChanged(SelectionStep step);

        void onStageSelected(RoutePointStage stage);

        void onNextStepBlocked();

        void onFindCrewRequested();

        void onReferralChanged();
    }

}

/*
 * Shows the order menu's three option tabs (vehicle class, payment, requirements), a comment field
 * and a footer button, and keeps them in step with several app-wide singletons. Five Rx subjects
 * are subscribed in the constructor. Each emission arrives on the main thread and runs
 * onWindowAttached, which first derives appMode from repository state and displayingType, then
 * redraws visibility, tab texts and enablement, the comment field and the footer button, in that
 * order. Tab clicks and the footer button change displayingType and report to a CrewMenuListener,
 * which decides what panel to show. Subscriptions are dropped on detach and made again on the next
 * attach.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.provider.sync.DataSyncManager;
import ru.zenrenix.taxophone.provider.convert.CrewManager;
import ru.zenrenix.taxophone.provider.convert.model.CrewInfo;
import ru.zenrenix.taxophone.provider.convert.model.CrewMember;
import ru.zenrenix.taxophone.provider.crew.CrewGroupManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;
import ru.zenrenix.taxophone.provider.crew.model.EmptyCrewGroup;
import ru.zenrenix.taxophone.provider.crew.CrewCar;
import ru.zenrenix.taxophone.provider.info.InfoRepository;
import ru.zenrenix.taxophone.provider.info.record.JsonRecord;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.OrderDraft;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.sources.Validatable;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;
import ru.zenrenix.taxophone.view.view.model.AppMode;
import ru.zenrenix.taxophone.view.view.model.OrderOptionSelection;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class MainMenuTabsView extends ViewContainer {

    //Приходящие данные
    @NonNull private OrderOptionSelection displayingType = OrderOptionSelection.NOTHING_SELECTED;
    /**
     * Derived by updateAppMode on each refresh. It drives which groups are visible, the comment
     * field's visibility, and the footer button's text and action.
     */
    @NonNull private AppMode appMode = AppMode.APP_IN_UNSPECIFIED_MODE;

    //Слушатели
    @NonNull private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Receives tab and footer events; tab clicks are ignored entirely while it is null.
     */
    @Nullable private MainMenuTabsView.CrewMenuListener listener;

    //Вьюшки
    @Nullable private View selectCrewTypeTab;
    @Nullable private View paymentOptionsTab;
    @Nullable private View requirementsTab;

    @Nullable private ImageView selectedCrewTypeIcon;
    @Nullable private ImageView paymentOptionsIcon;
    @Nullable private ImageView requirementsIcon;

    @Nullable private TextView selectedCrewTypeName;
    @Nullable private TextView selectedCrewTypePrice;
    @Nullable private TextView paymentTypeText;
    @Nullable private TextView requirementsCountText;
    @Nullable private TextView wishesLabel;
    @Nullable private TextView preOrderTimeText;

    @Nullable private ViewGroup additionalOptionsGroup;

    @Nullable private FooterButtonView footerButton;

    @Nullable private EditText commentEdit;

    public MainMenuTabsView(@NonNull Context context) {
        super(context);
        initViews();
    }

    /**
     * Builds a click handler bound to a fixed target selection. The handler stores the selection,
     * notifies the listener and redraws at once. With no listener set the click does nothing, not
     * even the local state change.
     */
    private View.OnClickListener createTabClickListener (@NonNull OrderOptionSelection selection) {
        return v -> {
            if(listener != null) {
                setDisplayingType(selection);
                listener.onDisplayingTypeChanged(selection);
                onWindowAttached();
            }
        };
    }

    /**
     * The tab is clickable only when the groups validate and contain at least one group.
     * Highlighting is applied whenever the groups validate, so a valid but empty list still
     * updates the text colours of a disabled tab.
     */
    private void updateCrewTypeTab(@Nullable CrewGroups groups, @NonNull OrderOptionSelection selection) {
        boolean valid = Validatable.isValid(groups);
        boolean exists = groups != null && groups.getCrewGroups() != null && groups.getCrewGroups().size() > 0;
        setCrewTypesTabEnabled(valid && exists);
        if(valid) {
            switch (selection) {
                case SELECTING_CREW_TYPE:
                    setCrewTypeTabSelected(true);
                    break;
                case NOTHING_SELECTED:
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_REQUIREMENTS:
                    setCrewTypeTabSelected(false);
                    break;
            }
        }
    }

    /**
     * Payment choices need the info record plus both the orders-loaded and cars-loaded flags.
     * While the tab is disabled, its text colour is left as last set.
     */
    private void updatePaymentOptionsTab(@Nullable JsonRecord info, boolean ordersLoaded, boolean carsLoaded,
                                         @NonNull OrderOptionSelection selection) {
        boolean valid = Validatable.isValid(info);
        boolean enabled = valid && ordersLoaded && carsLoaded;
        setPaymentOptionsTabEnabled(enabled);

        if(enabled) {
            switch (selection) {
                case SELECTING_PAYMENT_OPTIONS:
                    setPaymentOptionsTabSelected(true);
                    break;
                case NOTHING_SELECTED:
                case SELECTING_CREW_TYPE:
                case SELECTING_REQUIREMENTS:
                    setPaymentOptionsTabSelected(false);
                    break;
            }
        }
    }

    /**
     * Enabled only when the crew groups, the current crew and the info record all validate, and
     * either a crew exists or requirements are enabled on the order. Example: all three valid, no
     * crew and requirements disabled gives a disabled tab.
     */
    private void updateRequirementsTab(@Nullable CrewInfo crewInfo, @Nullable CrewGroups groups,
                                       @Nullable JsonRecord info, @NonNull OrderOptionSelection selection) {
        boolean validCrew = Validatable.isValid(groups);
        boolean validCrewInfo = Validatable.isValid(crewInfo);
        boolean validInfo = Validatable.isValid(info);

        boolean requirementsAvailable = CrewManager.getInstance().hasCrew()
                || OrderManager.getInstance().areRequirementsEnabled();

        boolean enabled = validCrew && validCrewInfo
                && validInfo && requirementsAvailable;

        setRequirementsTabEnabled(enabled);

        if(enabled) {
            switch (selection) {
                case SELECTING_REQUIREMENTS:
                    setRequirementsTabSelected(true);
                    break;
                case SELECTING_CREW_TYPE:
                case SELECTING_PAYMENT_OPTIONS:
                case NOTHING_SELECTED:
                    setRequirementsTabSelected(false);
                    break;
            }
        }
    }

    /**
     * Enabled tabs tint their icon with the accent colour, disabled ones with the platform dark
     * gray.
     */
    private int getTabColor(boolean tabEnabled) {
        int accent = ContextCompat.getColor(getContext(), R.color.accent);
        int gray = ContextCompat.getColor(getContext(), android.R.color.darker_gray);
        return tabEnabled ? accent : gray;
    }

    private void initViews () {
        // attachToRoot is true, so the layout's views become children of this container and
        // findViewById below finds them directly.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_tabs_and_button_view, this, true);

        selectCrewTypeTab = findViewById(R.id.select_crew_type_tab_view);
        selectedCrewTypeIcon = (ImageView) findViewById(R.id.selected_crew_type_icon);
        // These default icons show until the first refresh replaces them from the selected group
        // and payment type.
        selectedCrewTypeIcon.setImageDrawable(DrawableLoader.load(R.drawable.icon_economy_class_active));
        selectedCrewTypePrice = (TextView) findViewById(R.id.selected_crew_type_price);
        selectedCrewTypeName = (TextView) findViewById(R.id.selected_crew_type_name);

        paymentOptionsTab = findViewById(R.id.select_payment_options_tab_view);
        paymentOptionsIcon = (ImageView) findViewById(R.id.select_payment_options_icon);
        paymentOptionsIcon.setImageDrawable(DrawableLoader.load(R.drawable.icon_cash_active));
        paymentTypeText = (TextView) findViewById(R.id.payment_type);

        requirementsTab = findViewById(R.id.select_requirements_tab_view);
        requirementsIcon = (ImageView) findViewById(R.id.select_requirements_icon);
        requirementsIcon.setImageDrawable(DrawableLoader.load(R.drawable.icon_wishes_active));
        requirementsCountText = (TextView) findViewById(R.id.select_requirements_count_text_view);
        wishesLabel = (TextView) findViewById(R.id.wishes_label);
        preOrderTimeText = (TextView) findViewById(R.id.pre_order_time);

        additionalOptionsGroup = (ViewGroup) findViewById(R.id.additional_options_view_group);

        commentEdit = (EditText) findViewById(R.id.menu_comment);

        footerButton = (FooterButtonView) findViewById(R.id.footer_button);
        // The three disable calls below replace these listeners with null, so no tab responds
        // until a refresh enables it.
        setTabClickListeners();

        setupCommentWatcher();

        setCrewTypesTabEnabled(false);
        setPaymentOptionsTabEnabled(false);
        setRequirementsTabEnabled(false);

        subscribeToData();
    }

    /**
     * Every subject triggers the same full redraw; the emitted value is ignored, and current state
     * is read back from the singletons. observeOn moves delivery to the main thread, where the
     * view calls must run. Errors are only logged, and an error ends that subscription.
     */
    private void subscribeToData() {
        Subscription crewGroupsSubscription = CrewGroupManager.getInstance().getGroupsSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(groups -> onWindowAttached(), throwable -> AppLogger.getInstance().logError(throwable));
        subscriptions.add(crewGroupsSubscription);

        Subscription currentCrewSubscription = ru.zenrenix.taxophone.provider.convert.CrewManager.getInstance().getSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(currentCrew -> onWindowAttached(), throwable -> AppLogger.getInstance().logError(throwable));
        subscriptions.add(currentCrewSubscription);

        Subscription infoSubscription = InfoRepository.getInstance().getInfoSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> onWindowAttached(), throwable -> AppLogger.getInstance().logError(throwable));
        subscriptions.add(infoSubscription);

        Subscription ordersLoadedSubscription = DataSyncManager.getInstance().getOrdersLoadedSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bool -> onWindowAttached(), throwable -> AppLogger.getInstance().logError(throwable));
        subscriptions.add(ordersLoadedSubscription);

        Subscription carsLoadedSubscription = DataSyncManager.getInstance().getCarsLoadedSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bool -> onWindowAttached(), throwable -> AppLogger.getInstance().logError(throwable));
        subscriptions.add(carsLoadedSubscription);
    }

    private void setTabClickListeners() {
        selectCrewTypeTab.setOnClickListener(crewTypeClickListener());
        paymentOptionsTab.setOnClickListener(paymentOptionsClickListener());
        requirementsTab.setOnClickListener(requirementsClickListener());
    }

    /**
     * The target is computed when the listener is built, not when it is clicked. If the crew tab
     * was open at the last refresh, the click closes it (NOTHING_SELECTED); otherwise the click
     * opens it. The enable methods rebuild the listener on every refresh, which keeps the target
     * current.
     */
    private View.OnClickListener crewTypeClickListener() {
        return createTabClickListener(displayingType.equals(OrderOptionSelection.SELECTING_CREW_TYPE)
                ? OrderOptionSelection.NOTHING_SELECTED : OrderOptionSelection.SELECTING_CREW_TYPE);
    }

    /**
     * Same toggle rule as the crew tab, applied to the payment panel.
     */
    private View.OnClickListener paymentOptionsClickListener() {
        return createTabClickListener(displayingType.equals(OrderOptionSelection.SELECTING_PAYMENT_OPTIONS)
                ? OrderOptionSelection.NOTHING_SELECTED : OrderOptionSelection.SELECTING_PAYMENT_OPTIONS);
    }

    /**
     * Same toggle rule as the crew tab, applied to the requirements panel.
     */
    private View.OnClickListener requirementsClickListener() {
        return createTabClickListener(displayingType.equals(OrderOptionSelection.SELECTING_REQUIREMENTS)
                ? OrderOptionSelection.NOTHING_SELECTED : OrderOptionSelection.SELECTING_REQUIREMENTS);
    }

    /**
     * Each text change writes the whole text into the order as its comment. The setText in
     * updateCommentField also fires this watcher, which writes the stored comment back unchanged.
     */
    private void setupCommentWatcher() {
        commentEdit.addTextChangedListener(new TextWatcher() {

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                OrderManager.getInstance().setComment(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * The click listener is replaced only in the modes that set one. In the unspecified mode the
     * button shows progress and keeps whichever listener it had before.
     */
    private void updateFooterButton () {
        switch (appMode) {
            case APP_IN_UNSPECIFIED_MODE:
                footerButton.setInProgress(true);
                footerButton.setText(R.string.activity_main_find_crew);
                break;
            case APP_IN_FULL_MODE_MAIN_SCREEN:
                footerButton.setInProgress(false);
                footerButton.setText(R.string.button_next);
                footerButton.setClickListener(v -> {
                    // The next step is blocked only when it is both restricted and locked. The
                    // blocked branch does nothing while no listener is set.
                    boolean blocked = OrderManager.getInstance().isNextStepRestricted()
                            && OrderManager.getInstance().isNextStepLocked();
                    if (blocked) {
                        if (listener != null) {
                            listener.onNextStepBlocked();
                        }
                    } else {
                        // Unlike a tab click, this changes the local selection and redraws even
                        // when no listener is set. If the route is enabled, the redraw then moves
                        // the mode to the requirements screen.
                        setDisplayingType(OrderOptionSelection.SELECTING_REQUIREMENTS);
                        if (listener != null) {
                            listener.onDisplayingTypeChanged(OrderOptionSelection.SELECTING_REQUIREMENTS);
                        }
                        onWindowAttached();
                    }
                });
                break;
            case APP_IN_FULL_MODE_REQUIREMENTS_SCREEN:
            case APP_IN_FAST_MODE:
                footerButton.setInProgress(false);
                footerButton.setText(R.string.activity_main_find_crew);
                footerButton.setClickListener(v -> {
                    // Posted to the comment field's message queue, so the done editor action runs
                    // after this handler and after the listener call below.
                    commentEdit.post(() -> commentEdit.onEditorAction(EditorInfo.IME_ACTION_DONE));
                    if (listener != null) {
                        listener.onFindCrewRequested();
                    }
                });
                break;
        }
    }

    /**
     * Derives the mode in this order. No info record gives the unspecified mode; an enabled route
     * gives a full mode, split by the open panel; otherwise a fixed price gives fast mode. In
     * every other case the method returns and the previous mode stays. Example: route enabled with
     * requirements open gives APP_IN_FULL_MODE_REQUIREMENTS_SCREEN.
     */
    private void updateAppMode () {
        // This local shadows the field, which changes only through setCurrentAppMode at the end.
        AppMode appMode;
        if (InfoRepository.getInstance().getInfo() == null) {
            appMode = AppMode.APP_IN_UNSPECIFIED_MODE;
        } else if (OrderManager.getInstance().isRouteEnabled()) {
            switch (displayingType) {
                case NOTHING_SELECTED:
                case SELECTING_CREW_TYPE:
                case SELECTING_PAYMENT_OPTIONS:
                    appMode = AppMode.APP_IN_FULL_MODE_MAIN_SCREEN;
                    break;
                case SELECTING_REQUIREMENTS:
                    appMode = AppMode.APP_IN_FULL_MODE_REQUIREMENTS_SCREEN;
                    break;
                default:
                    return;
            }
        } else {
            if (OrderManager.getInstance().isFixedPrice()) {
                appMode = AppMode.APP_IN_FAST_MODE;
            } else {
                return;
            }
        }
        setCurrentAppMode(appMode);
    }

    /**
     * Visibility is set per mode first. The requirements tab is hidden on the full main screen,
     * shown in fast mode, and left as it is in the other two modes. The data snapshot is then read
     * once and passed to the three tab update methods.
     */
    private void updateViews() {
        switch (appMode) {
            case APP_IN_UNSPECIFIED_MODE:
                additionalOptionsGroup.setVisibility(View.GONE);
                break;
            case APP_IN_FULL_MODE_MAIN_SCREEN:
                additionalOptionsGroup.setVisibility(View.VISIBLE);
                requirementsTab.setVisibility(View.GONE);
                break;
            case APP_IN_FULL_MODE_REQUIREMENTS_SCREEN:
                additionalOptionsGroup.setVisibility(View.GONE);
                break;
            case APP_IN_FAST_MODE:
                additionalOptionsGroup.setVisibility(View.VISIBLE);
                requirementsTab.setVisibility(View.VISIBLE);
                break;
        }

        CrewGroups cars = CrewGroupManager.getInstance().getGroups();
        CrewInfo crew = CrewManager.getInstance().getCurrentCrew();
        JsonRecord info = InfoRepository.getInstance().getInfo();
        boolean ordersLoaded = DataSyncManager.getInstance().isOrdersLoaded();
        boolean carsLoaded = DataSyncManager.getInstance().isCarsLoaded();

        // The info texts read the singletons themselves and run before the tab methods, which only
        // adjust colours and click listeners on top of them.
        updateCrewTypeInfo();
        updatePaymentTypeInfo();
        updateRequirementsInfo();
        updatePreOrderTime();

        updateCrewTypeTab(cars, displayingType);
        updatePaymentOptionsTab(info, ordersLoaded, carsLoaded, displayingType);
        updateRequirementsTab(crew, cars, info, displayingType);
    }

    /**
     * The icon is replaced on every call, even for a missing group. A null or EmptyCrewGroup
     * selection shows the placeholder title with a blank price; any other group shows its name and
     * its formatted minimal cost.
     */
    private void updateCrewTypeInfo() {
        CrewGroup car = CrewGroupManager.getInstance().getSelectedGroup();
        Drawable icon = CrewCar.getVehicleClassIcon(car);
        selectedCrewTypeIcon.setImageDrawable(icon);
        if (car == null || car instanceof EmptyCrewGroup) {
            selectedCrewTypeName.setText(getContext().getString(R.string.no_crew_groups_title));
            selectedCrewTypePrice.setText("");
        } else {
            selectedCrewTypeName.setText(car.getName());
            String price = PaymentManager.getInstance()
                    .formatMinimalCost(car.getMinCost(), getContext());
            selectedCrewTypePrice.setText(price);
        }
    }

    private void updatePaymentTypeInfo() {
        String paymentType = PaymentManager.getInstance().getTrackingController().getPaymentType();
        // Values other than the four listed leave the icon and text as they were. Both cashless
        // variants share one icon and one label, formatted with an empty argument.
        switch (paymentType) {
            case "cash":
                paymentOptionsIcon.setImageDrawable(DrawableLoader.load(R.drawable.icon_cash_active));
                paymentTypeText.setText(R.string.select_payment_options_cash);
                break;
            case "card":
                paymentOptionsIcon.setImageDrawable(DrawableLoader.load(R.drawable.icon_bank_card_active));
                paymentTypeText.setText(R.string.select_payment_options_card);
                break;
            case "cashless_n_cash":
            case "cashless":
                paymentOptionsIcon.setImageDrawable(DrawableLoader.load(R.drawable.icon_beznal_active));
                String text = getContext().getString(R.string.select_payment_options_cashless, "");
                paymentTypeText.setText(text);
                break;
        }
    }

    /**
     * The count is the number of crew members found for the selected group, or 0 when no list is
     * returned. With no selected group, the count text keeps its last value.
     */
    private void updateRequirementsInfo() {
        CrewGroup car = CrewGroupManager.getInstance().getSelectedGroup();
        if (car != null) {
            List<CrewMember> members = CrewManager.getInstance().findCrew(car);
            if (members != null) {
                requirementsCountText.setText(String.valueOf(members.size()));
            } else {
                requirementsCountText.setText(String.valueOf(0));
            }
        }
        wishesLabel.setText(R.string.requirements_views_list_title);
    }

    private void updatePreOrderTime() {
        OrderDraft draft = OrderManager.getInstance().getOrderState();
        // An active draft shows a fixed pre-order label; otherwise the draft's own source time
        // text is shown.
        if (draft.isActive()) {
            String text = getContext().getString(R.string.requirements_views_pre_order_time);
            preOrderTimeText.setText(text);
        } else {
            preOrderTimeText.setText(draft.getSourceTimeText());
        }
    }

    /**
     * Only the requirements screen shows the field. There, a non-cancelable order makes it
     * INVISIBLE rather than GONE, so it still takes its space in the layout.
     */
    private void updateCommentField() {
        switch (appMode) {
            case APP_IN_UNSPECIFIED_MODE:
            case APP_IN_FULL_MODE_MAIN_SCREEN:
            case APP_IN_FAST_MODE:
                commentEdit.setVisibility(View.GONE);
                break;
            case APP_IN_FULL_MODE_REQUIREMENTS_SCREEN:
                commentEdit.setVisibility(OrderManager.getInstance().isOrderCancelable()
                        ? View.VISIBLE : View.INVISIBLE);
                break;
        }

        commentEdit.setHint(R.string.finish_order_comment_hint);
        // Reloads the stored comment on every refresh and puts the cursor after its last
        // character, so a redraw while typing keeps the caret at the end.
        commentEdit.setText(OrderManager.getInstance().getComment());
        commentEdit.setSelection(OrderManager.getInstance().getComment().length());
    }

    /**
     * When selected, both texts use the accent colour; when unselected, the name uses the primary
     * and the price the secondary text colour.
     */
    private void setCrewTypeTabSelected(boolean selected) {
        int color = selected ? ResourcesCompat.getColor(getResources(), R.color.accent, getContext().getTheme())
                : ResourcesCompat.getColor(getResources(), R.color.primary_text_color, getContext().getTheme());
        selectedCrewTypeName.setTextColor(color);
        color = selected ? ResourcesCompat.getColor(getResources(), R.color.accent, getContext().getTheme())
                : ResourcesCompat.getColor(getResources(), R.color.secondary_text_color, getContext().getTheme());
        selectedCrewTypePrice.setTextColor(color);
    }

    /**
     * Besides tinting, enabling installs a freshly built toggle listener that reads displayingType
     * now; disabling removes the listener so clicks are ignored.
     */
    private void setCrewTypesTabEnabled(boolean enabled) {
        int color = getTabColor(enabled);
        DrawableLoader.tint(selectedCrewTypeIcon, color);
        selectCrewTypeTab.setOnClickListener(enabled
                ? crewTypeClickListener()
                : null);
    }

    private void setPaymentOptionsTabEnabled(boolean enabled) {
        int color = getTabColor(enabled);
        DrawableLoader.tint(paymentOptionsIcon, color);
        paymentOptionsTab.setOnClickListener(enabled
                ? paymentOptionsClickListener()
                : null);
    }

    private void setPaymentOptionsTabSelected(boolean set) {
        if (set) {
            paymentTypeText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.accent,
                    getContext().getTheme()));
        } else {
            paymentTypeText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.primary_text_color,
                    getContext().getTheme()));
        }
    }

    private void setRequirementsTabEnabled(boolean enabled) {
        int color = getTabColor(enabled);
        DrawableLoader.tint(requirementsIcon, color);
        requirementsTab.setOnClickListener(enabled
                ? requirementsClickListener()
                : null);
    }

    private void setRequirementsTabSelected(boolean set) {
        if (set) {
            wishesLabel.setTextColor(ResourcesCompat.getColor(getResources(), R.color.accent,
                    getContext().getTheme()));
        } else {
            wishesLabel.setTextColor(ResourcesCompat.getColor(getResources(), R.color.primary_text_color,
                    getContext().getTheme()));
        }
    }

    public void setFooterInProgress(boolean progress) {
        footerButton.setInProgress(!progress);
    }

    @Override
    public void onWindowAttached () {
        // Emissions that arrive while isViewAttached() is false change nothing.
        if (!isViewAttached()) {
            return;
        }

        // The mode must be settled first, since every later step switches on it.
        updateAppMode();
        updateViews();
        updateCommentField();
        updateFooterButton();
    }

    /**
     * The menu removes and re-adds this view on the suggested-address steps, so the data
     * subscriptions cleared on detach are made again on the next attach.
     */
    @Override
    protected void onAttachedToWindow() {
        // On the first attach the constructor's subscriptions are still present, so nothing is
        // subscribed twice.
        if (!subscriptions.hasSubscriptions()) {
            subscribeToData();
        }
        super.onAttachedToWindow();
    }

    /**
     * clear() unsubscribes but keeps the composite reusable.
     */
    @Override
    protected void onDetachedFromWindow() {
        subscriptions.clear();
        super.onDetachedFromWindow();
    }

    /**
     * Only stores the mode; nothing is redrawn until the next onWindowAttached, which may also
     * recompute the mode from state.
     */
    public void setCurrentAppMode(@NonNull AppMode mode) {
        appMode = mode;
    }

    /**
     * Only stores the selection; tab highlighting and listener targets follow at the next refresh.
     */
    public void setDisplayingType(@NonNull OrderOptionSelection selection) {
        displayingType = selection;
    }

    public void setListener(@Nullable MainMenuTabsView.CrewMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for the host: a tab or the next button changed the open panel, the next step is
     * blocked, or a crew search was requested.
     */
    public interface CrewMenuListener {
        void onDisplayingTypeChanged (OrderOptionSelection selection);
        void onNextStepBlocked ();
        void onFindCrewRequested ();
    }
}

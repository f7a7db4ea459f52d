/*
 * Shows the progress of a taxi order as one of five panel groups and moves the order through its
 * lifecycle. A caller sets an OrderState with setCurrentViewState and then calls onWindowAttached.
 * That call shows the right group, starts any OrderManager request the state needs and notifies
 * the StatusListener. Requests run on the io scheduler and deliver on the main thread, and most
 * results set a new state and call onWindowAttached again, so the class works as a repeated
 * set-then-render loop. Server status strings from refreshOrder become states in
 * subscribeOrderStatus, and failures end in InfoDialogs.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.utils.TimeUtils;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.crew.CrewCar;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;
import ru.zenrenix.taxophone.provider.order.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order.model.OrderModel;
import ru.zenrenix.taxophone.provider.time.TimeSync;
import ru.zenrenix.taxophone.view.activities.base.DialogQueueActivity;
import ru.zenrenix.taxophone.view.dialogs.CancelOrderDialog;
import ru.zenrenix.taxophone.view.dialogs.InfoDialog;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;
import ru.zenrenix.taxophone.view.view.model.OrderState;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The view's Context must be a DialogQueueActivity, because every dialog helper casts getContext()
 * to it to reach the fragment manager. With any other host, opening a dialog throws
 * ClassCastException.
 */
public class CrewStatusView extends ViewContainer {

    /**
     * State being rendered. Null means no state yet, and onWindowAttached then hides all five
     * groups. handleBackPressed also reads it to decide whether back is consumed.
     */
    private OrderState viewState;
    /**
     * State held just before the latest setCurrentViewState call. The NEW branch uses it to tell
     * whether the order fell back from a state that had a crew assigned, arriving or arrived.
     */
    private OrderState previousViewState;

    /**
     * Guards the AUTO_SEARCH branch so that one state change sends its createOrder request and
     * listener callback only once, even when onWindowAttached runs again. setCurrentViewState
     * clears it.
     */
    private boolean autoSearchShown;
    /**
     * Guards the CREW_UNAVAILABLE branch so the delayed onCrewUnavailable call is scheduled once
     * per entry into that state.
     */
    private boolean unavailableShown;
    /**
     * True while checkAvailability for an existing order is pending. onWindowAttached does nothing
     * at all while it is set, so rendering resumes only after the callback clears it.
     */
    private boolean requestInProgress;
    /**
     * Makes the first AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS render detour once through
     * CREW_AVAILABLE_AND_ASSIGNED. CREW_AVAILABLE resets it for the next assignment.
     */
    private boolean assignmentStarted;
    /**
     * Makes onCrewArrivingNotified fire once per assignment. NEW and CREW_UNAVAILABLE reset it, so
     * a crew assigned later notifies again.
     */
    private boolean arrivalNotified;
    /**
     * Live subscription to refreshOrder. subscribeOrderStatus creates it only when none is
     * running, and the end-state and cancel paths stop it.
     */
    private Subscription subscription;

    /**
     * Five sibling groups from the inflated layout. Every branch of onWindowAttached that changes
     * the layout leaves at most one of them visible.
     */
    private ViewGroup unavailableView,
                      availableView,
                      autoSearchView,
                      drivingView,
                      checkingView;
    private TextView  checkingText,
                      unavailableText,
                      timeToArriveLabel,
                      timeToArriveText,
                      carNumberText,
                      onTheWayLabel,
                      autoSearchPriorTimeText,
                      autoSearchDepartureTitle,
                      autoSearchDepartureSubtitle,
                      orderAcceptedText;

    /**
     * Cancel buttons of the checking, driving and auto-search groups. Each one opens the
     * confirmation dialog with a different target state.
     */
    private FooterButtonView checkingCancelButton;
    private FooterButtonView drivingCancelButton;
    private FooterButtonView autoSearchCancelButton;

    /**
     * Receiver of progress events. It may be null, so every call site checks it. Delayed runnables
     * and request callbacks read it when they run, not when they are created.
     */
    private StatusListener listener;

    /**
     * Inflates and binds the child views at once, so every view field is set before any state is
     * rendered.
     */
    public CrewStatusView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Calls onCrewUnavailable after the given delay, using a Handler on the looper of the calling
     * thread. This keeps the unavailable panel on screen for that time before the listener reacts.
     */
    private void runListenerAfterDelay(int delayMillis) {
        new Handler().postDelayed(() -> {
            if (listener != null) {
                listener.onCrewUnavailable();
            }
        }, delayMillis);
    }

    /**
     * Sets the given state and renders it after the delay, using a Handler on the calling thread's
     * looper. The posted runnable is never removed, so it applies its state even if another state
     * was set in the meantime.
     */
    private void setStateAfterDelay(int delayMillis, OrderState state) {
        new Handler().postDelayed(() -> {
            setCurrentViewState(state);
            onWindowAttached();
        }, delayMillis);
    }

    /**
     * Asks the user to confirm a cancel. Only the dialog's listener sets newState and renders it,
     * which runs the matching cancel branch of onWindowAttached. If that listener is never
     * invoked, the state stays as it was.
     */
    private void showCancelDialog(final OrderState newState) {
        CancelOrderDialog dialog = new CancelOrderDialog();
        dialog.setListener(() -> {
            setCurrentViewState(newState);
            onWindowAttached();
        });
        DialogQueueActivity activity = ((DialogQueueActivity) getContext());
        dialog.showSafely(activity.getSupportFragmentManager(), null, activity);
    }

    /**
     * Inflates the layout into this view and looks up each child by id. The three cancel buttons
     * get the same text colour and a white background resolved against the current theme.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_select_crew_status_view, this, true);

        checkingView = (ViewGroup) findViewById(R.id.checking_availability_view_group);
        checkingText = (TextView) findViewById(R.id.checking_availability_text_view);
        checkingCancelButton = (FooterButtonView) findViewById(R.id.checking_availability_cancel_button);

        unavailableView = (ViewGroup) findViewById(R.id.unavailable_status_view_group);
        availableView = (ViewGroup) findViewById(R.id.available_status_view_group);
        ((ImageView) findViewById(R.id.available_status_view_group_img))
                .setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_completion));

        drivingView = (ViewGroup) findViewById(R.id.driving_status_view_group);
        carNumberText = (TextView) findViewById(R.id.driving_status_car_number_text_view);
        timeToArriveLabel =
                (TextView) findViewById(R.id.driving_status_time_to_arrive_label_text_view);
        timeToArriveText = (TextView) findViewById(R.id.driving_status_time_to_arrive_text_view);
        drivingCancelButton = (FooterButtonView) findViewById(R.id.driving_status_cancel_button);
        onTheWayLabel =
                (TextView) findViewById(R.id.driving_status_on_the_way_label_text_view);

        unavailableText = (TextView) findViewById(R.id.unavailable_status_text_view);

        autoSearchView = (ViewGroup) findViewById(R.id.auto_search_view_group);
        orderAcceptedText = (TextView) findViewById(R.id.order_accepted);
        autoSearchDepartureTitle = (TextView) findViewById(R.id.auto_search_departure_address_title);
        autoSearchDepartureSubtitle =
                (TextView) findViewById(R.id.auto_search_departure_address_subtitle);
        autoSearchPriorTimeText =
                (TextView) findViewById(R.id.auto_search_optional_prior_time);
        autoSearchCancelButton =
                (FooterButtonView) findViewById(R.id.auto_search_cancel_button);

        checkingCancelButton.setTextColor(R.color.primary_text_color);
        checkingCancelButton.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                                                                   android.R.color.white,
                                                                   getContext().getTheme()));
        drivingCancelButton.setTextColor(R.color.primary_text_color);
        drivingCancelButton.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                                                                 android.R.color.white,
                                                                 getContext().getTheme()));
        autoSearchCancelButton.setTextColor(R.color.primary_text_color);
        autoSearchCancelButton.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                                                                    android.R.color.white,
                                                                    getContext().getTheme()));

        // Each button maps to the state whose branch cancels the order: checking maps to
        // CHECKING_CREW_AVAILABILITY_CANCELED, driving to ORDER_CANCELED and auto-search to
        // AUTO_SEARCH_CANCELED.
        checkingCancelButton.setClickListener(
                view -> showCancelDialog(OrderState.CHECKING_CREW_AVAILABILITY_CANCELED));
        drivingCancelButton.setClickListener(
                view -> showCancelDialog(OrderState.ORDER_CANCELED));
        autoSearchCancelButton.setClickListener(
                view -> showCancelDialog(OrderState.AUTO_SEARCH_CANCELED));
    }

    /**
     * Resets the three default labels on every render, so a text changed by one state, such as the
     * restoring message on checkingText, does not carry into the next. The null checks skip any
     * view whose id was not found.
     */
    private void setStatusTexts() {
        if (checkingText != null) {
            checkingText
                    .setText(R.string.available_crews_status_checking_availability);
        }
        if (unavailableText != null) {
            unavailableText
                    .setText(R.string.available_crews_status_unavailable_status);
        }
        if (timeToArriveLabel != null) {
            timeToArriveLabel
                    .setText(R.string.available_crews_status_elapsed_time);
        }
    }

    /**
     * Reapplies the cancel button captions on every render. A button that was not found is
     * skipped.
     */
    private void setButtonTexts() {
        if (checkingCancelButton != null) {
            checkingCancelButton.setText(R.string.available_crews_status_cancel_checking);
        }
        if (drivingCancelButton != null) {
            drivingCancelButton.setText(R.string.cancel_order);
        }
        if (autoSearchCancelButton != null) {
            autoSearchCancelButton.setText(R.string.cancel_order);
        }
    }

    /**
     * Creates the order and turns the result into a state. Success becomes CREW_AVAILABLE, and
     * code 112 or 106 becomes CREW_UNAVAILABLE; both are then rendered. Code 8 and every other
     * failure only show a dialog and keep the current state. A thrown error is logged and handled
     * like a generic failure.
     */
    private void checkCrewAvailability() {
        OrderManager.getInstance()
                .createOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    OrderState state;
                    if (result.isSuccess()) {
                        state = OrderState.CREW_AVAILABLE;
                    } else if (result.isCode112() || result.isCode106()) {
                        state = OrderState.CREW_UNAVAILABLE;
                    } else if (result.isCode8()) {
                        // Code 8 gets the data-error text instead of the generic one. The return
                        // skips the state change, so the checking panel stays visible and
                        // dismissal reports onOrderCreateFailed.
                        showCreateOrderDataError();
                        return;
                    } else {
                        showCreateOrderError();
                        return;
                    }
                    setCurrentViewState(state);
                    onWindowAttached();
                }, throwable -> {
                    AppLogger.getInstance().logError(throwable);
                    showCreateOrderError();
                });
    }

    /**
     * Asks whether a crew is available for an order that already exists. True maps to
     * CREW_AVAILABLE and false to CREW_UNAVAILABLE. Null shows the generic error without a state
     * change.
     */
    private void checkCrewAvailabilityForExistingOrder() {
        // Set before subscribing so that any onWindowAttached call that arrives before the answer
        // is ignored.
        requestInProgress = true;
        OrderManager.getInstance()
                .checkAvailability()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (result == null) {
                        showCreateOrderError();
                    } else {
                        OrderState state = result ? OrderState.CREW_AVAILABLE
                                : OrderState.CREW_UNAVAILABLE;
                        // Must be cleared before rendering, because onWindowAttached returns at
                        // once while the flag is true and the new state would not be drawn.
                        requestInProgress = false;
                        setCurrentViewState(state);
                        onWindowAttached();
                    }
                    // Also clears the flag after the null branch, so a null answer does not block
                    // rendering permanently.
                    requestInProgress = false;
                }, throwable -> {
                    AppLogger.getInstance().logError(throwable);
                    // On an error only the flag is cleared. There is no dialog and no state
                    // change, so the checking panel stays on screen.
                    requestInProgress = false;
                });
    }

    /**
     * Used by AUTO_SEARCH. It creates the order and, on success, starts polling its status instead
     * of setting a state directly. Failures show a dialog whose dismissal reports
     * onOrderCreateFailed.
     */
    private void checkCrewAvailabilityAfterAutoSearch() {
        OrderManager.getInstance()
                .createOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (result.isSuccess()) {
                        subscribeOrderStatus();
                    } else if (result.isCode112() || !result.isCode8()) {
                        // Any failure that is code 112, or is not code 8, gets the generic error.
                        // The data-error dialog below is reached only for code 8 without code 112.
                        showCreateOrderError();
                    } else {
                        showCreateOrderDataError();
                    }
                }, throwable -> {
                    AppLogger.getInstance().logError(throwable);
                    showCreateOrderError();
                });
    }

    /**
     * Used by AUTO_SEARCH_FOR_EXISTING_ORDER. True starts status polling, while false or null
     * shows the generic error. A thrown error is only logged, so the auto-search panel stays as it
     * is.
     */
    private void checkAvailabilityForAutoSearch() {
        OrderManager.getInstance()
                .checkAvailability()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (result == null || !result) {
                        showCreateOrderError();
                    } else {
                        subscribeOrderStatus();
                    }
                }, throwable -> AppLogger.getInstance().logError(throwable));
    }

    /**
     * Polls order status through refreshOrder, maps each server state string to an OrderState and
     * renders it.
     */
    private void subscribeOrderStatus() {
        // Keeps a single live subscription. Several branches call this method, and a second
        // subscription would render every status twice.
        if (subscription != null && !subscription.isUnsubscribed()) {
            return;
        }
        subscription = OrderManager.getInstance()
                                   .refreshOrder()
                                   .subscribeOn(Schedulers.io())
                                   .observeOn(AndroidSchedulers.mainThread())
                                   .subscribe(result -> {
                                       // Results without a state are dropped rather than treated
                                       // as a change.
                                       if (result == null || result.getState() == null) {
                                           return;
                                       }
                                       // Logs the state shown before this result is applied, not
                                       // the incoming one.
                                       AppLogger.getInstance().logMessage(getClass(), getCurrentViewState().name());
                                       OrderState state;
                                       switch (result.getState()) {
                                           case "new":
                                               state = OrderState.NEW;
                                               break;
                                           case "in_queue":
                                               state = OrderState.IN_QUEUE;
                                               break;
                                           case "waiting_confirm":
                                               // waiting_confirm renders CREW_AVAILABLE, which
                                               // calls subscribeOrderStatus again. The guard above
                                               // makes that second call do nothing while this
                                               // subscription is live.
                                               state = OrderState.CREW_AVAILABLE;
                                               break;
                                           case "crew_assigned":
                                               // crew_assigned goes to the awaiting state. The
                                               // first render of that state detours through
                                               // CREW_AVAILABLE_AND_ASSIGNED, as described in its
                                               // branch.
                                               state = OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS;
                                               break;
                                           case "crew_at_place":
                                               state = OrderState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS;
                                               break;
                                           case "client_inside":
                                               state = OrderState.CREW_IS_ON_THE_WAY;
                                               break;
                                           case "calc_completed":
                                               // The four end states are skipped when already
                                               // shown, because their branches have effects that
                                               // should run once. These are the abort warning
                                               // dialog with analytics, or the listener calls for
                                               // calculation, payment and completion.
                                               if (!viewState.equals(OrderState.ORDER_CALCULATION_COMPLETED)) {
                                                   state = OrderState.ORDER_CALCULATION_COMPLETED;
                                               } else {
                                                   return;
                                               }
                                               break;
                                           case "pay_type_defined":
                                               if (!viewState.equals(OrderState.PAY_TYPE_DEFINED)) {
                                                   state = OrderState.PAY_TYPE_DEFINED;
                                               } else {
                                                   return;
                                               }
                                               break;
                                           case "finished":
                                               if (!viewState.equals(OrderState.TRIP_COMPLETED)) {
                                                   state = OrderState.TRIP_COMPLETED;
                                               } else {
                                                   return;
                                               }
                                               break;
                                           case "aborted":
                                               if (!viewState.equals(OrderState.ORDER_ABORTED)) {
                                                   state = OrderState.ORDER_ABORTED;
                                               } else {
                                                   return;
                                               }
                                               break;
                                           case "driver_refused":
                                               // driver_refused reuses CREW_UNAVAILABLE, which
                                               // shows the unavailable panel and calls
                                               // onCrewUnavailable two seconds later.
                                               state = OrderState.CREW_UNAVAILABLE;
                                               break;
                                           default:
                                               // Unknown strings are ignored, and the current state
                                               // is kept.
                                               return;
                                       }
                                       setCurrentViewState(state);
                                       onWindowAttached();
                                   }, throwable -> AppLogger.getInstance().logError(throwable));
    }

    /**
     * Dialog for a generic create-order failure. Dismissing it reports onOrderCreateFailed to the
     * listener.
     */
    private void showCreateOrderError() {
        InfoDialog errorDialog = new InfoDialog();
        errorDialog.setTitle(getContext().getString(R.string
                .available_crews_status_create_order_error_title));
        errorDialog.setMessage(getContext()
                .getString(R.string.available_crews_status_create_order_error_message));
        errorDialog.setButtonText(getContext().getString(R.string.app_ok));
        errorDialog.setDismissListener(() -> {
            if (listener != null) {
                listener.onOrderCreateFailed();
            }
        });
        DialogQueueActivity activity = (DialogQueueActivity) getContext();
        errorDialog.showSafely(activity.getSupportFragmentManager(), null, activity);
    }

    /**
     * Same as showCreateOrderError but with the data-error message. It is used for result code 8.
     */
    private void showCreateOrderDataError() {
        InfoDialog errorDialog = new InfoDialog();
        errorDialog.setTitle(getContext().getString(R.string
                .available_crews_status_create_order_error_title));
        errorDialog.setMessage(getContext()
                .getString(R.string.available_crews_status_create_order_data_error_message));
        errorDialog.setButtonText(getContext().getString(R.string.app_ok));
        errorDialog.setDismissListener(() -> {
            if (listener != null) {
                listener.onOrderCreateFailed();
            }
        });
        DialogQueueActivity activity = (DialogQueueActivity) getContext();
        errorDialog.showSafely(activity.getSupportFragmentManager(), null, activity);
    }

    /**
     * Shown when cancelOrder returns false or null. It has no dismiss listener, so the view stays
     * in the cancel state it entered and the listener is not notified.
     */
    private void showCancelOrderError() {
        InfoDialog errorDialog = new InfoDialog();
        errorDialog.setTitle(getContext().getString(R.string
                .dialog_about_unable_to_cancel_order_title));
        errorDialog.setMessage(getContext()
                .getString(R.string.dialog_about_unable_to_cancel_order_msg));
        errorDialog.setButtonText(getContext().getString(R.string.app_ok));
        DialogQueueActivity activity = (DialogQueueActivity) getContext();
        errorDialog.showSafely(activity.getSupportFragmentManager(), null, activity);
    }

    /**
     * Shown for ORDER_ABORTED. Its message is the order's comment when there is one, otherwise the
     * default warning text, and dismissal reports onOrderAborted.
     */
    private void showOrderCancelledWarning() {
        InfoDialog warningDialog = new InfoDialog();
        warningDialog.setTitle(getContext().getString(R.string.finish_order_cancelled_warning_title));
        OrderModel order = OrderManager.getInstance().getOrder();
        // A missing order is handled like an empty comment, so the default message is used.
        String orderComment = order != null ? order.getComment() : "";
        warningDialog.setMessage(TextUtils.isEmpty(orderComment)
                ? getContext().getString(R.string.finish_order_cancelled_warning_msg)
                : orderComment);
        warningDialog.setButtonText(getContext().getString(R.string.app_ok));
        warningDialog.setDismissListener(() -> {
            if (listener != null) {
                listener.onOrderAborted();
            }
        });
        DialogQueueActivity activity = (DialogQueueActivity) getContext();
        warningDialog.showSafely(activity.getSupportFragmentManager(), null, activity);
    }

    /**
     * Tells the user the crew declined. It is shown from the NEW branch when the previous state
     * had a crew assigned, and it has no listener attached.
     */
    private void showCrewDeclinedDialog() {
        InfoDialog infoDialog = new InfoDialog();
        infoDialog.setTitle(getContext().getString(R.string.dialog_alert_title));
        infoDialog.setMessage(getContext().getString(R.string.order_state_crew_declined));
        infoDialog.setButtonText(getContext().getString(R.string.app_ok));
        DialogQueueActivity activity = (DialogQueueActivity) getContext();
        infoDialog.showSafely(activity.getSupportFragmentManager(), null, activity);
    }

    /**
     * Sets the accepted-order text on the auto-search panel and makes it visible; a null order
     * leaves it untouched. When isNow() is true, the pre-order string is formatted with
     * getVersion(); otherwise the plain accepted text is used.
     */
    private void setOrderAcceptedTitle(OrderModel order) {
        if (order == null) {
            return;
        }
        Context context = getContext();
        if (order.isNow()) {
            orderAcceptedText.setText(String.format(context.getString(R.string.pre_order_accepted_mess), order
                    .getVersion()));
        } else {
            orderAcceptedText.setText(context.getString(R.string.order_accepted_mess));
        }
        orderAcceptedText.setVisibility(VISIBLE);
    }

    /**
     * Stops status polling if it is running. A null or already stopped subscription is left alone,
     * so repeated calls are harmless.
     */
    private void unsubscribeOrderStatus() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    /**
     * Returns true when this view consumed back. In CREW_IS_ON_THE_WAY back is swallowed with no
     * action. In any other non-null state it opens the cancel dialog targeting ORDER_CANCELED.
     * With no state it returns false.
     */
    public boolean handleBackPressed() {

        if (OrderState.CREW_IS_ON_THE_WAY.equals(viewState)) {
            return true;
        }
        if (viewState != null) {
            showCancelDialog(OrderState.ORDER_CANCELED);
            return true;
        }

        return false;
    }

    public OrderState getCurrentViewState() {
        return viewState;
    }

    /**
     * Renders viewState: it shows one group, starts the request the state needs and notifies the
     * listener. It overrides the ViewContainer hook and is also called after each
     * setCurrentViewState in this class. One state may therefore be rendered many times, which the
     * shown-flags and guards handle.
     */
    @Override
    public void onWindowAttached() {

        // While checkAvailability for an existing order is pending, the call is dropped entirely,
        // including the text resets below.
        if (requestInProgress) {
            return;
        }

        setButtonTexts();
        setStatusTexts();

        // No state yet, so every group is hidden and nothing else runs.
        if (viewState == null) {
            checkingView.setVisibility(GONE);
            unavailableView.setVisibility(GONE);
            availableView.setVisibility(GONE);
            drivingView.setVisibility(GONE);
            autoSearchView.setVisibility(GONE);
            return;
        }

        // AUTO_SEARCH runs once per state change because of autoSearchShown. Later renders of the
        // same state return here.
        if (viewState.equals(OrderState.AUTO_SEARCH)) {
            if (autoSearchShown) {
                return;
            }

            checkingView.setVisibility(GONE);
            unavailableView.setVisibility(GONE);
            availableView.setVisibility(GONE);
            drivingView.setVisibility(GONE);
            autoSearchView.setVisibility(VISIBLE);

            // The departure texts come from OrderManager's first address. If there is none, the
            // previous texts stay.
            AddressItem departureAddress = OrderManager.getInstance().getFirstAddress();
            if (departureAddress != null) {
                autoSearchDepartureTitle.setText(departureAddress.getFullAddress());
                autoSearchDepartureSubtitle.setText(departureAddress.getArea());
            }

            // When an order state exists, setFlagged(true) is applied and the order is created.
            // When there is none, no request is sent, but the panel and callbacks still appear.
            if (OrderManager.getInstance().getOrderState() != null) {
                OrderManager.getInstance().getOrderState().setFlagged(true);
                checkCrewAvailabilityAfterAutoSearch();
            }
            OrderModel order = OrderManager.getInstance().getOrder();
            // The prior-time row appears only when isNow() is true and a source time exists. It
            // shows the formatted time followed by the time-zone note in parentheses.
            if (order != null && order.isNow() && !TextUtils.isEmpty(order.getSourceTime())) {
                Date date = TimeUtils.parseDate(order.getSourceTime());
                String timeText = TimeUtils.formatDate(date)
                        + " (" + getContext().getString(R.string.taxi_time_zone_msg) + ")";
                autoSearchPriorTimeText.setText(timeText);
                autoSearchPriorTimeText.setVisibility(VISIBLE);
            } else {
                autoSearchPriorTimeText.setVisibility(GONE);
            }
            if (listener != null) {
                listener.onAutoSearchStarted();
            }
            setOrderAcceptedTitle(order);
            // Set last, after the request and the listener call, so the guard above covers both.
            autoSearchShown = true;
        } else if (viewState.equals(OrderState.AUTO_SEARCH_FOR_EXISTING_ORDER)) {
            // AUTO_SEARCH_FOR_EXISTING_ORDER has no shown-flag. Each render repeats
            // checkAvailability and onAutoSearchStarted, and it does not set the accepted-order
            // title.
            checkingView.setVisibility(GONE);
            unavailableView.setVisibility(GONE);
            availableView.setVisibility(GONE);
            drivingView.setVisibility(GONE);
            autoSearchView.setVisibility(VISIBLE);

            AddressItem departureAddress = OrderManager.getInstance().getFirstAddress();
            if (departureAddress != null) {
                autoSearchDepartureTitle.setText(departureAddress.getFullAddress());
                autoSearchDepartureSubtitle.setText(departureAddress.getArea());
            }

            if (OrderManager.getInstance().getOrderState() != null) {
                OrderManager.getInstance().getOrderState().setFlagged(true);
                checkAvailabilityForAutoSearch();
            }
            OrderModel order = OrderManager.getInstance().getOrder();
            if (order != null && order.isNow() && !TextUtils.isEmpty(order.getSourceTime())) {
                Date date = TimeUtils.parseDate(order.getSourceTime());
                String timeText = TimeUtils.formatDate(date)
                        + " (" + getContext().getString(R.string.taxi_time_zone_msg) + ")";
                autoSearchPriorTimeText.setText(timeText);
                autoSearchPriorTimeText.setVisibility(VISIBLE);
            } else {
                autoSearchPriorTimeText.setVisibility(GONE);
            }
            if (listener != null) {
                listener.onAutoSearchStarted();
            }
        } else if (viewState.equals(OrderState.NEW)) {
            // NEW reuses the auto-search group. It also resets arrivalNotified, so a later
            // assignment notifies again.
            checkingView.setVisibility(GONE);
            unavailableView.setVisibility(GONE);
            availableView.setVisibility(GONE);
            drivingView.setVisibility(GONE);
            autoSearchView.setVisibility(VISIBLE);
            arrivalNotified = false;
            // Falling back to NEW from an assigned, arriving or arrived state shows the
            // crew-declined dialog.
            if (previousViewState != null && (previousViewState.equals(OrderState.CREW_AVAILABLE_AND_ASSIGNED)
                    || previousViewState.equals(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)
                    || previousViewState.equals(OrderState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS))) {
                showCrewDeclinedDialog();
            }
            // For both the crew position from getOrderState() and the order's first address,
            // coordinates are cast to float and 0 stands for a missing point.
            AddressItem crewPosition = OrderManager.getInstance().getOrderState().getFirstAddress();
            float crewLatitude = (float) (crewPosition != null ? crewPosition.getLatitude() : 0);
            float crewLongitude = (float) (crewPosition != null ? crewPosition.getLongitude() : 0);
            OrderModel order = OrderManager.getInstance().getOrder();
            OrderAddress orderRoutePointModel = order != null ? order.getFirstAddress() : null;
            float addressLatitude = (float) (orderRoutePointModel != null ? orderRoutePointModel.getLatitude() : 0);
            float addressLongitude = (float) (orderRoutePointModel != null ? orderRoutePointModel.getLongitude() : 0);
            String orderRoutePointAddress = orderRoutePointModel != null
                    ? orderRoutePointModel.getDisplayAddress() : "";
            // Both points must exist, the crew latitude and longitude must be nonzero, and they
            // must equal the address point after the float cast. Then the crew position's full
            // address and area are shown. Example: both at (55.75, 37.61) shows the crew address,
            // while a crew latitude of 0 falls through to the next case.
            if (orderRoutePointModel != null && crewPosition != null && !(crewLatitude == 0 || crewLongitude == 0)
                    && (addressLatitude == crewLatitude && addressLongitude == crewLongitude)) {
                autoSearchDepartureTitle.setText(crewPosition.getFullAddress());
                autoSearchDepartureSubtitle.setText(crewPosition.getArea());
            } else if (!TextUtils.isEmpty(orderRoutePointAddress)) {
                // Otherwise the order's display address is used when it is not empty.
                autoSearchDepartureTitle.setText(orderRoutePointAddress);
            } else if (TextUtils.isEmpty(orderRoutePointAddress)
                    && !(addressLatitude == 0 || addressLongitude == 0)) {
                // With no display address but nonzero coordinates, a coordinates-only placeholder
                // string is shown. If every check fails, the title keeps its previous text.
                if (getContext() != null) {
                    autoSearchDepartureTitle
                            .setText(getContext().getString(R.string.address_view_only_coordinates));
                }
            }

            if (order != null && order.isNow() && !TextUtils.isEmpty(order.getSourceTime())) {
                Date date = TimeUtils.parseDate(order.getSourceTime());
                String timeText = TimeUtils.formatDate(date)
                        + " (" + getContext().getString(R.string.taxi_time_zone_msg) + ")";
                autoSearchPriorTimeText.setText(timeText);
                autoSearchPriorTimeText.setVisibility(VISIBLE);
            } else {
                autoSearchPriorTimeText.setVisibility(GONE);
            }
            if (listener != null) {
                listener.onAutoSearchStarted();
            }
            setOrderAcceptedTitle(order);
        } else if (viewState.equals(OrderState.AUTO_SEARCH_CANCELED)) {
            // Shows the auto-search group while cancelOrder runs. On success, polling stops and
            // onAutoSearchCanceled fires. On false or null, the cancel error is shown and the
            // state stays AUTO_SEARCH_CANCELED. Errors are only logged.
            checkingView.setVisibility(GONE);
            unavailableView.setVisibility(GONE);
            availableView.setVisibility(GONE);
            drivingView.setVisibility(GONE);
            autoSearchView.setVisibility(VISIBLE);

            OrderManager.getInstance()
                    .cancelOrder()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        if (result == null || !result) {
                            showCancelOrderError();
                        } else {
                            unsubscribeOrderStatus();
                            if (listener != null) {
                                listener.onAutoSearchCanceled();
                            }
                        }
                    }, throwable -> AppLogger.getInstance().logError(throwable));
        } else if (viewState.equals(OrderState.CHECKING_CREW_AVAILABILITY)) {
            // Fresh order: setFlagged(false) is applied to the order state, then the order is
            // created, and the result picks the next state. onCheckingAvailability is the last
            // step, so the early return below only skips it.
            checkingView.setVisibility(VISIBLE);
            unavailableView.setVisibility(GONE);
            availableView.setVisibility(GONE);
            drivingView.setVisibility(GONE);
            autoSearchView.setVisibility(GONE);

            if (OrderManager.getInstance().getOrderState() != null) {
                OrderManager.getInstance().getOrderState().setFlagged(false);
            }
            checkCrewAvailability();

            if (listener == null) {
                return;
            }
            listener.onCheckingAvailability();
        } else if (viewState.equals(OrderState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER)) {
            // Like CHECKING_CREW_AVAILABILITY, but for an existing order. It only checks
            // availability and holds requestInProgress until the answer arrives.
            checkingView.setVisibility(VISIBLE);
            unavailableView.setVisibility(GONE);
            availableView.setVisibility(GONE);
            drivingView.setVisibility(GONE);
            autoSearchView.setVisibility(GONE);

            if (OrderManager.getInstance().getOrderState() != null) {
                OrderManager.getInstance().getOrderState().setFlagged(false);
            }
            checkCrewAvailabilityForExistingOrder();

            if (listener == null) {
                return;
            }
            listener.onCheckingAvailability();
        } else if (viewState.equals(OrderState.CHECKING_CREW_AVAILABILITY_CANCELED)) {
            // Keeps the checking group visible while the order is cancelled. Success stops polling
            // and reports onCheckingCanceled.
            checkingView.setVisibility(VISIBLE);
            unavailableView.setVisibility(GONE);
            availableView.setVisibility(GONE);
            drivingView.setVisibility(GONE);
            autoSearchView.setVisibility(GONE);

            OrderManager.getInstance()
                    .cancelOrder()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        if (result == null || !result) {
                            showCancelOrderError();
                        } else {
                            unsubscribeOrderStatus();
                            if (listener != null) {
                                listener.onCheckingCanceled();
                            }
                        }
                    }, throwable -> AppLogger.getInstance().logError(throwable));
        } else if (viewState.equals(OrderState.CREW_UNAVAILABLE)) {
            // This branch runs once per entry into the state; further renders return here.
            if (unavailableShown) {
                //already showing
                return;
            }
            checkingView.setVisibility(GONE);
            unavailableView.setVisibility(VISIBLE);
            availableView.setVisibility(GONE);
            drivingView.setVisibility(GONE);
            autoSearchView.setVisibility(GONE);
            // Resets arrivalNotified so a later assignment notifies again.
            arrivalNotified = false;

            // The listener gets onCrewUnavailable two seconds later, and the unavailable panel
            // stays visible meanwhile.
            runListenerAfterDelay(2000);
            unavailableShown = true;
        } else if (viewState.equals(OrderState.CREW_AVAILABLE)) {
            // CREW_AVAILABLE still shows the checking group. It starts polling, and a
            // crew_assigned status later moves the view to the awaiting state.
            checkingView.setVisibility(VISIBLE);
            unavailableView.setVisibility(GONE);
            availableView.setVisibility(GONE);
            drivingView.setVisibility(GONE);
            autoSearchView.setVisibility(GONE);
            checkingText
                    .setText(getContext().getString(R.string
                            .available_crews_status_checking_availability));
            // Cleared so the next awaiting render shows the assigned panel once.
            assignmentStarted = false;

            subscribeOrderStatus();
            if (listener != null) {
                listener.onCrewAvailable();
            }
        } else if (viewState.equals(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)) {
            // Driving group in arrival mode: the time label and value are visible, the on-the-way
            // label is hidden and cancel is allowed.
            checkingView.setVisibility(GONE);
            unavailableView.setVisibility(GONE);
            availableView.setVisibility(GONE);
            drivingView.setVisibility(VISIBLE);
            autoSearchView.setVisibility(GONE);
            onTheWayLabel.setVisibility(GONE);
            timeToArriveLabel.setVisibility(VISIBLE);
            timeToArriveText.setVisibility(VISIBLE);
            drivingCancelButton.setVisibility(VISIBLE);
            // onCrewArrivingNotified fires once per assignment, while onCrewArriving fires on
            // every render of this state.
            if (listener != null && !arrivalNotified) {
                arrivalNotified = true;
                listener.onCrewArrivingNotified();
            }
            if (listener != null) {
                listener.onCrewArriving();
            }
            OrderModel order = OrderManager.getInstance().getOrder();
            if (order != null && order.getCrew() != null && getContext() != null) {
                CrewCar crewCar = order.getCrew();
                carNumberText.setText(crewCar.getCarNumber());
                String sourceTime = order.getSourceTime();
                if (!TextUtils.isEmpty(sourceTime)) {
                    // The order's source time is the arrival target. It is compared with the date
                    // from TimeSync.fetchServerTime, and the label is filled only if that date is
                    // not null.
                    final long finalTime = TimeUtils.parseDate(sourceTime).getTime();
                    TimeSync.getInstance()
                            .fetchServerTime()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(date -> {
                                if (date != null) {
                                    long current = date.getTime();
                                    String time;
                                    long diff = finalTime - current;
                                    // more than a minute left: show whole minutes
                                    if (diff > 60000L) {
                                        // Integer division truncates, so 150000 ms left gives 2
                                        // minutes and 300000 gives 5. A gap of 60000 ms or less,
                                        // including a time already past, shows the arrive-now
                                        // text.
                                        diff /= 60000L;
                                        time = getContext().getString(R.string.time_minutes_abbr, diff);
                                    } else {
                                        time = getContext().getString(R.string.available_crews_time_to_arrive_now);
                                    }
                                    timeToArriveText.setText(time);
                                }
                            }, throwable -> AppLogger.getInstance().logError(throwable));
                }
            }
            // On the first render after CREW_AVAILABLE, the state switches to
            // CREW_AVAILABLE_AND_ASSIGNED. That state shows the confirmation panel and returns
            // here 1.5 s later with the flag set, so the detour happens once. The callbacks and
            // time request above have already run by then.
            if (!assignmentStarted) {
                assignmentStarted = true;
                setCurrentViewState(OrderState.CREW_AVAILABLE_AND_ASSIGNED);
                onWindowAttached();
            }
        } else if (viewState.equals(OrderState.CREW_AVAILABLE_AND_ASSIGNED)) {
            // Shows the available group, then after 1500 ms sets the awaiting state again through
            // setStateAfterDelay.
            checkingView.setVisibility(GONE);
            unavailableView.setVisibility(GONE);
            availableView.setVisibility(VISIBLE);
            drivingView.setVisibility(GONE);
            autoSearchView.setVisibility(GONE);

            setStateAfterDelay(1500, OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
        } else if (viewState.equals(OrderState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)) {
            // Driving group in arrived mode: the on-the-way label carries the arrived text, the
            // timer row is hidden and cancel stays possible.
            checkingView.setVisibility(GONE);
            unavailableView.setVisibility(GONE);
            availableView.setVisibility(GONE);
            drivingView.setVisibility(VISIBLE);
            autoSearchView.setVisibility(GONE);
            onTheWayLabel.setVisibility(VISIBLE);
            timeToArriveLabel.setVisibility(GONE);
            timeToArriveText.setVisibility(GONE);
            drivingCancelButton.setVisibility(VISIBLE);
            onTheWayLabel
                    .setText(getContext().getString(R.string
                            .available_crews_status_crew_arrived_to_departure_address));
            OrderModel order = OrderManager.getInstance().getOrder();
            if (order != null && order.getCrew() != null) {
                CrewCar crewCar = order.getCrew();
                carNumberText.setText(crewCar.getCarNumber());
            }
            if (listener != null) {
                listener.onCrewArrived();
            }
        } else if (viewState.equals(OrderState.CREW_IS_ON_THE_WAY)) {
            // Passenger on board: the timer and cancel button are hidden. This matches
            // handleBackPressed, which offers no cancel in this state.
            checkingView.setVisibility(GONE);
            unavailableView.setVisibility(GONE);
            availableView.setVisibility(GONE);
            drivingView.setVisibility(VISIBLE);
            autoSearchView.setVisibility(GONE);
            onTheWayLabel.setVisibility(VISIBLE);
            timeToArriveLabel.setVisibility(GONE);
            timeToArriveText.setVisibility(GONE);
            drivingCancelButton.setVisibility(GONE);
            onTheWayLabel
                    .setText(getContext().getString(R.string.available_crews_status_on_the_way));
            OrderModel order = OrderManager.getInstance().getOrder();
            if (order != null && order.getCrew() != null && getContext() != null) {
                CrewCar crewCar = order.getCrew();
                carNumberText.setText(crewCar.getCarNumber());
            }
            if (listener != null) {
                listener.onCrewOnTheWay();
            }
        } else if (viewState.equals(OrderState.ORDER_CALCULATION_COMPLETED)) {
            // Calculation completed stops polling, keeps the driving group visible and reports
            // onCalculationCompleted.
            checkingView.setVisibility(GONE);
            unavailableView.setVisibility(GONE);
            availableView.setVisibility(GONE);
            drivingView.setVisibility(VISIBLE);
            autoSearchView.setVisibility(GONE);
            unsubscribeOrderStatus();
            if (listener != null) {
                listener.onCalculationCompleted();
            }
        } else if (viewState.equals(OrderState.PAY_TYPE_DEFINED)) {
            // Same pattern as calculation completed, reporting onPayTypeDefined.
            checkingView.setVisibility(GONE);
            unavailableView.setVisibility(GONE);
            availableView.setVisibility(GONE);
            drivingView.setVisibility(VISIBLE);
            autoSearchView.setVisibility(GONE);
            unsubscribeOrderStatus();
            if (listener != null) {
                listener.onPayTypeDefined();
            }
        } else if (viewState.equals(OrderState.TRIP_COMPLETED)) {
            // Same pattern again, reporting onTripCompleted.
            checkingView.setVisibility(GONE);
            unavailableView.setVisibility(GONE);
            availableView.setVisibility(GONE);
            drivingView.setVisibility(VISIBLE);
            autoSearchView.setVisibility(GONE);
            unsubscribeOrderStatus();
            if (listener != null) {
                listener.onTripCompleted();
            }
        } else if (viewState.equals(OrderState.ORDER_ABORTED)) {
            // Aborted by the server: all groups are hidden, the warning dialog is shown, a cancel
            // is tracked in analytics and polling stops. subscribeOrderStatus skips a repeated
            // aborted status, so this runs once per abort.
            checkingView.setVisibility(GONE);
            unavailableView.setVisibility(GONE);
            availableView.setVisibility(GONE);
            drivingView.setVisibility(GONE);
            autoSearchView.setVisibility(GONE);
            showOrderCancelledWarning();
            AnalyticsManager.getInstance().trackCancel();
            unsubscribeOrderStatus();
        } else if (viewState.equals(OrderState.ORDER_CANCELED)) {
            // User cancel after the confirm dialog. The layout is left untouched until cancelOrder
            // succeeds. Then the driving group is shown, analytics records the state, polling
            // stops and onOrderCancelled fires. A false or null answer shows the cancel error, and
            // the view stays in ORDER_CANCELED.
            OrderManager.getInstance()
                    .cancelOrder()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        if (result == null || !result) {
                            showCancelOrderError();
                        } else {
                            checkingView.setVisibility(GONE);
                            unavailableView.setVisibility(GONE);
                            availableView.setVisibility(GONE);
                            drivingView.setVisibility(VISIBLE);
                            autoSearchView.setVisibility(GONE);
                            AnalyticsManager.getInstance().trackStateSet();
                            unsubscribeOrderStatus();
                            if (listener != null) {
                                listener.onOrderCancelled();
                            }
                        }
                    }, throwable -> AppLogger.getInstance().logError(throwable));
        } else if (viewState.equals(OrderState.RESTORE_EXISTING_ORDER)) {
            // Restoring an order: the checking group shows the restoring text, then polling
            // decides the real state. The next render resets the text to the default.
            checkingView.setVisibility(VISIBLE);
            unavailableView.setVisibility(GONE);
            availableView.setVisibility(GONE);
            drivingView.setVisibility(GONE);
            autoSearchView.setVisibility(GONE);

            checkingText
                    .setText(getContext().getString(R.string
                            .available_crews_status_restoring_order_state));
            subscribeOrderStatus();
            if (listener != null) {
                listener.onRestoreOrder();
            }
        } else if (viewState.equals(OrderState.IN_QUEUE)) {
            // In queue: the driving group shows the queue message in the on-the-way label, and
            // cancel is allowed. The listener gets onCrewArrived, the same callback the arrived
            // state sends.
            checkingView.setVisibility(GONE);
            unavailableView.setVisibility(GONE);
            availableView.setVisibility(GONE);
            drivingView.setVisibility(VISIBLE);
            autoSearchView.setVisibility(GONE);
            onTheWayLabel.setVisibility(VISIBLE);
            timeToArriveLabel.setVisibility(GONE);
            timeToArriveText.setVisibility(GONE);
            drivingCancelButton.setVisibility(VISIBLE);
            onTheWayLabel.setText(R.string.order_in_queue);

            if (listener != null) {
                listener.onCrewArrived();
            }
            OrderModel order = OrderManager.getInstance().getOrder();
            if (order != null && order.getCrew() != null) {
                CrewCar crewCar = order.getCrew();
                carNumberText.setText(crewCar.getCarNumber());
            }
        }
    }

    /**
     * Every state change resets both once-only flags. Setting the same state again lets
     * AUTO_SEARCH run its branch one more time, but CREW_UNAVAILABLE keeps its flag.
     */
    public void setCurrentViewState(OrderState newViewState) {
        // previousViewState records the outgoing state even when it equals the new one. So setting
        // NEW again after NEW does not trigger the crew-declined dialog.
        previousViewState = viewState;
        viewState = newViewState;
        autoSearchShown = false;
        if (previousViewState != newViewState) {
            unavailableShown = false;
        }
    }

    /**
     * Replaces the listener. Passing null stops callbacks, including those from delayed runnables
     * and pending requests that have not run yet.
     */
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Each callback is sent from onWindowAttached, a request result, a delayed runnable or a
     * dialog dismissal. Several states can send the same callback; for example, IN_QUEUE and
     * CREW_ARRIVED_TO_DEPARTURE_ADDRESS both send onCrewArrived.
     */
    public interface StatusListener {
        void onAutoSearchStarted();
        void onCheckingAvailability();
        void onCheckingCanceled();
        void onCalculationCompleted();
        void onPayTypeDefined();
        void onTripCompleted();
        void onAutoSearchCanceled();
        void onCrewOnTheWay();
        void onCrewArrived();
        void onCrewArrivingNotified();
        void onCrewArriving();
        void onCrewAvailable();
        void onCrewUnavailable();
        void onOrderCancelled();
        void onOrderAborted();
        void onOrderCreateFailed();
        void onRestoreOrder();
    }

}

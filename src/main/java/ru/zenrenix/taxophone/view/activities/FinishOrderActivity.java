/*
 * Drives the end of a trip. A map sits above one of three content views (PaymentDistributionView,
 * PaymentOptionsView, OrderCompletionView) that take turns in one container, and payment steps run
 * through the PaymentManager singleton. onCreate builds the progress dialog first because almost
 * every path shows or dismisses it, then picks the first view and subscribes to order refreshes.
 * Each network call is an Rx chain started on io and observed on the main thread, and every
 * subscription joins one CompositeSubscription that is cleared in onDestroy. Payment responses
 * from every source go to handlePaymentResponse, which either asks for card confirmation or
 * settles through confirmPayment, ending in onPaymentConfirmed or showPaymentError.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.OrderModel;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment.model.PaymentResult;
import ru.zenrenix.taxophone.provider.push_provider.PushProvider;
import ru.zenrenix.taxophone.provider.profile.ReferralProvider;
import ru.zenrenix.taxophone.provider.settings.SettingsLoader;
import ru.zenrenix.taxophone.provider.services.ServicesManager;
import ru.zenrenix.taxophone.provider.sync.DataSyncManager;
import ru.zenrenix.taxophone.view.activities.base.SimpleBaseActivity;
import ru.zenrenix.taxophone.view.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.view.dialogs.FinishOrderCancelledDialog;
import ru.zenrenix.taxophone.view.view.OrderCompletionView;
import ru.zenrenix.taxophone.view.view.PaymentDistributionView;
import ru.zenrenix.taxophone.view.view.PaymentOptionsView;
import ru.zenrenix.taxophone.view.view.mapconfig.OrderedCrewMapConfigurator;
import ru.zenrenix.taxophone.view.view.map.AddressMapView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class FinishOrderActivity extends SimpleBaseActivity
        implements CardAuthDialog.CardAuthListener,
        PaymentDistributionView.DistributionListener,
        PaymentOptionsView.PaymentOptionsListener,
        OrderCompletionView.FeedbackListener {

    /**
     * Run by distributeOrder only after the settlement without the payment flag succeeds; on error
     * it is not called and the dialog is dismissed instead.
     */
    private interface DistributionCallback {
        void onDistributed();
    }

    /**
     * Holds every Rx subscription made here; onDestroy clears it so results that arrive late are
     * not delivered to a destroyed activity.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    private AddressMapView mapView;

    /**
     * Each of these three views is placed in finish_order_content_container, and the field keeps
     * its last instance even after another view replaces it, so callers check
     * ViewCompat.isAttachedToWindow before treating one as visible.
     */
    private PaymentDistributionView cardView;
    private PaymentOptionsView orderView;
    private OrderCompletionView paymentView;

    /**
     * Created in onCreate before any step that shows or dismisses it; it cannot be cancelled by
     * the user, so each path must dismiss it itself.
     */
    private ProgressDialog progressDialog;

    /**
     * Set by requestPayment from the cache or by handlePaymentAction from a response, and read by
     * applyCoupon and checkPaymentStatus; it stays null until one of those setters runs.
     */
    private String paymentId;

    /**
     * Set once the cancelled-order dialog is shown and never reset.
     */
    private boolean cancelDialogShown;

    /**
     * Lets hideContentViews call cardView.onWindowAttached at most once per activity instance.
     */
    private boolean cardViewClosed;

    /**
     * Set before the referral screen is launched, so it is launched at most once per activity
     * instance.
     */
    private boolean referralSharingShown;

    /**
     * Runs only when payment is required. The card payment is created for the tracked card id and
     * bank card sum, and only its commission is used, stored as the cashback sum. A null result or
     * empty commission is ignored, and errors are only logged.
     */
    private void loadPaymentAmount() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getTrackingController().isPaymentRequired()) return;

        Subscription loadPaymentAmountSubscription = paymentManager
                .createCardPayment(
                        paymentManager.getTrackingController().getCardId(),
                        paymentManager.getTrackingController().getBankCardSum())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (result == null || TextUtils.isEmpty(result.getCommission())) return;
                    applyAmountFromResponse(result);
                }, exception -> AppLogger.getInstance().logError(exception));

        subscriptions.add(loadPaymentAmountSubscription);
    }

    /**
     * Returns early when the completion view is already attached, so repeated calls from order
     * refreshes and confirmations neither rebuild it nor repeat the dismiss and referral steps
     * below.
     */
    private void showPaymentView() {
        if (paymentView != null && ViewCompat.isAttachedToWindow(paymentView)) return;

        paymentView = new OrderCompletionView(this);
        paymentView.setListener(this);
        replaceViewInContainer(R.id.finish_order_content_container, paymentView);
        progressDialog.dismiss();
        showReferralSharingIfNeeded();
    }

    /**
     * Runs from showPaymentView and after settings load for an aborted order; the flag makes the
     * second caller a no-op.
     */
    private void showReferralSharingIfNeeded() {
        if (!referralSharingShown && ReferralProvider.getInstance().isReferralAllowed()) {
            referralSharingShown = true;
            AnalyticsManager.getInstance().trackTripCanceled();
            ReferralCodeSharingActivity.launch(this);
        }
    }

    /**
     * Each call builds a new view instance and listener, replacing whatever the container held.
     */
    private void showCardView() {
        cardView = new PaymentDistributionView(this);
        cardView.setListener(this);
        replaceViewInContainer(R.id.finish_order_content_container, cardView);
    }

    private void showOrderView() {
        orderView = new PaymentOptionsView(this);
        orderView.setListener(this);
        replaceViewInContainer(R.id.finish_order_content_container, orderView);
    }

    /**
     * Also the listener of the cancelled-order dialog. Sync is stopped and restarted with the
     * selected program before MainActivity opens, and finish removes this screen.
     */
    @Override
    public void onSubmit() {
        AnalyticsManager.getInstance().trackFinished();
        DataSyncManager.getInstance().stopSync();
        DataSyncManager.getInstance().startSync(ServicesManager.getInstance().getSelectedProgram());
        MainActivity.start(this);
        finish();
    }

    /**
     * Only dismisses the progress dialog; no request is cancelled.
     */
    @Override
    public void onCancel() {
        progressDialog.dismiss();
    }

    @Override
    public void onRetry() {
        AddCardActivity.start(this);
    }

    /**
     * When the method is cash or cashless, the card part is paid, or the bonus covers the total, the
     * distribution is sent with the payment flag set. Otherwise, when payment is required, the
     * distribution is sent first and a payment is then requested. When neither holds, nothing
     * happens.
     */
    @Override
    public void onPay(double cashSum, double cashlessSum, double cardSum, double foodSum) {
        if (PaymentManager.getInstance().getTrackingController().isCashSelected()
                || PaymentManager.getInstance().getTrackingController().isCardPaid()
                || PaymentManager.getInstance().getTrackingController().isCashless()
                || (PaymentManager.getInstance().getTotalCost() == cashSum)) {
            // This branch shows the dialog itself, while the else branch relies on distributeOrder
            // to show it.
            progressDialog.show();
            payWithCard(cashSum, cashlessSum, cardSum, foodSum);
        } else if (PaymentManager.getInstance().getTrackingController().isPaymentRequired()) {
            // requestPayment runs only after the settlement succeeds, so the payment is requested
            // after the split has been sent.
            distributeOrder(cashSum, cashlessSum, cardSum, foodSum, this::requestPayment);
        }
    }

    @Override
    public void onPaymentOptions(double cashSum, double cashlessSum, double cardSum, double foodSum) {
        // After a successful settlement the dialog is dismissed and a new PaymentOptionsView
        // replaces the current view.
        distributeOrder(cashSum, cashlessSum, cardSum, foodSum, () -> {
            progressDialog.dismiss();
            showOrderView();
        });
    }

    @Override
    public void onAuthCode(String code) {
        // The code entered in CardAuthDialog is sent with the paymentId stored by
        // handlePaymentAction.
        applyCoupon(code);
    }

    @Override
    public void onCodeEntered() {
        showCardView();
    }

    /**
     * When the method is cash, cashless or bonus, or the card part is paid, the payment is confirmed
     * directly.
     * Otherwise, when payment is required, the card payment flow starts.
     */
    @Override
    public void onNewsOpened() {
        if (PaymentManager.getInstance().getTrackingController().isCashSelected()
                || PaymentManager.getInstance().getTrackingController().isCardPaid()
                || PaymentManager.getInstance().getTrackingController().isCashless()
                || PaymentManager.getInstance().getTrackingController().isBonusPayment()) {
            progressDialog.show();
            confirmPayment();
        } else if (PaymentManager.getInstance().getTrackingController().isPaymentRequired()) {
            requestPayment();
        }
    }

    /**
     * Called once from onCreate, after the order subscription. Nothing happens when the order is
     * already sent; a completed calculation or accepted order is settled at once. An active order
     * only shows the dialog, which stays up until a later step such as refreshOrderState or
     * onPaymentConfirmed dismisses it.
     */
    private void checkPaymentProgress() {
        if (PaymentManager.getInstance().isOrderSent()) return;

        if (PaymentManager.getInstance().isCalcCompleted()
                || PaymentManager.getInstance().isOrderAccepted()) {
            progressDialog.show();
            confirmPayment();
        } else if (PaymentManager.getInstance().isOrderActive()) {
            progressDialog.show();
        }
    }

    /**
     * Sends the settlement with the payment flag true; success goes straight to onPaymentConfirmed
     * and failure to showPaymentError.
     */
    private void payWithCard(double cashSum, double cashlessSum, double cardSum, double foodSum) {
        Subscription payWithCardSubscription = PaymentManager.getInstance()
                // The listener passes (bonus, cash, cashless, card) in these four parameters.
                .sendSettlement(cardSum, cashSum, cashlessSum, foodSum, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> onPaymentConfirmed(),
                        this::showPaymentError);

        subscriptions.add(payWithCardSubscription);
    }

    private void distributeOrder(double cashSum, double cashlessSum, double cardSum, double foodSum,
                                 DistributionCallback callback) {
        // The callback decides what follows on success and must dismiss the dialog or start
        // another step that does.
        progressDialog.show();

        Subscription distributeSubscription = PaymentManager.getInstance()
                // The listener passes (bonus, cash, cashless, card) in these four parameters.
                .sendSettlement(cardSum, cashSum, cashlessSum, foodSum, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> callback.onDistributed(),
                        exception -> {
                            progressDialog.dismiss();
                            AppLogger.getInstance().logError(exception);
                            Toast.makeText(this, R.string.activity_finish_order_distribution_error,
                                    Toast.LENGTH_LONG).show();
                        });

        subscriptions.add(distributeSubscription);
    }

    /**
     * Settles with true; every confirmation path in this activity ends here before
     * onPaymentConfirmed.
     */
    private void confirmPayment() {
        Subscription confirmPaymentSubscription = PaymentManager.getInstance()
                .settle(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> onPaymentConfirmed(),
                        this::showPaymentError);

        subscriptions.add(confirmPaymentSubscription);
    }

    /**
     * Dismisses first, then shows the completion view; showPaymentView may return early if that
     * view is already attached.
     */
    private void onPaymentConfirmed() {
        progressDialog.dismiss();

        showPaymentView();

        Toast.makeText(this, R.string.activity_finish_order_payment_success, Toast.LENGTH_LONG).show();

        OrderModel orderModel = OrderManager.getInstance().getOrder();
        // With no current order the payment manager gets order id 0.
        PaymentManager.getInstance().setOrderId(orderModel != null ? orderModel.getId() : 0);

        AnalyticsManager.getInstance().reportStatistics();
        AnalyticsManager.getInstance().trackRouteReport();
    }

    /**
     * The response goes through handlePaymentResponse, so a success settles and a further
     * confirmation request opens another dialog or form.
     */
    private void applyCoupon(String code) {
        Subscription applyCouponSubscription = PaymentManager.getInstance()
                .confirmPayment(paymentId, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResponse, this::showPaymentError);

        subscriptions.add(applyCouponSubscription);
    }

    private void requestPayment() {
        progressDialog.show();

        OrderModel orderModel = OrderManager.getInstance().getOrder();

        // Looked up by the current order id, or 0 with no order; the local variable shadows the
        // field, which is updated only when a cached id exists.
        String paymentId = PaymentManager.getInstance()
                .getCachedPaymentId(orderModel != null ? orderModel.getId() : 0);

        // A payment already exists for this order: only its status needs checking
        if (!TextUtils.isEmpty(paymentId)) {
            this.paymentId = paymentId;
            checkPaymentStatus();
            return;
        }

        // No cached payment: a new one is created for the tracked card id and bank card sum.
        String cardId = PaymentManager.getInstance().getTrackingController().getCardId();

        double amount = PaymentManager.getInstance().getTrackingController().getBankCardSum();

        Subscription createPaymentSubscription = PaymentManager.getInstance()
                .createPayment(cardId, amount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResponse, this::showPaymentError);

        subscriptions.add(createPaymentSubscription);
    }

    /**
     * Checks the stored paymentId through loadCrewsByTariff. Called when a cached payment exists
     * and when request 525 returns RESULT_OK.
     */
    private void checkPaymentStatus() {
        Subscription checkPaymentStatusSubscription = PaymentManager.getInstance()
                .loadCrewsByTariff(paymentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResponse, this::showPaymentError);

        subscriptions.add(checkPaymentStatusSubscription);
    }

    /**
     * Both checks are independent: a response that is both waiting for confirmation and successful
     * first runs the confirmation step and then confirmPayment.
     */
    private void handlePaymentResponse(PaymentResult response) {
        if (response.isWaitingConfirm()) {
            handlePaymentAction(response);
        }

        if (response.isSuccess()) {
            confirmPayment();
        }
    }

    /**
     * Stores the response id for a later applyCoupon or checkPaymentStatus. The "amount" action
     * opens a non-cancelable code dialog whose result returns through onAuthCode; "web_form"
     * stores the confirmation path and starts PaymentAuthActivity; any other action only stores
     * the id.
     */
    private void handlePaymentAction(PaymentResult response) {
        this.paymentId = response.getId();

        String action = response.getConfirmation();

        if ("amount".equals(action)) {
            CardAuthDialog dialog = new CardAuthDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
            return;
        }

        if ("web_form".equals(action)) {
            PaymentManager.getInstance().setOrderStatusDetail(response.getConfirmationPath());
            PaymentAuthActivity.start(this);
        }
    }

    /**
     * Runs on every order refresh and hands the order on unchanged for the next map step. The
     * cancelDialogShown flag shows the cancelled-order dialog at most once per activity instance,
     * however many refreshes arrive.
     */
    private OrderModel handleOrderUpdate(OrderModel order) {
        // Refreshes whichever content views are attached on each update.
        hideContentViews();

        if (order.isFinished() || order.isAborted()) {
            showPaymentView();
        }

        // Same condition as the next block and checked before cancelDialogShown is set there, so
        // on the first aborted refresh both the settings load and the dialog run.
        if (order.isAborted() && !cancelDialogShown) {
            Subscription settingsSubscription = SettingsLoader.getInstance()
                    .loadSettings()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            response -> showReferralSharingIfNeeded(),
                            exception -> AppLogger.getInstance().logError(exception));

            subscriptions.add(settingsSubscription);
        }

        if (order.isAborted() && !cancelDialogShown) {
            cancelDialogShown = true;

            FinishOrderCancelledDialog dialog = new FinishOrderCancelledDialog();

            String comment = order.getComment();
            // An empty comment keeps the dialog's default message.
            if (!TextUtils.isEmpty(comment)) dialog.setMessage(comment);

            // Confirming the dialog takes the same route as onSubmit.
            dialog.setListener(this::onSubmit);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "cancel_order_notification_dialog");
        }

        return order;
    }

    /**
     * Reads payment status from the tracking controller, not from the order; a waiting-confirm
     * status shows the completion view, and a success status dismisses the dialog.
     */
    private OrderModel refreshOrderState(OrderModel order) {
        if (PaymentManager.getInstance().getTrackingController().isStatusWaitingConfirm()) {
            showPaymentView();
        }

        if (PaymentManager.getInstance().getTrackingController().isStatusSuccess()) {
            progressDialog.dismiss();
        }

        return order;
    }

    /**
     * All three conditions must hold. For example, a pending order needing confirmation but with a
     * cached payment id returns false, so payForOrder is not called a second time for it.
     */
    private boolean needsPaymentConfirmation(OrderModel order) {
        boolean isOrderPending = PaymentManager.getInstance().hasOrderPending();
        boolean isConfirmationNeeded = PaymentManager.getInstance().getTrackingController().isConfirmationNeeded();
        boolean isPaymentIdEmpty = TextUtils.isEmpty(PaymentManager.getInstance().getCachedPaymentId(order.getId()));

        return isConfirmationNeeded && isPaymentIdEmpty && isOrderPending;
    }

    /**
     * Error handler of every payment chain: it dismisses the dialog, logs, shows a toast and
     * stores the current order id, or 0 with no order.
     */
    private void showPaymentError(Throwable throwable) {
        progressDialog.dismiss();

        AppLogger.getInstance().logError(throwable);

        Toast.makeText(this, R.string.activity_finish_order_payment_error, Toast.LENGTH_LONG).show();

        OrderModel orderModel = OrderManager.getInstance().getOrder();
        PaymentManager.getInstance().setOrderId(orderModel != null ? orderModel.getId() : 0);
    }

    private void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.activity_finish_order_payment_progress));
        progressDialog.setCancelable(false);
    }

    /**
     * The map is released in onDestroy.
     */
    private void setupMapView() {
        mapView = new OrderedCrewMapConfigurator().attachMapView(this, null);
        addViewToContainer(R.id.finish_order_map_view_container, mapView);
    }

    /**
     * Sent orders show the completion view; otherwise an available crew selects the distribution
     * view, and every remaining case the options view.
     */
    private void showInitialScreen() {
        if (PaymentManager.getInstance().isOrderSent()) {
            showPaymentView();
        } else if (PaymentManager.getInstance().isCrewAvailable()) {
            showCardView();
        } else {
            showOrderView();
        }
    }

    private void hideContentViews() {
        // onWindowAttached runs on the distribution view once per activity instance, guarded by
        // cardViewClosed.
        if (cardView != null && ViewCompat.isAttachedToWindow(cardView) && !cardViewClosed) {
            cardViewClosed = true;
            cardView.onWindowAttached();
        }

        if (orderView != null && ViewCompat.isAttachedToWindow(orderView)) {
            orderView.refreshStatistics();
        }

        if (paymentView != null && ViewCompat.isAttachedToWindow(paymentView)) {
            paymentView.refreshStatistics();
        }
    }

    /**
     * The commission string is parsed as a double, for example "12.5" gives a cashback sum of
     * 12.5; a value that does not parse leaves the sum unchanged.
     */
    private void applyAmountFromResponse(PaymentResult result) {
        try {
            PaymentManager.getInstance()
                    .getTrackingController()
                    .setCashbackSum(Double.parseDouble(result.getCommission()));
        } catch (NumberFormatException ignore) {
        } catch (NullPointerException ignore) {
        }
    }

    /**
     * Subscribes to order refreshes. UI steps run on the main thread; payForOrder runs on io,
     * and its result comes back to the main thread. Orders that fail needsPaymentConfirmation stop
     * at the filter and trigger no payment request.
     */
    private void subscribeToOrderUpdates() {
        Subscription orderSubscription = OrderManager.getInstance()
                .refreshOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(this::handleOrderUpdate)
                .map(this::refreshOrderState)
                .filter(this::needsPaymentConfirmation)
                .observeOn(Schedulers.io())
                .flatMap(orderModel -> PaymentManager.getInstance().payForOrder(orderModel))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResponse, this::showPaymentError);

        subscriptions.add(orderSubscription);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful return for 525 rechecks the stored payment.
        if (requestCode == 525 && resultCode == RESULT_OK) {
            checkPaymentStatus();
        }

        if (requestCode == 421 && resultCode == RESULT_OK) {
            // A successful return for 421 refreshes the options only if the options view was ever
            // created.
            if (orderView != null) orderView.refreshPaymentOptions();
        }
    }

    // Sends the app to the home screen instead of leaving this screen
    @Override
    public void onBackPressed() {
        // Starts the launcher home activity in a new task; finish is not called, so the screen
        // remains in its task.
        Intent goToMain = new Intent(Intent.ACTION_MAIN);
        goToMain.addCategory(Intent.CATEGORY_HOME);
        goToMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(goToMain);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_order);

        // The dialog must exist before showInitialScreen, because showPaymentView dismisses it.
        createProgressDialog();

        setupMapView();

        loadPaymentAmount();

        showInitialScreen();

        // Subscribed before checkPaymentProgress, so order refreshes can dismiss the dialog that
        // step may show.
        subscribeToOrderUpdates();

        checkPaymentProgress();

        // Opens news when the push provider reports client news to handle.
        if (PushProvider.getInstance().handleClientNews()) NewsActivity.openNewsFromPush(this);
    }

    @Override
    protected void onDestroy() {
        // Subscriptions are cleared before the map is released so no callback touches the map
        // after release.
        subscriptions.clear();
        mapView.releaseMap();
        mapView = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, not only on creation.
        redirectToInitialIfLoggedIn();
    }

    /**
     * Starts the activity from any Context; the Intent carries no extras, since this screen reads
     * its state from the managers.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, FinishOrderActivity.class));
    }
}

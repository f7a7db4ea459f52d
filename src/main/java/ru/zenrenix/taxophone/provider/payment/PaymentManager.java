/*
 * Puts the app's payment logic behind one lazily created manager. Most getters forward to static
 * checks in PaymentChecks, PaymentAmounts and PaymentSettings or to the PaymentState singleton, so
 * they reflect those objects at call time. Server calls are wrapped in Observable.defer and run
 * only on subscription, and several of them turn a null answer into an IOException error.
 * sendCardConfirmation and loadCrews instead start at once on the io scheduler, set a busy flag
 * and publish into a fresh ReplaySubject. settle resends the sums that a successful sendSettlement
 * stored, and release drops both singletons.
 */
package ru.zenrenix.taxophone.provider.payment;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.language.LanguageManager;
import ru.zenrenix.taxophone.provider.order.model.OrderModel;
import ru.zenrenix.taxophone.provider.payment.PaymentChecks;
import ru.zenrenix.taxophone.provider.payment.api.OrderSettlement;
import ru.zenrenix.taxophone.provider.payment.api.PaymentRequests;
import ru.zenrenix.taxophone.provider.payment.model.CardBindingRequest;
import ru.zenrenix.taxophone.provider.payment.model.PaymentModel;
import ru.zenrenix.taxophone.provider.payment.model.PaymentResult;
import ru.zenrenix.taxophone.provider.payment.model.PaymentState;
import ru.zenrenix.taxophone.provider.payment.model.SavedCard;
import ru.zenrenix.taxophone.provider.payment.remote.PaymentMetaFetcher;
import ru.zenrenix.taxophone.provider.payment.remote.PaymentRemote;
import ru.zenrenix.taxophone.provider.payment.state.CardCache;
import ru.zenrenix.taxophone.provider.payment.state.PaymentAmounts;
import ru.zenrenix.taxophone.provider.payment.state.PaymentSelection;
import ru.zenrenix.taxophone.provider.payment.state.PaymentSettings;

import rx.Observable;
import rx.exceptions.OnErrorThrowable;
import rx.schedulers.Schedulers;
import rx.subjects.ReplaySubject;

public class PaymentManager {
    /**
     * Built on the first getInstance call and set back to null by release; after that, the next
     * getInstance call builds a new manager.
     */
    private static PaymentManager instance;

    /**
     * sending and loadingCrews are true while sendCardConfirmation or loadCrews waits for its
     * answer. They are set back to false from the io thread when that answer is handled.
     */
    private boolean sending;
    private boolean loadingCrews;
    /**
     * These three status strings are only stored by their setters and read back by their getters;
     * nothing here derives them.
     */
    private String orderSubStatus;
    private String orderStatusText;
    private String orderStatusDetail;
    /**
     * Each subject stays null until its method first runs, and that method replaces it with a new
     * ReplaySubject on every call.
     */
    private ReplaySubject<Object> sendSubject;
    private ReplaySubject<Boolean> crewsSubject;

    /**
     * The lock is taken only while no instance exists, and the second null check inside it stops
     * two threads that both saw null from each building a manager.
     */
    public static PaymentManager getInstance() {
        if (instance == null) {
            synchronized (PaymentManager.class) {
                if (instance == null) {
                    instance = new PaymentManager();
                }
            }
        }
        return instance;
    }

    private void stopTrackingIfActive() {
        // If isCashlessNCash reports true, plain cashless is selected instead; otherwise the
        // selection is left alone.
        if (PaymentState.getInstance().isCashlessNCash()) {
            PaymentState.getInstance().selectCashless();
        }
    }

    private void resetTracking() {
        PaymentState.getInstance().setSavePreference(false);
    }

    private void startTrackingIfNeeded() {
        // Selects cashless only when isOrderInProgress holds, which comes from
        // PaymentAmounts.isPaymentComplete.
        if (isOrderInProgress()) {
            PaymentState.getInstance().selectCashless();
        }
    }

    /**
     * Each of these getters forwards to a single PaymentChecks test and adds nothing of its own.
     */
    public boolean isCrewAvailable() {
        return PaymentChecks.isCashlessPaymentActive();
    }

    public boolean isCalcCompleted() {
        OrderModel orderModel = ru.zenrenix.taxophone.provider.order.OrderManager.getInstance().getOrder();
        // All three must hold: a card action is needed, a current order exists, and its state is
        // "calc_completed". The literal sits on the left of equals, so a null state gives false.
        return PaymentChecks.isCardActionNeeded()
                && orderModel != null
                && ("calc_completed").equals(orderModel.getState());
    }

    public boolean isOrderActive() {
        return PaymentChecks.isBonusPaymentAllowed();
    }

    public boolean isOrderAccepted() {
        return PaymentChecks.isBonusOnlyPayment();
    }

    public boolean canRequestOrder() {
        // The first term depends on the hint setting. With the hint shown it uses
        // isPreorderAllowed, which is PaymentAmounts.isAvailable. Otherwise it uses
        // isPreorderActive, which is the same sufficiency check as the second term, so then the
        // whole result is just PaymentAmounts.isBonusPaymentSufficient.
        return (PaymentSettings.isBonusHintShown() ? isPreorderAllowed() : isPreorderActive()) && PaymentAmounts.isBonusPaymentSufficient();
    }

    public boolean canCancelOrder() {
        // True only when the bonus hint is shown, the bonus payment is sufficient and PaymentState
        // has no save preference set.
        return PaymentSettings.isBonusHintShown()
                && isPreorderActive() && !PaymentState.getInstance().isSavePreference();
    }

    public boolean canEditOrder() {
        return isOrderInProgress() && !PaymentState.getInstance().isCashless();
    }

    public boolean hasOrderPending() {
        // Requires a selected card in PaymentState and a setting that asks for no card
        // confirmation.
        return PaymentManager.getInstance().getTrackingController().isCardSelected()
                && !PaymentSettings.isCardConfirmationRequired();
    }

    public boolean isLoadingCrews() {
        return loadingCrews;
    }

    public boolean isSending() {
        return sending;
    }

    public boolean isPreorderAllowed() {
        return PaymentAmounts.isAvailable();
    }

    /**
     * The getters from here to isPreferred each read one value from PaymentAmounts at call time.
     */
    public double getCost() {
        return PaymentAmounts.getPaidAmount();
    }

    public String getCurrencySymbol() {
        return PaymentAmounts.getCommissionText();
    }

    public boolean isPaymentRequired() {
        return PaymentAmounts.isExtraPaymentNeeded();
    }

    public String getPaymentTitle() {
        return PaymentAmounts.getExtraPaymentText();
    }

    public boolean isFreeOrder() {
        return PaymentAmounts.isBonusesEnabled();
    }

    public double getBonusAmount() {
        return PaymentAmounts.getBonusAmount();
    }

    public String getBonusText() {
        return PaymentAmounts.getBonusText();
    }

    public boolean isBonusEnabled() {
        return PaymentAmounts.hasPendingCharge();
    }

    public String getPendingChargeText() {
        return PaymentAmounts.getPendingChargeText();
    }

    public boolean hasDiscount() {
        return PaymentAmounts.isSurchargeDue();
    }

    public String getDiscountText() {
        return PaymentAmounts.getSurchargeText();
    }

    public boolean isCardPayment() {
        return PaymentAmounts.isOverpaid();
    }

    public String getCardText() {
        return PaymentAmounts.getOverpaidText();
    }

    public double getPrice() {
        return PaymentAmounts.getOverpaidAmount();
    }

    public boolean isPreferred() {
        return PaymentAmounts.isRefundAvailable();
    }

    public String formatMinimalCost(double value, Context context) {
        // getCrewName supplies a format pattern from PaymentSettings.getCurrencyFormat. The
        // pattern formats value in the current language's locale, and the result fills the
        // minimal-cost string resource.
        return context.getString(R.string.available_crew_minimal_cost_format_from,
                String.format(LanguageManager.getInstance().getCurrentLocale(), PaymentManager.getInstance().getCrewName(), value));
    }

    /**
     * Reads the payment id that PaymentSelection keeps for this order; setOrderId is the call that
     * clears it.
     */
    public String getCachedPaymentId(long orderId) {
        return PaymentSelection.getCachedPaymentId(orderId);
    }

    public Observable<Boolean> sendSettlement(double cashlessSum,
                                              double bonusSum, double cashSum, double cashCardSum,
                                              boolean confirmationRequired) {
        // The request runs on each subscription, not here. Note that sendSettlement takes its sums
        // in a different order from this method: bonus, cash, cashless, then card.
        return Observable.defer(() -> Observable.just(OrderSettlement.sendSettlement(bonusSum,
                cashSum, cashlessSum, cashCardSum, confirmationRequired)))
                .doOnNext(success -> {
                    // Only a true answer copies the four sums into PaymentState, which is where
                    // settle reads them later; after a false answer the stored sums keep their
                    // earlier values.
                    if (success) {
                        PaymentManager.getInstance().getTrackingController().setBonusSum(bonusSum);
                        PaymentManager.getInstance().getTrackingController().setCashSum(cashSum);
                        PaymentManager.getInstance().getTrackingController().setBankCardSum(cashCardSum);
                        PaymentManager.getInstance().getTrackingController().setCashlessSum(cashlessSum);
                    }
                });
    }

    public Observable<SavedCard> findSavedCard(String cardId) {
        // The CardCache lookup runs on subscription, and its result is emitted as it is, even when
        // it is null.
        return Observable.defer(() -> Observable.just(CardCache.findCardById(cardId)));
    }

    public Observable<PaymentResult> createPayment(String orderId, double amount) {
        // The created payment is then polled through awaitPaymentRx, and that observable's items
        // become the result; confirmPayment and payForOrder follow the same two steps.
        return Observable.defer(() -> Observable.just(PaymentRequests.createPayment(orderId, amount)))
                .flatMap(PaymentRequests::awaitPaymentRx);
    }

    public Observable<PaymentResult> confirmPayment(String orderId, String paymentId) {
        return Observable.defer(() -> Observable.just(PaymentRequests.confirmPayment(orderId, paymentId)))
                .flatMap(PaymentRequests::awaitPaymentRx);
    }

    public Observable<PaymentResult> payForOrder(OrderModel orderModel) {
        return Observable.defer(() -> Observable.just(PaymentRequests.fetchPaymentForOrder(orderModel)))
                .flatMap(PaymentRequests::awaitPaymentRx);
    }

    public Observable<PaymentModel> createCardBinding(CardBindingRequest cardBindingRequest) {
        return Observable.defer(
                () -> Observable.just(PaymentRemote.createAuthorization(cardBindingRequest)))
                .doOnNext(cardListModel -> {
                    // A null answer becomes an IOException error, so subscribers get onError
                    // instead of a null item.
                    if (cardListModel == null) {
                        throw OnErrorThrowable.from(new IOException());
                    }
                });
    }

    /**
     * A null result errors. The card is not cached here: loadCrews, run once the screen reports
     * success, finds it on the server as a new card.
     */
    public Observable<SavedCard> confirmCardBinding(
            CardBindingRequest cardBindingRequest, String verificationCode) {
        return Observable.defer(
                () -> Observable.just(PaymentRemote.confirmAuthorization(cardBindingRequest, verificationCode)))
                .doOnNext(cardInfoModel -> {
                    if (cardInfoModel == null) {
                        throw OnErrorThrowable.from(new IOException());
                    }
                });
    }

    public Observable<Boolean> settle(boolean confirm) {
        // The four sums are read when settle is called, not on subscription, so a later successful
        // sendSettlement does not change what this observable sends.
        double cashlessSum = PaymentManager.getInstance().getTrackingController().getCashlessSum();
        double bonusSum = PaymentManager.getInstance().getTrackingController().getBonusSum();
        double cashSum = PaymentManager.getInstance().getTrackingController().getCashSum();
        double bankCardSum = PaymentManager.getInstance().getTrackingController().getBankCardSum();
        return Observable.defer(() -> Observable.just(OrderSettlement.sendSettlement(
                bonusSum, cashSum, cashlessSum, bankCardSum, confirm)));
    }

    /**
     * Replaces sendSubject on every call, so earlier subscribers to the old subject get no further
     * events. Callers must fetch getSendSubject() after calling this; it replays, so a caller that
     * subscribes after the answer still gets it.
     */
    public void sendCardConfirmation(SavedCard savedCard) {
        sending = true;
        sendSubject = ReplaySubject.create();
        // Unlike the deferred methods above, this subscribes at once on the io scheduler. A false
        // answer clears sending and ends the subject with an IOException error.
        Observable.defer(() -> Observable.just(PaymentRemote.sendConfirmationCode(savedCard.getCardId())))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(success -> {
                    if (!success) {
                        sending = false;
                        throw OnErrorThrowable.from(new IOException());
                    }
                    // On success the card is removed from the cache, and the items of that removal
                    // are what sendSubject's subscribers receive.
                    return CardCache.removeCard(savedCard);
                })
                .doOnNext(result -> sending = false)
                .subscribe(sendSubject);
    }

    public String getOrderNote() {
        return PaymentAmounts.getRefundText();
    }

    public boolean isCompanyAccount() {
        return PaymentAmounts.isAdvancePending();
    }

    public boolean isPreorderActive() {
        return PaymentAmounts.isBonusPaymentSufficient();
    }

    public boolean isOrderInProgress() {
        return PaymentAmounts.isPaymentComplete();
    }

    public void resetAll() {
        // The order matters: a cashless-plus-cash mode is first switched to cashless, the save
        // preference is then cleared, and cashless is selected at the end if the payment is
        // complete.
        stopTrackingIfActive();
        resetTracking();
        startTrackingIfNeeded();
    }

    public void clearCache() {
        CardCache.clearCards();
    }

    public void release() {
        // Resets the PaymentState singleton and drops this manager, so the next getInstance starts
        // with null subjects and cleared flags.
        PaymentState.resetInstance();
        instance = null;
    }

    public List<SavedCard> getCrewList() {
        List<SavedCard> crews =  CardCache.getCards();
        // A null cache gives a new empty list, so callers never get null; otherwise the cache's
        // own list is returned.
        return crews == null ? new ArrayList<>() : crews;
    }

    public Observable<PaymentResult> loadCrewsByTariff(String orderId) {
        return Observable.defer(
                () -> Observable.just(PaymentRequests.awaitPayment(orderId)))
                .delaySubscription(3000, TimeUnit.MILLISECONDS)
                .doOnNext(cardModel -> {
                    if (cardModel == null || cardModel.isFailed()) {
                        throw OnErrorThrowable.from(new IOException());
                    }
                });
    }

    public Observable<PaymentResult> createCardPayment(String crewId, double amount) {
        // Unlike createPayment, the new card payment is emitted directly, with no polling
        // afterwards.
        return Observable.defer(() -> Observable.just(PaymentRequests.createCardPayment(crewId, amount)));
    }

    public void setOrderId(long orderId) {
        // Only clears the payment id that PaymentSelection cached for this order; no field of this
        // manager is set.
        PaymentSelection.clearCachedPaymentId(orderId);
    }

    public int getCrewCount() {
        return CardCache.getCardCount();
    }

    public void setOrderSubStatus(String orderSubStatus) {
        this.orderSubStatus = orderSubStatus;
    }

    public Observable<List<SavedCard>> loadOrderStates() {
        return Observable.defer(() -> Observable.just(PaymentRemote.fetchCards()))
                .flatMap(cards -> {
                    // A null card list becomes an IOException error. Otherwise the cards are
                    // stored in CardCache, and the observable returned by setCards supplies what
                    // subscribers receive.
                    if (cards == null) {
                        throw OnErrorThrowable.from(new IOException());
                    }
                    return CardCache.setCards(cards);
                });
    }

    public void setOrderStatusText(String orderStatusText) {
        this.orderStatusText = orderStatusText;
    }

    public void loadCrews() {
        loadingCrews = true;
        crewsSubject = ReplaySubject.create();
        // The card count is read once, before the request runs, and passed to waitForCards with a
        // limit of 40000 ms (40 s). Like sendCardConfirmation, this subscribes at once on the io
        // scheduler.
        int cardCount = CardCache.getCardCount();
        Observable.defer(() -> Observable.just(PaymentRemote.waitForCards(cardCount, 40000L)))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(pair -> {
                    List<SavedCard> cards = pair.first;
                    // A null second value counts as false. A null card list clears loadingCrews
                    // and errors with IOException. The cache is replaced only when the flag is
                    // true, and the flag itself is what crewsSubject receives.
                    boolean bindingRequired = pair.second != null ? pair.second: false;
                    if (cards == null) {
                        loadingCrews = false;
                        throw OnErrorThrowable.from(new IOException());
                    }
                    if (bindingRequired) {
                        CardCache.setCards(cards);
                    }
                    return bindingRequired;
                })
                .doOnNext(result -> loadingCrews = false)
                .subscribe(crewsSubject);
    }

    public void setOrderStatusDetail(String orderStatusDetail) {
        this.orderStatusDetail = orderStatusDetail;
    }

    /**
     * Null until loadCrews first runs. Fetch it again after each loadCrews call, because that call
     * replaces it.
     */
    public ReplaySubject<Boolean> getCrewsSubject() {
        return crewsSubject;
    }

    public ReplaySubject<Object> getSendSubject() {
        return sendSubject;
    }

    public Observable<String> loadTitle() {
        // A null meta text becomes an IOException error instead of a null title.
        return Observable.defer(() -> Observable.just(PaymentMetaFetcher.fetchMetaText()))
                .doOnNext(title -> {
                    if (title == null) {
                        throw OnErrorThrowable.from(new IOException());
                    }
                });
    }

    /**
     * Returns the shared PaymentState singleton itself, so changes made through it are seen by
     * every caller of PaymentState.getInstance.
     */
    public PaymentState getTrackingController() {
        return PaymentState.getInstance();
    }

    public boolean isWebformMode() {
        // Compares the register card type with "webform" exactly. isApplicationMode tests
        // "application", so any other value makes both modes false.
        return PaymentSettings.getRegisterCardType().equals("webform");
    }

    public boolean isApplicationMode() {
        return PaymentSettings.getRegisterCardType().equals("application");
    }

    /**
     * Like the getters that follow, this reads one value from PaymentSettings at call time.
     */
    public boolean isOrderInfoVisible() {
        return PaymentSettings.hasPaymentSystem();
    }

    public int getOrderCount() {
        return PaymentSettings.getCardLimit();
    }

    public String getOrderHint() {
        return PaymentSettings.getCommissionPercentText();
    }

    public boolean isDriverAllowed() {
        return PaymentSettings.isAgreementRequired();
    }

    public String getRouteText() {
        return PaymentSettings.getAgreementName();
    }

    public String getOrderSubStatus() {
        return orderSubStatus;
    }

    public String getOrderStatusText() {
        return orderStatusText;
    }

    public String getOrderStatusDetail() {
        return orderStatusDetail;
    }

    public String getOrderState() {
        return PaymentSettings.getFloatFormat();
    }

    public String getCrewName() {
        return PaymentSettings.getCurrencyFormat();
    }

    public String getCrewPhone() {
        return PaymentSettings.getCurrency();
    }

    public String getFormattedCost() {
        // The pattern from getCrewName is filled with the total cost, formatted in the current
        // language's locale.
        return String.format(LanguageManager.getInstance().getCurrentLocale(),
                getCrewName(), getTotalCost());
    }

    public String getFormattedCostWithBonus() {
        // The cashback is added before formatting. For example, a total of 300 and a cashback of
        // 20 passes 320 to the pattern.
        return String.format(LanguageManager.getInstance().getCurrentLocale(),
                getCrewName(),
                getTotalCost() + PaymentState.getInstance().getCashbackSum());
    }

    public Double getTotalCost() {
        return PaymentState.getInstance().getTotalPrice();
    }

    public boolean isOrderSent() {
        // Reports whatever PaymentChecks.isPaymentFinished says; this manager keeps no sent state
        // of its own.
        return PaymentChecks.isPaymentFinished();
    }
}

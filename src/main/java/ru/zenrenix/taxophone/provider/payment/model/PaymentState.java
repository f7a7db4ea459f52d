/*
 * Process-wide singleton that holds the client's payment choice for the current order and how its
 * price is split among bonus, cash, card and cashless account. The type, card id and bonus
 * preference are loaded from PaymentSelection when the instance is created and written back on
 * each select or toggle. The sums and settled flags live only in memory. applyPaymentData loads
 * the amounts from the order, and resetAmounts moves the whole total to the chosen type. Several
 * getters re-apply rules from PaymentManager before answering, so reading them can change the
 * stored choice.
 */
package ru.zenrenix.taxophone.provider.payment.model;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.order.dto.AutoPaymentInfo;
import ru.zenrenix.taxophone.provider.order.dto.OrderAmounts;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment.state.PaymentAmounts;
import ru.zenrenix.taxophone.provider.payment.state.PaymentSelection;
import ru.zenrenix.taxophone.provider.payment.state.PaymentSettings;

public class PaymentState {

    private static PaymentState instance;
    /**
     * These initializers read PaymentSelection only once. Later changes to PaymentSelection made
     * elsewhere are seen only after resetInstance and a new getInstance.
     */
    private String paymentType = PaymentSelection.getSelectedPaymentType();
    private String cardId = PaymentSelection.getSelectedCardId();
    /**
     * Set only by applyPaymentData from AutoPaymentInfo. Both null and "" count as empty in
     * isStatusEmpty.
     */
    private String paymentStatus;
    private boolean savePreference = PaymentSelection.isBonusesSelected();
    private double totalPrice;
    private double bonusSum;
    private double cashSum;
    private double bankCardSum;
    private double cashbackSum;
    private double cashlessSum;
    /**
     * A true flag means that part needs no further payment. These flags are set by
     * markInitialized, by the setters and by applyPaymentData. Only onCashlessDistributed and
     * onCardDistributed clear cashlessPaid and cardPaid, and only onBonusChanged clears
     * bonusSkipped.
     */
    private boolean cashlessPaid;
    private boolean cardPaid;
    private boolean bonusSkipped;
    private boolean initialized;

    private PaymentState() {
    }

    public static void resetInstance() {
        instance = null;
    }

    /**
     * Only the plain "cashless" type falls back to cash, and it is persisted through selectCash
     * when PaymentManager reports no order in progress. "cashless_n_cash" is left as it is.
     * paymentType must be non-null.
     */
    private void resetCashlessIfDisabled() {
        boolean isCashless = paymentType.equals("cashless");
        boolean isOrderInProgress = PaymentManager.getInstance().isOrderInProgress();

        if (isCashless && !isOrderInProgress) {
            selectCash();
        }
    }

    /**
     * This can only turn the bonus preference off, never on. It does so, and persists the change,
     * when an order cannot be requested.
     */
    private void syncCardSavePreference() {
        boolean canRequest = PaymentManager.getInstance().canRequestOrder();

        if (savePreference && !canRequest) {
            toggleSavePreference();
        }
    }

    /**
     * Double-checked locking: the class lock is taken only while the first instance is created.
     */
    public static PaymentState getInstance() {
        PaymentState paymentState = instance;

        if (paymentState == null) {
            synchronized (PaymentState.class) {
                paymentState = instance;

                if (paymentState == null) {
                    paymentState = new PaymentState();
                    instance = paymentState;
                }
            }
        }

        return paymentState;
    }

    public void setCardPaid() {
        this.cardPaid = true;
    }

    public boolean isBonusSkipped() {
        return this.bonusSkipped;
    }

    public void setBonusSkipped() {
        this.bonusSkipped = true;
    }

    public boolean isStatusEmpty() {
        return TextUtils.isEmpty(this.paymentStatus);
    }

    public boolean isStatusSuccess() {
        return "success".equals(this.paymentStatus);
    }

    public boolean isStatusFailed() {
        return "failed".equals(this.paymentStatus);
    }

    public boolean isStatusWaitingConfirm() {
        return "waiting_confirm".equals(this.paymentStatus);
    }

    public void setBonusSum(double bonusSum) {
        this.bonusSum = bonusSum;
    }

    /**
     * Sums are copied from the order. With a card selected, a bonus sum paired with a zero card
     * sum moves across: bonus 150 and card 0 become bonusSum 0 and bankCardSum 150. Parts the
     * order does not use are marked settled, and the status is kept unless paymentInfo is given.
     */
    public void applyPaymentData(OrderAmounts pricesAndPayments, AutoPaymentInfo paymentInfo) {
        this.totalPrice = pricesAndPayments.getTotalPrice();
        this.bonusSum = pricesAndPayments.getBonusSum();
        this.cashSum = pricesAndPayments.getCashSum();
        this.bankCardSum = pricesAndPayments.getBankCardSum();

        if (isCardSelected()) {
            if (pricesAndPayments.getBonusSum() != 0 && pricesAndPayments.getBankCardSum() == 0) {
                this.bonusSum = 0;
                this.bankCardSum = pricesAndPayments.getBonusSum();
            }
        }

        this.cashlessSum = pricesAndPayments.getCashlessSum();

        if (!pricesAndPayments.isCashlessUsed()) {
            this.setCashlessPaid();
        }
        if (!pricesAndPayments.isBankCardUsed()) {
            this.setCardPaid();
        }
        if (!pricesAndPayments.isBonusUsed()) {
            this.bonusSkipped = true;
        }
        if (paymentInfo != null) {
            this.paymentStatus = paymentInfo.getStatus();
        }
    }

    /**
     * Unlike toggleSavePreference, this sets the value directly; both persist it to
     * PaymentSelection.
     */
    public void setSavePreference(boolean save) {
        this.savePreference = save;
        PaymentSelection.setBonusesSelected(this.savePreference);
    }

    /**
     * The cardId argument must be non-null. It matches only while the type is "card".
     */
    public boolean isSelectedCard(String cardId) {
        return this.paymentType.equals("card") && cardId.equals(this.cardId);
    }

    /**
     * Clears the stored selection and drops the singleton, then builds a fresh one from the
     * cleared selection. The fields of the object this is called on are not changed, so only
     * instances fetched afterwards see the reset state.
     */
    public void resetPaymentState() {
        PaymentSelection.resetSelection();
        resetInstance();
        this.getInstance();
    }

    public void selectCard(String card) {
        this.paymentType = "card";
        PaymentSelection.setSelectedPaymentType(this.paymentType);
        this.cardId = card;
        PaymentSelection.setSelectedCardId(this.cardId);
    }

    public void setCashSum(double cashSum) {
        this.cashSum = cashSum;
    }

    public void setBankCardSum(double bankCardSum) {
        this.bankCardSum = bankCardSum;
    }

    public boolean isCashSelected() {
        return this.paymentType.equals("cash");
    }

    public void selectCash() {
        this.paymentType = "cash";
        PaymentSelection.setSelectedPaymentType(this.paymentType);
    }

    public void setCashbackSum(double cashbackSum) {
        this.cashbackSum = cashbackSum;
    }

    /**
     * May switch the type to cash as a side effect before answering.
     */
    public boolean isCashless() {
        this.resetCashlessIfDisabled();
        return this.paymentType.equals("cashless");
    }

    /**
     * Assigning a cashless amount also marks bonuses as skipped.
     */
    public void setCashlessSum(double cashlessSum) {
        this.cashlessSum = cashlessSum;
        this.bonusSkipped = true;
    }

    public void selectCashless() {
        this.paymentType = "cashless";
        PaymentSelection.setSelectedPaymentType(this.paymentType);
    }

    public boolean isCashlessNCash() {
        this.resetCashlessIfDisabled();
        return this.paymentType.equals("cashless_n_cash");
    }

    public void selectCashlessNCash() {
        this.paymentType = "cashless_n_cash";
        PaymentSelection.setSelectedPaymentType(this.paymentType);
    }

    public boolean isCardSelected() {
        return this.paymentType.equals("card");
    }

    public String getCardId() {
        return this.cardId;
    }

    public boolean isSavePreference() {
        // Goes through syncCardSavePreference first, so a preference that is no longer allowed
        // reads as false and is saved that way.
        this.syncCardSavePreference();
        return this.savePreference;
    }

    public boolean isFullyCovered() {
        // Compares doubles exactly: total 300 with cashless 300 is covered, but cashless 299.99 is
        // not.
        return this.cashlessSum == this.totalPrice;
    }

    public void toggleSavePreference() {
        this.savePreference = !this.savePreference;
        PaymentSelection.setBonusesSelected(this.savePreference);
    }

    public String getPaymentType() {
        this.resetCashlessIfDisabled();
        this.syncCardSavePreference();

        return this.paymentType;
    }

    public double getTotalPrice() {
        return this.totalPrice;
    }

    public double getBonusSum() {
        return this.bonusSum;
    }

    public double getCashSum() {
        return this.cashSum;
    }

    public double getBankCardSum() {
        return this.bankCardSum;
    }

    public double getCashbackSum() {
        return this.cashbackSum;
    }

    public double getCashlessSum() {
        return this.cashlessSum;
    }

    /**
     * All sums are zeroed, and then the whole total goes to the part of the type. "cashless_n_cash"
     * leaves every sum at 0.
     */
    public void resetAmounts() {
        this.bonusSum = 0.0;
        this.cashSum = 0.0;
        this.bankCardSum = 0.0;
        this.cashlessSum = 0.0;
        // cashbackSum is not zeroed here. Choosing cashless or card also marks that part settled,
        // so card with total 400 gives bankCardSum 400 and cardPaid true.
        switch (this.paymentType) {
            case "cash":
                this.cashSum = this.totalPrice;
                break;
            case "cashless":
                this.cashlessSum = this.totalPrice;
                this.setCashlessPaid();
                break;
            case "card":
                this.bankCardSum = this.totalPrice;
                this.setCardPaid();
        }
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * bonusSkipped is left untouched. Only the cashless and card parts start out settled.
     */
    public void markInitialized() {
        this.initialized = true;
        this.cashlessPaid = true;
        this.cardPaid = true;
    }

    public boolean isCashlessPaid() {
        return this.cashlessPaid;
    }

    public void setCashlessPaid() {
        this.cashlessPaid = true;
    }

    public boolean isCardPaid() {
        return this.cardPaid;
    }

    /**
     * A card is chosen and its part has not been paid yet.
     */
    public boolean isPaymentRequired() {
        return isCardSelected() && !this.cardPaid;
    }

    /**
     * The bonus, when chosen, covers the whole total.
     */
    public boolean isBonusPayment() {
        // Reads savePreference directly, without the sync that isSavePreference applies. For
        // example, total 500 with bonus 500 gives true, bonus 499 gives false, and a total of 0
        // always gives false.
        return this.savePreference && this.totalPrice > 0 && this.bonusSum >= this.totalPrice;
    }

    /**
     * A card payment whose charge the service requires to be confirmed.
     */
    public boolean isConfirmationNeeded() {
        return isCardSelected() && PaymentSettings.isCardConfirmationRequired();
    }

    /**
     * The cashless account is used together with cash.
     */
    public boolean isAccountSelected() {
        // Goes through isCashlessNCash, so a plain "cashless" type may first fall back to cash.
        return isCashlessNCash();
    }

    /**
     * Applies the rules that tie the choice to the current order and balance.
     */
    public void applySelection() {
        this.resetCashlessIfDisabled();
        this.syncCardSavePreference();
    }

    /**
     * The option is confirmed: every part starts as settled, and the distribution then reopens the
     * parts it gives an amount to.
     */
    public void confirmPaymentOption() {
        this.markInitialized();
    }

    public void onCashlessDistributed() {
        // Reopens the cashless part after the distribution has given it an amount.
        this.cashlessPaid = false;
    }

    public void onCardDistributed() {
        // Reopens the card part, so isPaymentRequired becomes true while a card is selected.
        this.cardPaid = false;
    }

    /**
     * The total exceeds the cashless limit, so the rest is paid in cash.
     */
    public void onCashlessLimitExceeded() {
        this.selectCashlessNCash();
    }

    public void onBonusChanged() {
        // Clears the skip that setCashlessSum or applyPaymentData may have set.
        this.bonusSkipped = false;
    }

    /**
     * Another payment than cash can be chosen.
     */
    public boolean isPaymentChangeAllowed() {
        return isCardPaymentAvailable() || isCashlessPaymentAvailable() || isBonusPaymentAvailable();
    }

    public boolean isCardPaymentAvailable() {
        return PaymentSettings.hasPaymentSystem();
    }

    public boolean isCashlessPaymentAvailable() {
        return PaymentAmounts.isPaymentComplete();
    }

    public boolean isBonusPaymentAvailable() {
        return PaymentAmounts.isAvailable();
    }

    /**
     * The client chose to pay with bonuses.
     */
    public boolean isBonusOnlyEnabled() {
        // Goes through isSavePreference, so the order-request rule is applied first.
        return isSavePreference();
    }

    public boolean isBonusBalanceSufficient() {
        return PaymentAmounts.isBonusPaymentSufficient();
    }
}

/*
 * Shows the screen for splitting an order's payment between bonuses and the selected payment
 * option (cash, cashless, cashless-and-cash or card), with a seek bar and an editable bonus field
 * that mirror each other. onWindowAttached loads the amounts from PaymentManager's tracking
 * controller, draws the option rows, wires the input listeners and then the footer buttons. Every
 * bonus change goes through applyBonusAmount, which passes the remainder to
 * setPaymentDistribution. View tags mark writes made by code, so the seek bar and text listeners
 * skip changes the other one made. The four amounts are handed to DistributionListener when a
 * footer button is pressed.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.language.LanguageManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.settings.SettingsLoader;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PaymentDistributionView extends ViewContainer {
    /**
     * Marker values put on the edit text and the seek bar while code writes to them; the listeners
     * compare the view's tag against these.
     */
    private static final String TAG_TO_SET_EDIT_TEXT_VALUE_BY_CODE = "TAG_TO_SET_EDIT_TEXT_VALUE_BY_CODE";
    private static final String TAG_TO_SET_DISTRIBUTION_BAR_VALUE_BY_CODE = "TAG_TO_SET_DISTRIBUTION_BAR_VALUE_BY_CODE";

    private OrderStatisticsView statisticsView;

    private TextView bonusesLabel;
    private TextView bonusValue;
    private TextView paymentOptionLabel;
    private TextView paymentOptionValue;
    private TextView cashLabel;
    private TextView cashValue;
    private NonSelectionCustomEditText bonusEditText;
    private TextView distributionPaymentOptionValue;
    private SeekBar distributionBar;
    private TextView cardCommissionComment;
    private FooterButtonView payButton;
    private FooterButtonView paymentOptionsButton;

    private DistributionListener listener;

    /**
     * The current split of the order. distributedBonus is the bonus part; setPaymentDistribution
     * zeroes the other three and fills only the ones for the active payment type. All four are
     * read when a footer button is clicked.
     */
    private double distributedBonus;
    private double cashAmount;
    private double cashlessAmount;
    private double cardAmount;

    private String paymentMethod;
    /**
     * cashlessLimit (from getPrice) caps the cashless part and orderTotal (from getTotalCost) is
     * the amount being split; both are reloaded on every attach.
     */
    private double cashlessLimit;
    private double orderTotal;
    private View rootView;

    public PaymentDistributionView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // Inflated with attachToRoot true, so the layout becomes this container's child and every
        // lookup below searches it.
        View layout = LayoutInflater.from(getContext()).inflate(
                R.layout.layout_finish_order_activity_payment_distribution_view, this, true);

        rootView = layout.findViewById(R.id.root_view);
        statisticsView = (OrderStatisticsView) layout.findViewById(R.id.finish_order_statistics);
        bonusesLabel = (TextView) layout.findViewById(R.id.finish_order_bonuses);
        bonusValue = (TextView) layout.findViewById(R.id.finish_order_bonus_value);
        paymentOptionLabel = (TextView) layout.findViewById(R.id.finish_order_payment_option);
        paymentOptionValue = (TextView) layout.findViewById(R.id.finish_order_payment_option_value);
        cashLabel = (TextView) layout.findViewById(R.id.finish_order_cash);
        cashValue = (TextView) layout.findViewById(R.id.finish_order_cash_value);
        bonusEditText = (NonSelectionCustomEditText) layout.findViewById(R.id.finish_order_distribution_bonus_value);
        distributionPaymentOptionValue = (TextView) layout.findViewById(
                R.id.finish_order_distribution_payment_option_value);
        distributionBar = (SeekBar) layout.findViewById(R.id.finish_order_distribution_bar);
        cardCommissionComment = (TextView) layout.findViewById(R.id.finish_order_card_commission_comment);
        payButton = (FooterButtonView) layout.findViewById(R.id.pay_button);
        paymentOptionsButton = (FooterButtonView) layout.findViewById(R.id.payment_options_button);
    }

    @Override
    public void onWindowAttached() {
        // Must run first, because updatePaymentViews and setupDistributionBar read the fields it
        // fills.
        loadPaymentState();

        statisticsView.setCurrentType("payment");
        statisticsView.onWindowAttached();

        updatePaymentViews();

        cardCommissionComment.setVisibility(
                PaymentManager.getInstance().getTrackingController().isCardSelected() ? VISIBLE : GONE);
        cardCommissionComment.setText(getContext().getString(R.string.finish_order_distribution_card_commission,
                PaymentManager.getInstance().getOrderNote()));

        // Buttons are wired last; setListener must have been called before either button is
        // clicked, since the click handlers call the listener directly.
        setupButtons();
    }

    public void setListener(DistributionListener listener) {
        this.listener = listener;
    }

    /**
     * Zeroes the three non-bonus parts, then assigns amount by type. For cashless_n_cash, cashless
     * is capped at getPrice and the overflow becomes cash: with price 500 and amount 700, cashless
     * is 500 and cash 200. An unmatched type leaves all three at zero.
     */
    public void setPaymentDistribution(String paymentDistribution, double amount) {
        cashAmount = 0;
        cashlessAmount = 0;
        cardAmount = 0;

        switch (paymentDistribution) {
            case "cash":
                cashAmount = amount;
                break;
            case "cashless":
                cashlessAmount = amount;
                PaymentManager.getInstance().getTrackingController().onCashlessDistributed();
                break;
            case "cashless_n_cash":
                if (amount <= PaymentManager.getInstance().getPrice()) {
                    cashlessAmount = amount;
                } else {
                    cashlessAmount = PaymentManager.getInstance().getPrice();
                    cashAmount = amount - cashlessAmount;
                }
                PaymentManager.getInstance().getTrackingController().onCashlessDistributed();
                break;
            case "card":
                cardAmount = amount;
                PaymentManager.getInstance().getTrackingController().onCardDistributed();
                break;
        }
    }

    private void loadPaymentState() {
        paymentMethod = PaymentManager.getInstance().getCurrencySymbol();
        cashlessLimit = PaymentManager.getInstance().getPrice();
        orderTotal = PaymentManager.getInstance().getTotalCost();

        distributedBonus = PaymentManager.getInstance().getTrackingController().getBonusSum();
        cashAmount = PaymentManager.getInstance().getTrackingController().getCashSum();
        cashlessAmount = PaymentManager.getInstance().getTrackingController().getCashlessSum();
        cardAmount = PaymentManager.getInstance().getTrackingController().getBankCardSum();

        // Analytics records the end of waiting on every attach.
        AnalyticsManager.getInstance().trackWaitingEnd();
    }

    private void updatePaymentViews() {
        bonusesLabel.setCompoundDrawablesWithIntrinsicBounds(
                null, DrawableLoader.getDrawable(R.drawable.icon_bonus_active), null, null);
        bonusesLabel.setText(R.string.select_payment_options_bonus);
        bonusValue.setText(paymentMethod);

        // The checks run in this order: cash, then cashless or cashless_n_cash, then card; if none
        // matches, the option row keeps its layout defaults.
        if (PaymentManager.getInstance().getTrackingController().isCashSelected()) {
            paymentOptionLabel.setCompoundDrawablesWithIntrinsicBounds(
                    null, DrawableLoader.getDrawable(R.drawable.icon_cash_active), null, null);
            paymentOptionLabel.setText(R.string.select_payment_options_cash);
        } else if (PaymentManager.getInstance().getTrackingController().isCashless()
                || PaymentManager.getInstance().getTrackingController().isCashlessNCash()) {
            showCashlessPayment();
        } else if (PaymentManager.getInstance().getTrackingController().isCardSelected()) {
            loadCardPayment();
        }

        setupEditTextListeners();
        setupDistributionBar();
    }

    private void showCashlessPayment() {
        paymentOptionLabel.setCompoundDrawablesWithIntrinsicBounds(
                null, DrawableLoader.getDrawable(R.drawable.icon_beznal_active), null, null);
        paymentOptionLabel.setText(getContext().getString(R.string.select_payment_options_cashless, "\n"));

        // Applies only when cashless is preferred and its limit is below the total. Cash is what
        // is left after the limit and the bonus, never negative: total 1000, limit 600, bonus 100
        // gives cash 300; with bonus 500 it gives 0 and the cash rows are hidden.
        if (PaymentManager.getInstance().isPreferred() && cashlessLimit < orderTotal) {
            PaymentManager.getInstance().getTrackingController().onCashlessLimitExceeded();

            cashlessAmount = cashlessLimit;
            paymentOptionValue.setVisibility(VISIBLE);
            paymentOptionValue.setText(formatCurrency(cashlessAmount));

            cashLabel.setCompoundDrawablesWithIntrinsicBounds(
                    null, DrawableLoader.getDrawable(R.drawable.icon_cash_active), null, null);
            cashLabel.setText(R.string.select_payment_options_cash);
            cashAmount = orderTotal - cashlessLimit > distributedBonus
                    ? orderTotal - cashlessLimit - distributedBonus
                    : 0;

            cashLabel.setVisibility(cashAmount == 0 ? GONE : VISIBLE);
            cashValue.setVisibility(cashAmount == 0 ? GONE : VISIBLE);
            cashValue.setText(formatCurrency(cashAmount));
        }
    }

    private void loadCardPayment() {
        String cardId = PaymentManager.getInstance().getTrackingController().getCardId();
        // The saved card is looked up on the io scheduler and drawn on the main thread; a null
        // card leaves the label unchanged, and errors are only logged.
        PaymentManager.getInstance().findSavedCard(cardId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(card -> {
                    if (card == null) {
                        return;
                    }
                    // Visa and Mastercard get their own icons; any other card gets the generic
                    // one.
                    paymentOptionLabel.setCompoundDrawablesWithIntrinsicBounds(null, card.isVisa()
                            ? DrawableLoader.getDrawable(R.drawable.icon_bank_card_visa_active)
                            : card.isMastercard()
                            ? DrawableLoader.getDrawable(R.drawable.icon_bank_card_mc_active)
                            : DrawableLoader.getDrawable(R.drawable.icon_bank_card_active),
                            null, null);
                    paymentOptionLabel.setText(card.getNumber());
                }, throwable -> AppLogger.getInstance().logError(throwable));
    }

    private void setupEditTextListeners() {
        bonusEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onDistributionTextChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Clearing focus on press fires the focus listener below; returning false leaves the touch
        // unconsumed.
        rootView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                bonusEditText.clearFocus();
            }
            rootView.performClick();
            return false;
        });
        // An empty field on focus loss is rewritten as "0.0" by code, which the text watcher
        // ignores, so the bonus already applied stays as it is.
        bonusEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (TextUtils.isEmpty(bonusEditText.getText())) {
                    setDistributionEditTextValueByCode("0.0");
                }
                hideSoftInput(bonusEditText);
            }
        });
        bonusEditText.setOnEditTextImeBackListener(s -> {
            if (TextUtils.isEmpty(s)) {
                setDistributionEditTextValueByCode("0.0");
            }
        });
        // Done only clears focus, which lets the focus listener handle empty text and the
        // keyboard.
        bonusEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                bonusEditText.clearFocus();
                return true;
            }
            return false;
        });

        // Manual entry is allowed only while isPreorderActive returns true.
        if (!PaymentManager.getInstance().isPreorderActive()) {
            bonusEditText.setEnabled(false);
        }
    }

    /**
     * Upper bound for the bonus: the smaller of cost and orderTotal, further capped by
     * getBonusAmount when settings are ready and the order is free. With bonus 200, cost 800 and
     * total 750 the result is 200 in that case and 750 otherwise.
     */
    private double getBonusValueForDistribution() {
        double bonus = PaymentManager.getInstance().getBonusAmount();
        double cost = PaymentManager.getInstance().getCost();

        if (SettingsLoader.getInstance().isReady() && PaymentManager.getInstance().isFreeOrder()) {
            return Math.min(bonus, Math.min(cost, orderTotal));
        }

        return Math.min(cost, orderTotal);
    }

    private void setupDistributionBar() {
        double cashPart = orderTotal - distributedBonus;
        setDistributionEditTextValueByCode(formatAmount(distributedBonus));
        distributionPaymentOptionValue.setText(formatCurrency(cashPart));
        // Max and progress are cast to int, so fractional amounts are truncated on the bar: 12.7
        // shows as 12.
        distributionBar.setMax((int) getBonusValueForDistribution());
        distributionBar.setProgress((int) distributedBonus);
        distributionBar.refreshDrawableState();
        distributionBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A set tag means the progress came from setDistributionBarValueByCode after text
                // input, which already applied the amount.
                if (distributionBar.getTag() != null && distributionBar.getTag().equals(TAG_TO_SET_DISTRIBUTION_BAR_VALUE_BY_CODE)) {
                    return;
                }

                applyBonusAmount(progress);
                // The field is rewritten by code so the text watcher does not apply the same
                // amount a second time.
                setDistributionEditTextValueByCode(formatAmount(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        if (!PaymentManager.getInstance().isPreorderActive()) {
            distributionBar.setEnabled(false);
        }
    }

    private void setupButtons() {
        payButton.setText(R.string.finish_order_pay_button_text);
        payButton.setClickListener(view -> listener.onPay(distributedBonus, cashAmount, cashlessAmount, cardAmount));

        // The options button is hidden only when cash is selected and changing the payment is not
        // allowed; height 0 removes its space as well.
        if (!PaymentManager.getInstance().getTrackingController().isCashSelected()
                || PaymentManager.getInstance().getTrackingController().isPaymentChangeAllowed()) {
            paymentOptionsButton.setText(R.string.finish_order_payment_options_button_text);
            paymentOptionsButton.setTextColor(R.color.primary_text_color);
            paymentOptionsButton.setBackgroundColor(Color.TRANSPARENT);
            paymentOptionsButton.setClickListener(view -> listener.onPaymentOptions(distributedBonus, cashAmount, cashlessAmount, cardAmount));
        } else {
            paymentOptionsButton.setVisibility(View.INVISIBLE);
            paymentOptionsButton.getLayoutParams().height = 0;
        }
    }

    // The tag lets the seek bar listener skip changes made by code
    private void setDistributionBarValueByCode(int value) {
        distributionBar.setTag(TAG_TO_SET_DISTRIBUTION_BAR_VALUE_BY_CODE);
        // The seek bar listener runs inside setProgress, so the tag is still set when it checks.
        distributionBar.setProgress(value);
        distributionBar.setTag(null);
    }

    // The tag lets the text watcher skip changes made by code
    private void setDistributionEditTextValueByCode(String value) {
        bonusEditText.setTag(TAG_TO_SET_EDIT_TEXT_VALUE_BY_CODE);
        // The text watcher runs inside setText, so it sees the tag before it is cleared.
        bonusEditText.setText(value);
        bonusEditText.setTag(null);
    }

    /**
     * The remainder goes to the current payment type: total 1000 with bonus 250 gives 750, shown
     * in the distribution row and split by setPaymentDistribution.
     */
    private void applyBonusAmount(double value) {
        String currentType = PaymentManager.getInstance().getTrackingController().getPaymentType();
        double cashPart = orderTotal - value;

        distributedBonus = value;
        PaymentManager.getInstance().getTrackingController().onBonusChanged();

        setPaymentDistribution(currentType, cashPart);

        distributionPaymentOptionValue.setText(formatCurrency(cashPart));
        updateCashVisibility(currentType, cashPart);
    }

    /**
     * Only cashless_n_cash is handled, and it overwrites the cash part that setPaymentDistribution
     * computed. With limit 600, a remainder of 750 shows cash 150; a remainder of 500 sets cash to
     * 0 and hides the cash rows.
     */
    private void updateCashVisibility(String currentType, double cashPart) {
        if (currentType.equals("cashless_n_cash")) {
            if (cashPart > cashlessLimit) {
                cashAmount = cashPart - cashlessLimit;
                cashLabel.setVisibility(VISIBLE);
                cashLabel.setText(R.string.select_payment_options_cash);
                cashValue.setVisibility(VISIBLE);
                cashValue.setText(formatCurrency(cashAmount));
            } else {
                cashAmount = 0;
                cashLabel.setVisibility(GONE);
                cashValue.setVisibility(GONE);
            }
        }
    }

    private void onDistributionTextChanged(CharSequence value) {
        if (bonusEditText.getTag() != null && bonusEditText.getTag().equals(TAG_TO_SET_EDIT_TEXT_VALUE_BY_CODE)) {
            return;
        }

        String rawValue = value.toString().trim();

        if (TextUtils.isEmpty(rawValue)) {
            rawValue = formatAmount(0);
        }

        // Accepts digits, an optional dot and/or comma, then optional digits; any other text is
        // treated as zero and the field is reset by code.
        if (!rawValue.matches("\\d+\\.?,?\\d*$")) {
            rawValue = formatAmount(0);
            setDistributionEditTextValueByCode("0.0");
        }

        double amount = parseAmount(rawValue);

        // Entries larger than the seek bar maximum are clamped to it, and the field is rewritten
        // to show the clamped value.
        double maxAmount = getBonusValueForDistribution();
        // The field is rewritten with String.valueOf, not formatAmount, so it can show a longer
        // decimal form than the other writes.
        if (amount > maxAmount) {
            amount = maxAmount;
            setDistributionEditTextValueByCode(String.valueOf(maxAmount));
        }

        applyBonusAmount(amount);
        // The bar is updated by code so its listener does not apply the amount again; the int cast
        // drops the fraction.
        setDistributionBarValueByCode((int) amount);
    }

    private double parseAmount(String rawValue) {
        rawValue = rawValue.replaceAll(",", ".");
        try {
            // Commas become dots. The value is formatted with the pattern from getOrderState and
            // parsed again; the US locale keeps the decimal point a dot so Double.valueOf can read
            // it. A NumberFormatException gives 0.
            return Double.valueOf(String.format(Locale.US, PaymentManager.getInstance().getOrderState(),
                    Double.valueOf(rawValue)));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private String formatAmount(double value) {
        // Uses the app's current locale, which may print a comma as the decimal separator;
        // parseAmount turns it back into a dot.
        return String.format(LanguageManager.getInstance().getCurrentLocale(),
                PaymentManager.getInstance().getOrderState(),
                value);
    }

    private String formatCurrency(double value) {
        // Same as formatAmount, but with the pattern returned by getCrewName, used for the
        // remainder and cash figures.
        return String.format(LanguageManager.getInstance().getCurrentLocale(),
                PaymentManager.getInstance().getCrewName(),
                value);
    }

    public interface DistributionListener {

        /**
         * Both callbacks receive the bonus, cash, cashless and card parts in that order, as they
         * stand at click time.
         */
        void onPay(double bonusPart, double cashPart, double cashlessPart, double cardPart);

        void onPaymentOptions(double bonusPart, double cashPart, double cashlessPart, double cardPart);
    }
}

/*
 * Runs the pre-order checks in a fixed order and stops at the first one that needs the user,
 * showing its dialog and reporting false to the callback. Each dialog answer sets a flag, applies
 * any payment choice through PaymentManager and reruns the checks with the stored callback, so
 * answered checks are skipped and the next one is shown, until a run reports true. The flags live
 * across calls and are reset only on success or when the device clock is behind.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.time.TimeSync;
import ru.zenrenix.taxophone.view.dialogs.BonusHintDialog;
import ru.zenrenix.taxophone.view.dialogs.CashlessOfferDialog;
import ru.zenrenix.taxophone.view.dialogs.NonStrictAddressesDialog;
import ru.zenrenix.taxophone.view.dialogs.StrictAddressesDialog;
import ru.zenrenix.taxophone.view.dialogs.WrongTimeZoneDialog;

@SuppressLint("Registered")
public class OrderCheckActivity extends ViewContainerActivity implements CashlessOfferDialog.CashlessOfferListener, NonStrictAddressesDialog.NonStrictAddressesListener, WrongTimeZoneDialog.WrongTimeZoneListener, BonusHintDialog.BonusHintListener {

    /**
     * Each is true once the user answered that dialog in the current round, so runOrderChecks does
     * not ask it twice.
     */
    private boolean nonStrictAddressesConfirmed;
    private boolean bonusHintAnswered;
    private boolean cashlessOfferAnswered;
    private boolean timeZoneWarningAnswered;

    /**
     * Callback from the latest runOrderChecks call; the dialog listeners reuse it when they rerun
     * the checks.
     */
    private OrderCheckCallback checkCallback;

    private void resetFlags() {
        nonStrictAddressesConfirmed = false;
        bonusHintAnswered = false;
        cashlessOfferAnswered = false;
        timeZoneWarningAnswered = false;
    }

    @Override
    public void onNonStrictConfirm() {
        nonStrictAddressesConfirmed = true;
        runOrderChecks(checkCallback);
    }

    @Override
    public void onYes() {
        bonusHintAnswered = true;

        // Either answer to the bonus hint is stored as the save preference before the checks
        // continue.
        PaymentManager.getInstance().getTrackingController().setSavePreference(true);

        runOrderChecks(checkCallback);
    }

    @Override
    public void onNo() {
        bonusHintAnswered = true;

        PaymentManager.getInstance().getTrackingController().setSavePreference(false);

        runOrderChecks(checkCallback);
    }

    @Override
    public void onConfirm2() {
        cashlessOfferAnswered = true;

        // Accepting switches payment to cashless; declining only marks the offer answered and
        // leaves payment as it is.
        PaymentManager.getInstance().getTrackingController().selectCashless();

        runOrderChecks(checkCallback);
    }

    @Override
    public void onCashlessDeclined() {
        cashlessOfferAnswered = true;

        runOrderChecks(checkCallback);
    }

    @Override
    public void onYes2() {
        timeZoneWarningAnswered = true;
        runOrderChecks(checkCallback);
    }

    /**
     * The callback can be called several times for one order: false for each dialog shown, then
     * true from the rerun after the last answer. E.g. invalid route addresses plus a bonus hint:
     * the first call shows the route dialog (false), confirming shows the bonus dialog (false),
     * and answering reports true.
     */
    protected void runOrderChecks(OrderCheckCallback callback) {
        checkCallback = callback;

        // A clock that is behind blocks the order with a toast and clears all answers, so the next
        // attempt asks everything again.
        if (TimeSync.getInstance().isClockBehind()) {
            Toast.makeText(this, R.string.activity_main_order_in_past_warning, Toast.LENGTH_SHORT).show();
            resetFlags();
            callback.onChecksComplete(false);
            return;
        }

        // This check has no listener and no flag: it blocks until the addresses validate, and
        // earlier answers are kept.
        if (!OrderManager.getInstance().validateAddresses()) {
            StrictAddressesDialog dialog = new StrictAddressesDialog();
            dialog.show(getSupportFragmentManager(), "STRICT_ADDRESSES_CHECK_DIALOG_TAG");
            callback.onChecksComplete(false);
            return;
        }

        // Route address problems can be accepted once per round through onNonStrictConfirm.
        if (!OrderManager.getInstance().validateRouteAddresses() && !nonStrictAddressesConfirmed) {
            NonStrictAddressesDialog dialog = new NonStrictAddressesDialog();
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG");
            callback.onChecksComplete(false);
            return;
        }

        if (PaymentManager.getInstance().canCancelOrder() && !bonusHintAnswered) {
            BonusHintDialog dialog = new BonusHintDialog();
            dialog.setListener(this);
            // Not cancelable, so the user must answer yes or no for the checks to go on.
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "BONUS_HINT_DIALOG_TAG");
            callback.onChecksComplete(false);
            return;
        }

        if (PaymentManager.getInstance().canEditOrder() && !cashlessOfferAnswered) {
            CashlessOfferDialog dialog = new CashlessOfferDialog();
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "CASHLESS_OFFER_DIALOG_TAG");
            callback.onChecksComplete(false);
            return;
        }

        if (TimeSync.getInstance().isOffsetSignificant() && !timeZoneWarningAnswered) {
            WrongTimeZoneDialog dialog = new WrongTimeZoneDialog();
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "WRONG_TIME_ZONE_DIALOG_TAG");
            callback.onChecksComplete(false);
            return;
        }

        // Answers are cleared on success so the next order starts with every dialog unanswered.
        resetFlags();
        callback.onChecksComplete(true);
    }

    public interface OrderCheckCallback {
        void onChecksComplete(boolean checksPassed);
    }
}

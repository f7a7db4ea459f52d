/*
 * Shows a yes/no/cancel confirmation whose message is filled in with the currency symbol from
 * PaymentManager; yes and no report to the listener, and cancel only closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;

public class BonusHintDialog extends SafeDialogFragment {

    private BonusHintListener listener;

    public void setListener(BonusHintListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once while the dialog is built, so the symbol shown stays fixed for as long as this
        // dialog instance lives.
        String currency = PaymentManager.getInstance().getCurrencySymbol();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(getString(R.string.dialog_bonus_hint_msg, currency))
                .setPositiveButton(R.string.app_yes, (dialog, which) -> listener.onYes())
                .setNegativeButton(R.string.app_no, (dialog, which) -> listener.onNo())
                .setNeutralButton(R.string.app_cancel, (dialog, which) -> dialog.dismiss())
                .create();
    }

    /**
     * Both methods are called straight from the buttons without a null check, so a listener must
     * be set before yes or no is tapped.
     */
    public interface BonusHintListener {

        void onYes();
        void onNo();
    }
}

/*
 * Offers a yes/no/cancel choice: yes calls onConfirm2, no calls onCashlessDeclined, and cancel
 * only closes, so the listener hears nothing when the user backs out with cancel.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class CashlessOfferDialog extends SafeDialogFragment {

    private CashlessOfferListener listener;

    public void setListener(CashlessOfferListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setCancelable(false) blocks back and outside taps, so one of the three buttons is the
        // only way out. The listener must be set beforehand.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.dialog_cashless_offer_msg)
                .setPositiveButton(R.string.app_yes, (dialog, which) -> listener.onConfirm2())
                .setNegativeButton(R.string.app_no, (dialog, which) -> listener.onCashlessDeclined())
                .setNeutralButton(R.string.app_cancel, (dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .create();
    }

    public interface CashlessOfferListener {

        void onConfirm2();
        void onCashlessDeclined();
    }
}

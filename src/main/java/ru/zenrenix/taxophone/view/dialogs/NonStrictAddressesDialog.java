/*
 * Inserts the arrival error from OrderManager into a warning message with a single OK button,
 * which calls onNonStrictConfirm and then closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderManager;

public class NonStrictAddressesDialog extends SafeDialogFragment {

    private NonStrictAddressesListener listener;

    public void setListener(NonStrictAddressesListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Non-cancelable, so the user can leave only through OK. The error text is read once, when
        // the dialog is built.
        return new AlertDialog.Builder(getActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(getString(R.string.dialog_non_strict_addresses_check_alert, OrderManager.getInstance().getArrivalError()))
                .setNeutralButton(R.string.app_ok, (dialog, which) -> {
                    listener.onNonStrictConfirm();
                    dialog.dismiss();
                })
                .setCancelable(false)
                .create();
    }

    public interface NonStrictAddressesListener {

        void onNonStrictConfirm();
    }
}

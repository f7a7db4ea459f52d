/*
 * Confirms cancelling an order. The positive button calls the listener's onConfirm, and the
 * negative button has no handler, so it only closes the dialog as AlertDialog does by default.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class CancelOrderDialog extends SafeDialogFragment {

    private CancelOrderListener listener;

    public void setListener(CancelOrderListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This dialog stays cancelable, so back or an outside tap closes it without any callback,
        // just like the negative button.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.available_crews_status_cancel_order_dialog_title)
                .setMessage(R.string.available_crews_status_cancel_order_dialog_message)
                .setPositiveButton(R.string.available_crews_status_cancel_order_dialog_positive_button, (dialog, which) -> listener.onConfirm())
                .setNegativeButton(R.string.available_crews_status_cancel_order_dialog_negative_button, null)
                .create();
    }

    public interface CancelOrderListener {

        void onConfirm();
    }
}

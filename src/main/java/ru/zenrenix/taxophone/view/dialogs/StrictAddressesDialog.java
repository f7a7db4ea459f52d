/*
 * Inserts the departure error from OrderManager into a warning message with a single OK that only
 * closes the dialog. The dialog has no listener, so nothing is notified.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderManager;

public class StrictAddressesDialog extends SafeDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cancelable, so back or an outside tap closes it with the same effect as OK.
        return new AlertDialog.Builder(getActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(getString(R.string.dialog_strict_addresses_check_alert, OrderManager.getInstance().getDepartureError()))
                .setNeutralButton(R.string.app_ok, (dialog, which) -> dialog.dismiss())
                .setCancelable(true)
                .create();
    }
}

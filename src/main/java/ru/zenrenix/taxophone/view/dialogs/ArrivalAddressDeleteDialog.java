/*
 * Asks the user to confirm deleting an arrival address; yes forwards to the listener's onDelete,
 * which does the work, and no only closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class ArrivalAddressDeleteDialog extends SafeDialogFragment {

    private ArrivalAddressDeleteListener listener;

    public void setListener(ArrivalAddressDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setCancelable(false) stops back and outside taps from closing it, so the user must pick
        // yes or no, and a listener must be set before yes is tapped.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.dialog_arrival_address_delete_msg)
                .setPositiveButton(R.string.app_yes, (dialog, which) -> listener.onDelete())
                .setNegativeButton(R.string.app_no, (dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .create();
    }

    public interface ArrivalAddressDeleteListener {

        void onDelete();
    }
}

/*
 * Asks the user to confirm deleting a card; yes calls the listener's onDelete and no only closes
 * the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class CardDeleteDialog extends SafeDialogFragment {

    private CardDeleteListener listener;

    public void setListener(CardDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Not cancelable, so the dialog closes only through one of its two buttons, and yes relies
        // on a listener having been set.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.dialog_card_delete_msg)
                .setPositiveButton(R.string.app_yes, (dialog, which) -> listener.onDelete())
                .setNegativeButton(R.string.app_no, (dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .create();
    }

    public interface CardDeleteListener {

        void onDelete();
    }
}

/*
 * Shows the server time, formatted by TimeSync for this context, in a yes/no confirmation; yes
 * calls onYes2 and no only closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.time.TimeSync;

public class WrongTimeZoneDialog extends SafeDialogFragment {

    private WrongTimeZoneListener listener;

    public void setListener(WrongTimeZoneListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The time is formatted once at build time, so it does not advance while the dialog is
        // open. Because the dialog is cancelable, dismissing it sends nothing to the listener.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(getString(R.string.dialog_wrong_time_zone_msg, TimeSync.getInstance().formatServerTime(getContext())))
                .setPositiveButton(R.string.app_yes, (dialog, which) -> listener.onYes2())
                .setNegativeButton(R.string.app_no, (dialog, which) -> dialog.dismiss())
                .setCancelable(true)
                .create();
    }

    public interface WrongTimeZoneListener {

        void onYes2();
    }
}

/*
 * Shows a one-button notice whose text is either the caller's message or a default string, then
 * calls the listener's onOk and closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import ru.zenrenix.taxophone.R;

public class FinishOrderCancelledDialog extends SafeDialogFragment {

    /**
     * Initialised so that the default text is shown when setMessage is never called.
     * TextUtils.isEmpty makes null and zero-length messages fall back the same way.
     */
    private String message = "";
    private FinishOrderListener listener;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setListener(FinishOrderListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.finish_order_cancelled_warning_title)
                .setMessage(TextUtils.isEmpty(message) ? getString(R.string.finish_order_cancelled_warning_msg) : message)
                .setPositiveButton(R.string.app_ok, (dialog, which) -> {
                    listener.onOk();
                    dialog.dismiss();
                })
                .create();
    }

    public interface FinishOrderListener {

        void onOk();
    }
}

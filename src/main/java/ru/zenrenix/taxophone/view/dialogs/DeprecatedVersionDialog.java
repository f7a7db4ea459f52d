/*
 * Shows the deprecated-version message with two answers. The positive button, labelled with the
 * network-error dialog's neutral text, calls onDeprecatedVersionOk, and the negative button calls
 * onCancel2.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class DeprecatedVersionDialog extends SafeDialogFragment {

    private DeprecatedVersionListener listener;

    public void setListener(DeprecatedVersionListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog remains cancelable, so back or an outside tap closes it without calling
        // either listener method.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.deprecated_version_dialog_message)
                .setPositiveButton(R.string.dialog_network_error_neutral_btn, (dialog, which) -> listener.onDeprecatedVersionOk())
                .setNegativeButton(R.string.deprecated_version_dialog_negative_btn, ((dialog, which) -> listener.onCancel2()))
                .create();
    }

    public interface DeprecatedVersionListener {

        void onDeprecatedVersionOk();
        void onCancel2();
    }
}

/*
 * Builds an alert whose text depends on a work status read from the fragment arguments, and whose
 * buttons depend on what ServicesManager reports and whether a phone number was passed. Retry is
 * always present. A neutral change-selection button appears when cities exist, or otherwise when
 * programs exist, and a call button appears only for a non-empty phone. Every button goes through
 * a null-checked listener, so the dialog works without one. The caller must supply an arguments
 * bundle; missing keys give a null phone and a status code of 0.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.info.record.JsonRecord;
import ru.zenrenix.taxophone.provider.services.ServicesManager;

public class CallAndExitDialog extends SafeDialogFragment {

    private CallAndExitListener listener;

    public void setListener(CallAndExitListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean hasCities = ServicesManager.getInstance().hasCities();
        boolean hasPrograms = ServicesManager.getInstance().hasPrograms();
        Bundle args = getArguments();
        String phone = args.getString("phone");
        int messageRes;

        JsonRecord.WorkStatus workStatus = JsonRecord.WorkStatus.fromCode(args.getInt("workStatus"));
        // ServiceAbandonedApplication and ServiceClosed get their own messages, and every other
        // status shares the temporarily-unavailable text.
        switch (workStatus) {
            case ServiceAbandonedApplication:
                messageRes = R.string.call_and_exit_dialog_service_abandoned_application_msg;
                break;

            case ServiceClosed:
                messageRes = R.string.call_and_exit_dialog_service_closed_msg;
                break;

            default:
                messageRes = R.string.call_and_exit_dialog_service_semporarily_unavailable_msg;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(messageRes)
                .setPositiveButton(R.string.dialog_network_error_neutral_btn, (dialog, which) -> {
                    if (listener != null) {
                        listener.onRetry2();
                    }
                });

        // Cities take precedence: if both cities and programs exist, the neutral button offers a
        // new city. Both variants call the same onChangeSelection, so the listener cannot tell
        // which label was shown.
        if (hasCities) {
            builder.setNeutralButton(R.string.call_and_exit_dialog_select_new_city_btn, (dialog, which) -> {
                    if (listener != null) {
                        listener.onChangeSelection();
                    }
                });

        } else if (hasPrograms) {
            builder.setNeutralButton(R.string.call_and_exit_dialog_select_new_service_btn, (dialog, which) -> {
                    if (listener != null) {
                        listener.onChangeSelection();
                    }
                });
        }

        // A null or empty phone leaves out the call button, so the dialog can end up with just
        // retry, or with retry plus change selection.
        if (phone != null && !phone.isEmpty()) {
            builder.setNegativeButton(R.string.call_and_exit_dialog_call_btn, (dialog, which) -> {
                if (listener != null) {
                    listener.onCall(phone);
                }
            });
        }

        return builder.create();
    }

    public interface CallAndExitListener {

        void onRetry2();
        void onCall(String phone);
        void onChangeSelection();
    }
}

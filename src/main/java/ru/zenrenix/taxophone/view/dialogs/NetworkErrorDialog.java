/*
 * Reports a network error with retry and neutral buttons that call onRetry and onNeutral. An
 * optional third button, which calls onCityOffer, appears if setShowThirdButton(true) is called
 * before the dialog is built.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class NetworkErrorDialog extends SafeDialogFragment {

    private NetworkErrorListener listener;
    /**
     * False by default, so only two buttons appear unless the caller opts in. The extra button
     * reuses the city-offer label.
     */
    private boolean showThirdButton;

    public void setListener(NetworkErrorListener listener) {
        this.listener = listener;
    }

    public void setShowThirdButton(boolean showThirdButton) {
        this.showThirdButton = showThirdButton;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog stays cancelable, so leaving through back or an outside tap calls none of the
        // listener methods.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.dialog_network_error_msg)
                .setPositiveButton(R.string.dialog_network_error_positive_btn, (dialog, which) -> listener.onRetry())
                .setNeutralButton(R.string.dialog_network_error_neutral_btn, (dialog, which) -> listener.onNeutral());

        if (showThirdButton) {
            builder.setNegativeButton(R.string.dialog_city_offer_btn,  (dialog, which) -> listener.onCityOffer());
        }

        return builder.create();
    }

    public interface NetworkErrorListener {
        void onRetry();
        void onNeutral();
        void onCityOffer();
    }
}

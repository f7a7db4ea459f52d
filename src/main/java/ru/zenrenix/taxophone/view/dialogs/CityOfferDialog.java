/*
 * Asks the user to confirm a city whose name is given by setCity and inserted into the message.
 * Yes calls onCityAccepted, the neutral button calls onSelectCity, and no only closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class CityOfferDialog extends SafeDialogFragment {

    private String city;
    private CityOfferListener listener;

    /**
     * Must be called before the dialog is built, because the message is formatted once in
     * onCreateDialog from this field.
     */
    public void setCity(String city) {
        this.city = city;
    }

    public void setListener(CityOfferListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_city_offer_title)
                .setMessage(getString(R.string.dialog_city_offer_msg, city))
                .setPositiveButton(R.string.app_yes, (dialog, which) -> listener.onCityAccepted())
                .setNeutralButton(R.string.dialog_city_offer_btn, (dialog, which) -> listener.onSelectCity())
                .setNegativeButton(R.string.app_no, (dialog, which) -> dialog.dismiss())
                .create();
    }

    public interface CityOfferListener {

        void onCityAccepted();
        void onSelectCity();
    }
}

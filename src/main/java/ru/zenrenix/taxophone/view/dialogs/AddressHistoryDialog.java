/*
 * Shows the address currently selected in the shared AddressCache and lets the user apply it to
 * the order in one of two roles. The positive button wraps the address in a new AddressItem and
 * adds it to the OrderManager's addresses. The negative button wraps it the same way but stores it
 * as the order state's last address instead. In both cases the optional listener hears about the
 * item only after the order has been updated, and the dialog then closes.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.addresses.AddressCache;
import ru.zenrenix.taxophone.provider.addresses.model.HistoryAddress;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;

public class AddressHistoryDialog extends SafeDialogFragment {

    private AddressHistoryListener listener;

    public void setListener(AddressHistoryListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        HistoryAddress address = AddressCache.getInstance().getSelectedAddress();
        // With no selected address there is nothing to show, so the base class builds its dialog
        // and neither button path below can run.
        if (address == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.activity_address_history_dialog_title)
                .setMessage(address.getTitle())
                .setPositiveButton(R.string.activity_address_history_dialog_btn_dept, (dialog, which) -> {
                    // The address was captured when the dialog was built, so a selection change
                    // made while the dialog is open does not affect what either button applies.
                    AddressItem item = new AddressItem(address);
                    OrderManager.getInstance().addAddress(item);

                    if (listener != null) {
                        listener.onAccept(item);
                    }

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.activity_address_history_dialog_btn_arr ,((dialog, which) -> {
                    AddressItem item = new AddressItem(address);
                    OrderManager.getInstance().getOrderState().setLastAddress(item);

                    if (listener != null) {
                        listener.onArrive(item);
                    }

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }))
                .create();
    }
    public interface AddressHistoryListener {

        void onAccept(AddressItem item);
        void onArrive(AddressItem item);
    }
}

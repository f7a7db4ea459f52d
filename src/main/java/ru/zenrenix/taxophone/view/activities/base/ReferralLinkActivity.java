/*
 * Checks the status of a referral link held by ReferralProvider, warns the user in a dialog when
 * the link cannot be used, and copies the link's route and crew group into the current order. The
 * methods are separate, so a subclass decides when to call each of them.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew.CrewGroupManager;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;
import ru.zenrenix.taxophone.provider.profile.ReferralProvider;
import ru.zenrenix.taxophone.provider.profile.link.Position;
import ru.zenrenix.taxophone.view.activities.AuthActivity;

@SuppressLint("Registered")
public class ReferralLinkActivity extends AppCompatActivity {

    /**
     * Returns false without a dialog when the app was not opened from a link. It returns false and
     * shows a warning for a wrong program, a missing login or a code already used. REF_OKAY and
     * any other status return true. For example, REF_ALREADY_USED shows the already-used text
     * formatted with the stored code.
     */
    protected boolean isReferralValid() {
        String message;

        switch (ReferralProvider.getInstance().getReferralStatus()) {
            case "REF_NOT_OPENED_FROM_LINK": return false;

            case "REF_WRONG_VTM": {
                message = ReferralProvider.getInstance().getWrongVtmMessage(this);
                break;
            }

            case "REF_NOT_AUTH": {
                message = getString(R.string.activity_referral_link_warning_need_auth);
                break;
            }

            case "REF_ALREADY_USED": {
                message = getString(R.string.activity_referral_link_warning_already_used,
                        ReferralProvider.getInstance().getStoredCode());
                break;
            }

            case "REF_OKAY":
            default: return true;
        }

        showReferralWarning(message);
        return false;
    }

    /**
     * Copies the source into the departure and address list, and the stop into address slot 1.
     * Each applied address is then cleared from Position, so a later call does not apply it again.
     * An address without coordinates is neither applied nor cleared. The crew group is selected on
     * every call.
     */
    protected void handlePendingOrders() {
        Position info = ReferralProvider.getInstance().getRouteInfo();

        final AddressItem source = info.getSourceAddress();
        if (source != null && source.hasCoordinates()) {
            OrderManager.getInstance().setDeparture(source);
            OrderManager.getInstance().replaceAddress(source);

            info.setSourceAddress((AddressItem) null);
        }

        final AddressItem stop = info.getStopAddress();
        if (stop != null && stop.hasCoordinates()) {
            OrderManager.getInstance().setAddress(1, stop);
            info.setStopAddress((AddressItem) null);
        }

        CrewGroupManager.getInstance().selectCrewGroupById(info.getCrewGroup());
    }

    protected void showReferralWarning(String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(android.R.string.dialog_alert_title)
               .setMessage(message)
               .setPositiveButton(R.string.app_ok, (dialog, which) -> dialog.dismiss());

        // The login button is chosen by comparing the message text with the need-login string, so
        // only a message with exactly that text gets the extra button.
        if (message.equals(getString(R.string.activity_referral_link_warning_need_auth))) {
            builder.setNeutralButton(R.string.activity_referral_link_warning_need_auth_btn, (dialog, which) -> {
                dialog.dismiss();
                AuthActivity.start(this);
            });
        }

        builder.create().show();
    }
}

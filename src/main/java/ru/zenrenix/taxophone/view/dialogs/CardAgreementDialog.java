/*
 * Presents a custom agreement layout in which the OK button stays disabled until a checkbox is
 * ticked. onCreateView inflates the layout, removes the title, looks up the four views and only
 * then wires them in setupButtons, which needs those fields set. Ticking the box toggles OK's
 * enabled state and color. The link text comes from PaymentManager and opens AgreementActivity; OK
 * notifies the listener and closes, while cancel just closes.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.view.activities.AgreementActivity;

public class CardAgreementDialog extends SafeDialogFragment {

    private AppCompatCheckBox agreementCheckBox;
    private TextView agreementLink;
    private TextView okButton;
    private View cancelButton;

    private CardAgreementListener listener;

    /**
     * OK is forced into its disabled look during setup, and after that only the checkbox listener
     * changes it.
     */
    private void setupButtons() {
        agreementCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> updateOkState(isChecked));
        agreementLink.setText(PaymentManager.getInstance().getRouteText());
        agreementLink.setOnClickListener(v -> AgreementActivity.start(getContext()));
        updateOkState(false);

        okButton.setOnClickListener(v -> {
            listener.onAgree();
            getDialog().dismiss();
        });

        cancelButton.setOnClickListener(v -> getDialog().dismiss());
    }

    /**
     * Enabled OK uses the accent color and disabled OK the secondary text color, so its look
     * matches whether a click will be accepted.
     */
    private void updateOkState(boolean check) {
        if (check) {
            okButton.setEnabled(true);
            okButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        } else {
            okButton.setEnabled(false);
            okButton.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        }
    }

    public void setListener(CardAgreementListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestWindowFeature has to run before the dialog window's content is set, which is why
        // the title is removed here during view creation.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_card_agreement, container, true);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        agreementCheckBox = (AppCompatCheckBox) view.findViewById(R.id.card_agreement_check);
        agreementLink = (TextView) view.findViewById(R.id.card_agreement_link);
        okButton = (TextView) view.findViewById(R.id.card_agreement_ok);
        cancelButton = view.findViewById(R.id.card_agreement_cancel);

        setupButtons();
        return view;
    }

    public interface CardAgreementListener {
        void onAgree();
    }
}

/*
 * Shows a custom layout with a code input and two buttons. OK passes the typed text to the
 * listener's onAuthCode and closes; cancel calls onCancel and closes. onCreateView inflates the
 * layout, drops the title bar and looks up the views before calling setupButtons, which relies on
 * those fields.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

public class CardAuthDialog extends SafeDialogFragment {

    private EditText addressInput;
    private TextView okButton;
    private TextView cancelButton;

    private CardAuthListener listener;

    private void setupButtons() {
        okButton.setOnClickListener(v -> {
            // The text is passed as typed, with no trimming or empty check, so the listener
            // receives whatever is in the field, even nothing.
            listener.onAuthCode(addressInput.getText().toString());
            getDialog().dismiss();
        });

        cancelButton.setOnClickListener(v -> {
            listener.onCancel();
            getDialog().dismiss();
        });
    }

    public void setListener(CardAuthListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_card_auth, container, true);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        addressInput = (EditText) view.findViewById(R.id.card_auth_code);

        okButton = (TextView) view.findViewById(R.id.card_auth_ok);
        cancelButton = (TextView) view.findViewById(R.id.card_auth_cancel);

        setupButtons();
        return view;
    }

    public interface CardAuthListener {
        void onAuthCode(String code);
        void onCancel();
    }
}

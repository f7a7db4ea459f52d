/*
 * Collects bank card details through four text fields and streams every edit to a listener, one
 * callback per field, plus a submit callback. The number and expiry fields get digit masks, while
 * the owner and CVV fields report raw text. Setup runs from onViewCreated after the fields are
 * bound, and the listener must be set before then, because every watcher calls it without a null
 * check.
 */
package ru.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.fragments.base.BaseFragment;

public class AddCardFragment extends BaseFragment {

    private EditText numberEdit;

    private EditText ownerEdit;

    private EditText expirationEdit;

    private EditText cvvEdit;

    /**
     * Callers must set this before the view is created; each text watcher and the editor action
     * call it directly on every change.
     */
    private AddCardListener listener;

    /**
     * Order within setup is free, since each helper touches only its own field and the shared
     * listener.
     */
    private void setupViews() {
        setupNumberInput();
        setupOwnerInput();
        setupExpirationInput();
        setupCvvInput();
    }

    private void setupNumberInput() {
        numberEdit.setHint("____-____-____-____");
        // Each underscore becomes a digit slot and the dashes stay fixed, so the field takes up to
        // 16 digits in four groups of four.
        ru.tinkoff.decoro.slots.Slot[] slots = new ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser().parseSlots("____-____-____-____");
        // A terminated mask stops accepting input once every slot is filled, so a 17th digit is
        // not added.
        ru.tinkoff.decoro.watchers.FormatWatcher watcher = new ru.tinkoff.decoro.watchers.MaskFormatWatcher(ru.tinkoff.decoro.MaskImpl.createTerminated(slots));
        watcher.installOn(numberEdit);
        watcher.setCallback(new ru.tinkoff.decoro.FormattedTextChangeListener() {
            @Override
            public void onTextFormatted(ru.tinkoff.decoro.watchers.FormatWatcher formatWatcher, String extractedValue) {
                // Forwards whatever string the watcher reports after each formatting pass.
                listener.onNumberChanged(extractedValue);
            }

            @Override
            public boolean beforeFormatting(String oldValue, String newValue) {
                // Returning false lets each formatting pass go ahead.
                return false;
            }
        });
    }

    private void setupOwnerInput() {
        // The hint comes from a string resource, and setOwnerHint can reapply it later.
        setOwnerHint();
        ownerEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reports the full current text, untrimmed, on every keystroke.
                listener.onOwnerChanged(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // do nothing
            }
        });
    }

    private void setupExpirationInput() {
        expirationEdit.setHint("__/__");
        // Two digit slots, a fixed slash, then two more, for four digits in all.
        ru.tinkoff.decoro.slots.Slot[] slots = new ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser().parseSlots("__/__");
        ru.tinkoff.decoro.watchers.FormatWatcher watcher = new ru.tinkoff.decoro.watchers.MaskFormatWatcher(ru.tinkoff.decoro.MaskImpl.createTerminated(slots));
        watcher.installOn(expirationEdit);
        watcher.setCallback(new ru.tinkoff.decoro.FormattedTextChangeListener() {
            @Override
            public void onTextFormatted(ru.tinkoff.decoro.watchers.FormatWatcher formatWatcher, String extractedValue) {
                listener.onExpirationChanged(extractedValue);
            }

            @Override
            public boolean beforeFormatting(String oldValue, String newValue) {
                return false;
            }
        });
    }

    private void setupCvvInput() {
        cvvEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The CVV has no mask, so its length and characters are not limited here.
                listener.onCvvChanged(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // do nothing
            }
        });
        // Only an action code equal to KeyEvent.KEYCODE_ENDCALL triggers submit and is consumed by
        // returning true; any other code returns false so the default handling still runs.
        cvvEdit.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == KeyEvent.KEYCODE_ENDCALL) {
                listener.onSubmit();
                return true;
            } else {
                return false;
            }
        });
    }

    /**
     * Safe to call before the view exists, because the null check skips it until the field is
     * bound.
     */
    public void setOwnerHint() {
        if (ownerEdit != null) {
            ownerEdit.setHint(R.string.fragment_add_card_owner_hint);
        }
    }

    public void setListener(AddCardListener listener) {
        this.listener = listener;
    }

    /**
     * Has no null checks, so it may only be called after onViewCreated has bound all four fields.
     */
    public void setFieldsEnabled(boolean enable) {
        numberEdit.setEnabled(enable);
        ownerEdit.setEnabled(enable);
        expirationEdit.setEnabled(enable);
        cvvEdit.setEnabled(enable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_card, container, false);
        return view;
    }

    /**
     * The fields must be bound before setupViews, since every setup helper dereferences them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        numberEdit = view.findViewById(R.id.add_card_number_edit);
        ownerEdit = view.findViewById(R.id.add_card_owner_edit);
        expirationEdit = view.findViewById(R.id.add_card_expiration_edit);
        cvvEdit = view.findViewById(R.id.add_card_cvv_edit);
        setupViews();
    }

    public interface AddCardListener {

        void onNumberChanged(String number);

        void onOwnerChanged(String cardOwner);

        void onExpirationChanged(String expiration);

        void onCvvChanged(String cvv);

        void onSubmit();
    }


}

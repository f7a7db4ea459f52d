/*
 * Shows the first sign-in step: name and phone fields, and a privacy consent checkbox with an
 * embedded web page shown only when consent is needed. Both fields are prefilled from AuthManager,
 * and the phone field gets a mask built from the stored auth key, or a built-in Russian phone mask
 * when there is none. Every change, including the prefilled values, goes to the listener, which
 * must be set before the view is created.
 */
package ru.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.session.AuthManager;
import ru.zenrenix.taxophone.view.fragments.base.BaseFragment;

/**
 * It implements the page listener only so it can be the embedded web page's listener, and both
 * callbacks are empty.
 */
public class AuthStartFragment extends BaseFragment implements WebFragment.PageListener {

    private EditText nameEdit;

    private EditText phoneEdit;

    private CheckBox privacyCheckBox;

    private AuthStartListener listener;

    /**
     * Keeps the key up to and including the first "(" and drops the rest. For example "+7 (###)
     * ###-##-##" becomes "+7 (". The cursor is then moved to the end, and a null key leaves the
     * field untouched.
     */
    private void setPhoneText(String authKey) {
        if (authKey != null) {
            String text = authKey.replaceAll("\\(.*", "\\(");
            phoneEdit.setText(text);
            phoneEdit.setSelection(text.length()); // set cursor position
            // Sets the hint color to black from a color resource.
            phoneEdit.setHintTextColor(ContextCompat.getColor(getContext(), R.color.black));
        }
    }

    private void addPrivacyPolicyFragment(WebFragment fragment) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.privacy_policy_message, fragment);
        // Allowing state loss lets the commit run even after the fragment's state has been saved,
        // without an exception; the added page would then not be restored.
        ft.commitAllowingStateLoss();
    }

    private void setupInputs() {
        setupNameInput();
        setupPhoneInput();
    }

    private void setupPhoneMask(String authKey) {
        // With no stored key the predefined Russian phone slots are used. Otherwise each "#" in
        // the key is turned into "_", so the phone parser reads it as a digit slot.
        ru.tinkoff.decoro.slots.Slot[] slots = (authKey == null)
                ? ru.tinkoff.decoro.slots.PredefinedSlots.RUS_PHONE_NUMBER
                : new ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser().parseSlots(authKey.replace("#", "_"));

        ru.tinkoff.decoro.watchers.FormatWatcher watcher = new ru.tinkoff.decoro.watchers.MaskFormatWatcher(ru.tinkoff.decoro.MaskImpl.createTerminated(slots));
        watcher.installOn(phoneEdit);
        watcher.setCallback(new ru.tinkoff.decoro.FormattedTextChangeListener() {
            @Override
            public void onTextFormatted(ru.tinkoff.decoro.watchers.FormatWatcher formatWatcher, String extractedValue) {
                // When the user clears the field, the fixed prefix from the auth key is put back.
                // The empty value is still reported right after.
                if (TextUtils.isEmpty(extractedValue)) {
                    setPhoneText(authKey);
                }
                listener.onPhoneChanged(extractedValue);
            }

            @Override
            public boolean beforeFormatting(String oldValue, String newValue) {
                return false;
            }
        });
    }

    private void setupPrivacyCheckbox() {
        // Forwards every checked-state change, whether the user made it or not.
        privacyCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            listener.onPrivacyChecked(isChecked);
        });
    }

    private void attachPrivacyPolicy() {
        WebFragment webFragment = new WebFragment();
        webFragment.setListener(this);
        addPrivacyPolicyFragment(webFragment);
    }

    private void setupNameInput() {
        // The text used to prefill the name comes from AuthManager.getPassword.
        setNameHint();
        String text = AuthManager.getInstance().getPassword();
        if (!TextUtils.isEmpty(text)) {
            nameEdit.setText(text);
            // The listener is told about the prefill directly, because the watcher added below
            // does not exist yet and would not fire for it.
            listener.onNameChanged(text);
        }
        nameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typed names are trimmed before reporting, but the prefilled value above is
                // passed as stored.
                listener.onNameChanged(s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // do nothing
            }
        });
    }

    private void setupPhoneInput() {
        String login = AuthManager.getInstance().getLogin();
        String srcAuthKey = AuthManager.getInstance().getAuthKey();

        // A stored login wins. Only when it is empty does the field fall back to the auth-key
        // prefix, and that prefix is not reported to the listener here.
        if (!TextUtils.isEmpty(login)) {
            phoneEdit.setText(login);
            phoneEdit.setSelection(login.length()); // set cursor position
            listener.onPhoneChanged(login);
        } else {
            setPhoneText(srcAuthKey);
        }

        // The mask is installed after the initial text is set, and it uses the auth key even when
        // the login was used for the text.
        setupPhoneMask(srcAuthKey);
    }

    private void updatePrivacyVisibility() {
        privacyCheckBox.setVisibility(isPrivacyRequired() ? View.VISIBLE : View.GONE);
    }

    /**
     * Consent is needed when no device id is stored, or when AuthManager reports that the
     * credentials have changed.
     */
    private boolean isPrivacyRequired() {
        AuthManager authManager = AuthManager.getInstance();
        return !authManager.hasDeviceId() || authManager.hasCredentialsChanged();
    }

    public void setNameHint() {
        if (nameEdit != null) {
            nameEdit.setHint(R.string.fragment_auth_start_edit_name_hint);
        }
    }

    public void setListener(AuthStartListener listener) {
        this.listener = listener;
    }

    /**
     * Needs all three views bound, so it may only be called after onViewCreated.
     */
    public void setFieldsEnabled(boolean enable) {
        nameEdit.setEnabled(enable);
        phoneEdit.setEnabled(enable);
        privacyCheckBox.setEnabled(enable);
    }

    @Override
    public void onNewsOpened() {
        // do nothing
    }

    @Override
    public void onCodeEntered() {
        // do nothing
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auth_start, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A web fragment is added on resume while consent is required and none is attached yet.
        if (isPrivacyRequired()
                && getChildFragmentManager().findFragmentById(R.id.privacy_policy_message) == null) {
            attachPrivacyPolicy();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameEdit = view.findViewById(R.id.auth_start_edit_name);
        phoneEdit = view.findViewById(R.id.auth_start_edit_phone);
        // The phone and name setup runs before the checkbox is looked up; it touches only the two
        // edit fields.
        setupInputs();
        privacyCheckBox = view.findViewById(R.id.privacy_message_accept);
        setupPrivacyCheckbox();
        updatePrivacyVisibility();
    }

    public interface AuthStartListener {

        void onNameChanged(String name);

        void onPhoneChanged(String phone);

        void onPrivacyChecked(boolean isChecked);
    }
}

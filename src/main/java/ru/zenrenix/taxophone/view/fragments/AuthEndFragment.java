/*
 * Shows the confirmation-code step of sign-in: a message whose text depends on the session state
 * and one code field. Each edit is sent trimmed to a listener, and a matching editor action
 * reports that the code was entered. The keyboard is raised on resume and hidden on pause, so the
 * field holds focus only while the screen is in front.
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
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.session.AuthManager;
import ru.zenrenix.taxophone.view.fragments.base.BaseFragment;

public class AuthEndFragment extends BaseFragment {

    private EditText codeEdit;

    private TextView messageText;

    private AuthEndListener listener;

    private void setupViews() {
        updateMessage();
        setupCodeInput();
    }

    /**
     * Installs the watcher, sets the hint, then adds the action handler; all of these need
     * codeEdit to be bound already.
     */
    private void setupCodeInput() {
        setupCodeWatcher();
        setCodeHint();
        codeEdit.setOnEditorActionListener((textView, i, keyEvent) -> {
            // Only an action code equal to KeyEvent.KEYCODE_ENDCALL is consumed and reported;
            // others return false.
            if (i == KeyEvent.KEYCODE_ENDCALL) {
                listener.onCodeEntered();
                return true;
            } else {
                return false;
            }
        });
    }

    private void setupCodeWatcher() {
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming means a code typed as " 1234 " reaches the listener as "1234".
                listener.onCodeChanged(s.toString().trim());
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

    public void setCodeHint() {
        if (codeEdit != null) {
            codeEdit.setHint(R.string.fragment_auth_end_code_hint);
        }
    }

    public void setListener(AuthEndListener listener) {
        this.listener = listener;
    }

    public void setCodeEnabled(boolean enable) {
        codeEdit.setEnabled(enable);
    }

    /**
     * Picks the call-for-code text when AuthManager says the session is authenticated, and the
     * plain text otherwise. It can be called before the view exists, because the null check just
     * skips setting the text.
     */
    public void updateMessage() {
        boolean largeWarning = AuthManager.getInstance().isAuthenticated();
        if (messageText != null) {
            messageText.setText(largeWarning ? R.string.fragment_auth_end_use_call_for_auth_code
                    : R.string.fragment_auth_end_text);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auth_end, container, false);
        return view;
    }

    @Override
    public void onPause() {
        hideKeyboard(codeEdit);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        codeEdit.requestFocus();
        showKeyboard(codeEdit);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        codeEdit = view.findViewById(R.id.auth_end_edit_code);
        messageText = view.findViewById(R.id.auth_end_text);
        setupViews();
    }

    public interface AuthEndListener {

        void onCodeChanged(String code);

        void onCodeEntered();
    }
}

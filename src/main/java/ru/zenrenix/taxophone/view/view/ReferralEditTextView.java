/*
 * Shows a referral-code entry row that either asks the user to sign in or lets them type a code,
 * which is checked with ReferralProvider. Each window attach tints the icon and calls updateState,
 * which picks the mode from AuthManager and ReferralProvider state. It then connects a TextWatcher
 * to a PublishSubject whose debounced stream triggers checkReferralCode. Detach removes the
 * watcher and subscription so the next attach starts fresh. A valid code disables editing and
 * notifies the ReferralCodeListener.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.profile.ReferralProvider;
import ru.zenrenix.taxophone.provider.session.AuthManager;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class ReferralEditTextView extends ViewContainer {

    private LinearLayout clickableTextContainer;
    private ImageView referralIcon;
    private TextView referralText;
    private EditText referralEdit;
    private TextWatcher codeWatcher;
    private Subscription codeSubscription;

    private ReferralCodeListener listener;

    public ReferralEditTextView(Context context) {
        super(context);
        initViews();
    }

    public ReferralEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ReferralEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public ReferralEditTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        // Inflating with attachToRoot true places the layout's views under this container, so
        // findViewById below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_referral_edit_text, this, true);

        referralIcon = (ImageView) findViewById(R.id.referral_icon);
        referralEdit = (EditText) findViewById(R.id.referral_edit);
        clickableTextContainer = (LinearLayout) findViewById(R.id.referral_clickable_text);
        referralText = (TextView) findViewById(R.id.referral_text);
    }

    /**
     * Adds a new watcher and subscription on each call; updateState calls this on every window
     * attach, and both are released on detach.
     */
    private void setupTextWatcher() {
        // A new subject per call means each attach feeds its own stream; the previous one was
        // unsubscribed on detach.
        PublishSubject<String> codeSubject = PublishSubject.create();

        codeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emits the whole current text, not just the changed range, so downstream filters
                // see the full code.
                codeSubject.onNext(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                //Do nothing
            }
        };
        referralEdit.addTextChangedListener(codeWatcher);

        subscribeToCodeInput(codeSubject);
    }

    private void subscribeToCodeInput(PublishSubject<String> codeSubject) {
        // Every emission first resets the text to black, before the length filter, so any edit
        // clears a red error colour even if the text is too short to check. Only texts of four or
        // more characters reach debounce. Debounce passes a value only after 1.5 s with no newer
        // one: typing "ABCD" then "ABCDE" 1 s later checks only "ABCDE", 1.5 s after the last key.
        // Debounce emits on RxJava's computation scheduler, so the second observeOn brings results
        // back to the main thread for view updates.
        codeSubscription = codeSubject
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(s -> referralEdit.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black)))
                .filter(s -> s.length() >= 4)
                .debounce(1500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::checkReferralCode,
                        exception -> AppLogger.getInstance().logError(exception));
    }

    private void updateState() {
        referralEdit.setHint(R.string.fragment_referral_code_checking_edit_hint);
        referralText.setText(R.string.fragment_referral_code_checking_edit_hint);

        // Without a device id the edit field is hidden and tapping the text only shows a toast. No
        // watcher or editor action is installed in this mode.
        if (!AuthManager.getInstance().hasDeviceId()) {
            clickableTextContainer.setOnClickListener(view ->
                    Toast.makeText(getContext(), R.string.auth_required, Toast.LENGTH_SHORT).show());

            clickableTextContainer.setVisibility(VISIBLE);
            referralEdit.setVisibility(GONE);

            return;
        }

        clickableTextContainer.setVisibility(GONE);
        referralEdit.setVisibility(VISIBLE);

        // A pending referral pre-fills the stored code. This setText runs before setupTextWatcher,
        // so it does not start a debounced check by itself.
        if (ReferralProvider.getInstance().isReferralPending()) {
            referralEdit.setText(ReferralProvider.getInstance().getStoredCode());

            // If the link was not opened, the stored code is shown read-only, and the method
            // returns before any watcher or editor action is added.
            if (!ReferralProvider.getInstance().isLinkOpened()) {
                referralEdit.setEnabled(false);
                return;
            }

            // When the link was opened, the stored code is checked immediately rather than waiting
            // for input.
            checkReferralCode(ReferralProvider.getInstance().getStoredCode());
        } else {
            referralEdit.setText("");
            referralEdit.setEnabled(true);
        }

        setupTextWatcher();

        // Pressing Done checks the text at once, skipping the four-character filter and the delay.
        // Returning true consumes the action; other actions fall through to default handling.
        referralEdit.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                checkReferralCode(referralEdit.getText().toString());
                return true;
            }
            return false;
        });
    }

    /**
     * Verification runs on the io scheduler and the result is handled on the main thread. This
     * subscription is not kept in codeSubscription, so detach does not cancel it.
     */
    private void checkReferralCode(String code) {
        ReferralProvider.getInstance()
                .verifyReferral(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            // A null pair, a null second value or false all count as invalid and
                            // turn the text red. The next keystroke turns it black again through
                            // the input stream.
                            if (result == null || result.second == null || !result.second) {
                                referralEdit.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
                                return;
                            }
                            // A valid code locks the field. The listener is called without a null
                            // check, so setListener must be called before any check can succeed.
                            referralEdit.setEnabled(false);
                            listener.onReferralValid();
                        },
                        error -> {
                            // Request failures are logged and reported by toast, and the text
                            // colour is left unchanged.
                            AppLogger.getInstance().logError(error);
                            Toast.makeText(getContext(),
                                    R.string.fragment_referral_code_checking_request_error,
                                    Toast.LENGTH_SHORT).show();
                        });
    }

    @Override
    public void onWindowAttached() {
        DrawableLoader.tintImage(referralIcon, ContextCompat.getColor(getContext(), R.color.accent));

        // State is rebuilt on every attach, so changes in sign-in or referral state made while
        // detached show up on return.
        updateState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        hideSoftInput(referralEdit);

        // Fields are nulled after release so a second detach without an attach in between skips
        // the removal.
        if (codeWatcher != null) {
            referralEdit.removeTextChangedListener(codeWatcher);
            codeWatcher = null;
        }
        if (codeSubscription != null) {
            codeSubscription.unsubscribe();
            codeSubscription = null;
        }
    }

    public void setListener(ReferralCodeListener listener) {
        this.listener = listener;
    }

    public interface ReferralCodeListener {
        void onReferralValid();
    }
}

/*
 * Runs a two-step sign-in screen: AuthStartFragment collects a name and phone, then
 * AuthEndFragment collects a code, and each step is sent through an AuthManager Rx call on the io
 * scheduler with results observed on the main thread. The fragments report input through listener
 * callbacks into the name, phone and code fields, which validation and the requests read. The
 * footer button's click listener is swapped per step: onNeutral sets it to request an SMS or log
 * in, and onTouchDown sets it to submit the code. On successful registration, handleAuthResult
 * stores state, opens InitialActivity and finishes.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.session.AuthManager;
import ru.zenrenix.taxophone.provider.auth.ResendTimer;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.profile.ReferralProvider;
import ru.zenrenix.taxophone.provider.sync.DataSyncManager;
import ru.zenrenix.taxophone.view.activities.base.SimpleBaseActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.fragments.AuthEndFragment;
import ru.zenrenix.taxophone.view.fragments.AuthStartFragment;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.model.ColorTheme;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AuthActivity extends SimpleBaseActivity implements AuthEndFragment.AuthEndListener, AuthStartFragment.AuthStartListener {

    private String name = "";
    private String phone = "";
    private String code = "";

    private FooterButtonView footerButton;
    private TopBarView topBar;
    private AuthStartFragment phoneFragment;
    private AuthEndFragment codeFragment;

    /**
     * Clears AuthManager's loading flag before opening the screen, so a successful sign-in will
     * call DataSyncManager.refresh.
     */
    public static void start(Context context) {
        AuthManager.getInstance().setLoading(false);
        Intent intent = new Intent(context, AuthActivity.class);
        context.startActivity(intent);
    }

    /**
     * Sets the loading flag, which makes handleAuthResult skip DataSyncManager.refresh after a
     * successful sign-in.
     */
    public static void startWithCallRequest(Context context) {
        AuthManager.getInstance().setLoading(true);
        Intent intent = new Intent(context, AuthActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        // The footer must be bound before onSubmit and onNeutral use it, and phone must hold the
        // stored login before onNeutral so onCancel picks the right button text.
        footerButton = (FooterButtonView) findViewById(R.id.auth_button);
        onSubmit();
        onRetry();
        phone = AuthManager.getInstance().getLogin();
        onNeutral();
    }

    @Override
    public void onNameChanged(String name) {
        this.name = name;
    }

    @Override
    public void onPhoneChanged(String phone) {
        this.phone = phone;
    }

    @Override
    public void onPrivacyChecked(boolean checked) {
        // The footer is enabled or disabled to match the privacy checkbox; onSubmit disables it at
        // start when AuthManager reports no device id.
        footerButton.setEnabled(checked);
    }


    @Override
    public void onCodeChanged(String code) {
        this.code = code;
    }

    @Override
    public void onCodeEntered() {
        submitCode();
    }

    @Override
    public void onBackPressed() {
        // While the code step is shown, back returns to the phone step instead of closing the
        // activity; the top bar's back click and handleAuthError also route through here.
        if (codeFragment != null && codeFragment.isAdded()) {
            onNeutral();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Leaves the progress state first so a failed result can be retried. On true, it resets the
     * referral, stores a pending order from the first address, stores the current version, opens
     * InitialActivity and finishes; on false, only the error toast is shown and the code step
     * stays open.
     */
    private void handleAuthResult(Boolean result) {
        setProgress(true);
        int messageRes = result ? R.string.activity_auth_success : R.string.activity_end_auth_error;
        if (result) {
            ReferralProvider.getInstance().resetReferral();
            OrderManager.setPendingOrder(OrderManager.getInstance().getFirstAddress());
            if (!AuthManager.getInstance().isLoading()) {
                DataSyncManager.getInstance().refresh();
            }
            AuthManager.getInstance().storeCurrentVersion();
            InitialActivity.start(this);
            finish();
        }
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * An argument of true means idle: fields enabled and the footer not in progress; false
     * disables the fields and shows progress. Only fragments currently added are touched.
     */
    private void setProgress(boolean set) {
        if (phoneFragment != null && phoneFragment.isAdded()) {
            phoneFragment.setFieldsEnabled(set);
        }
        if (codeFragment != null && codeFragment.isAdded()) {
            codeFragment.setCodeEnabled(set);
        }
        footerButton.setInProgress(!set);
    }

    private void handleAuthError(Throwable exception) {
        setProgress(true);
        AppLogger.getInstance().logError(exception);
        // A message is shown only when the exception has a cause, and the cause's message is shown
        // as given.
        if (exception != null && exception.getCause() != null) {
            String cause = exception.getCause().getMessage();
            Toast.makeText(this, cause, Toast.LENGTH_LONG).show();
            // When the cause message equals the activity_end_auth_error_102 string, back is
            // pressed, which from the code step returns to the phone step.
            if (getString(R.string.activity_end_auth_error_102).equals(cause)) {
                onBackPressed();
            }
        }
    }

    private void onNewsOpened() {
        if (topBar != null) {
            // The title depends on whether AuthManager reports a device id.
            topBar.setTitle(AuthManager.getInstance().hasDeviceId() ? getString(R.string.activity_auth_title_after) : getString(R.string.activity_auth_title_before));
            topBar.onWindowAttached();
        }
    }

    private void onSubmit() {
        if (!AuthManager.getInstance().hasDeviceId()) {
            footerButton.setEnabled(false);
        }
    }

    private void onCancel() {
        if (footerButton == null) return;
        // The no-SMS text is shown when there is no device id or the entered phone differs from
        // the stored login; otherwise the change-profile text is shown.
        if (!AuthManager.getInstance().hasDeviceId() || !phone.equals(AuthManager.getInstance().getLogin())) {
            footerButton.setText(R.string.activity_auth_title_no_sms);
        } else {
            footerButton.setText(R.string.activity_auth_change_profile_button_text);
        }
    }

    private void onRetry() {
        topBar = (TopBarView) findViewById(R.id.top_bar_view);
        // Back clicks go through onBackPressed so the code step returns to the phone step.
        topBar.setClickListener((v) -> onBackPressed());
        topBar.setBackButtonFlags(true, false);
        topBar.setShouldShowTitle(true);
        onNewsOpened();
        topBar.setBackgroundType(ColorTheme.SECONDARY_ACCENT);
    }

    private void onNeutral() {
        onCancel();
        footerButton.setClickListener((v) -> {
            // Decided at click time with the current phone: requestCodeSms runs when needsLogin is
            // false, or when a device id exists and the phone equals the stored login; every other
            // case logs in through onCityOffer.
            if (!AuthManager.getInstance().needsLogin() || (AuthManager.getInstance().hasDeviceId() && phone.equals(AuthManager.getInstance().getLogin()))) {
                requestCodeSms();
            } else {
                onCityOffer();
            }
        });

        // The phone fragment is created once and reused when returning from the code step, so its
        // listener is set only once.
        if (phoneFragment == null) {
            phoneFragment = new AuthStartFragment();
            phoneFragment.setListener(this);
        }
        replaceFragment(R.id.auth_fragment_container, phoneFragment);
    }

    private void onCityOffer() {
        if (!validateNameAndPhone()) {
            return;
        }
        setProgress(false);
        // The login result moves the screen to the code step only when it is true; false shows a
        // generic error.
        AuthManager.getInstance().login(name, phone)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(registered -> {
                    setProgress(true);

                    if (registered) {
                        onTouchDown();
                    } else {
                        Toast.makeText(this, R.string.activity_start_auth_error, Toast.LENGTH_LONG).show();
                    }
                }, exception -> {
                    setProgress(true);
                    AppLogger.getInstance().logError(exception);
                    Toast toast;
                    // The resend-timer exception text includes the time left to wait.
                    if (exception instanceof ResendTimer.AuthException) {
                        toast = Toast.makeText(this, onAddressSelected(), Toast.LENGTH_LONG);
                    } else if (exception instanceof ResendTimer.RateLimitException) {
                        toast = Toast.makeText(this, R.string.activity_start_client_not_registered_error, Toast.LENGTH_LONG);
                    } else {
                        toast = Toast.makeText(this, R.string.activity_start_auth_error, Toast.LENGTH_LONG);
                    }
                    toast.show();
                });
    }

    private String onAddressSelected() {
        String login = AuthManager.getInstance().getStoredLogin();
        // Picks the call-request or SMS message by whether AuthManager reports authentication,
        // passing the stored login as the format argument.
        return getString(AuthManager.getInstance().isAuthenticated() ? R.string.activity_auth_too_frequent_call_request_error : R.string.activity_auth_too_frequent_sms_error, login);
    }

    private void onTouchDown() {
        footerButton.setClickListener((v) -> submitCode());
        footerButton.setText(R.string.activity_auth_end_button_text);
        // A new AuthEndFragment is made for each entry into the code step, and the footer now
        // submits the code.
        codeFragment = new AuthEndFragment();
        codeFragment.setListener(this);
        replaceFragment(R.id.auth_fragment_container, codeFragment);
    }

    private void submitCode() {
        // The checks short-circuit, so the empty-code toast appears only when name and phone are
        // valid.
        if (!validateNameAndPhone() || !validateCode()) {
            return;
        }
        setProgress(false);
        AuthManager.getInstance().register(phone, name, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleAuthResult, this::handleAuthError);
    }

    private void requestCodeSms() {
        if (!validateNameAndPhone()) {
            return;
        }
        setProgress(false);
        AuthManager.getInstance().changePassword(phone, name)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleAuthResult, exception -> {
                    onCityOffer();
                });
    }

    private boolean validateNameAndPhone() {
        // Zero means no error; name is checked first, so with both name and phone empty only the
        // empty-name message is shown.
        int error = 0;
        if (TextUtils.isEmpty(name)) {
            error = R.string.activity_auth_empty_name_error;
        } else if (TextUtils.isEmpty(phone)) {
            error = R.string.activity_auth_empty_phone_error;
        }
        if (error == 0) {
            return true;
        } else {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private boolean validateCode() {
        boolean result = true;
        // TextUtils.isEmpty treats both null and "" as empty.
        if (TextUtils.isEmpty(code)) {
            result = false;
            showEmptyCodeError();
        }
        return result;
    }

    private void showEmptyCodeError() {
        // The wording depends on whether AuthManager reports authentication.
        Toast.makeText(this,
                AuthManager.getInstance().isAuthenticated() ?
                        R.string.activity_auth_empty_code_call_request_error :
                        R.string.activity_auth_empty_code_error,
                Toast.LENGTH_LONG)
                .show();
    }
}

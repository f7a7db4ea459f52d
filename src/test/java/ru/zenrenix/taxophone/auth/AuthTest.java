/*
 * Signs the app in through its drawer and sign-in screen under Robolectric, against the taxi
 * server stub, and checks what the user sees and what is kept afterwards. Most tests reach the
 * sign-in activity through authScreen, then fillIn types the name and phone, accepts the privacy
 * box and submits; askCode also waits for the code field. Results are read from the toasts, from
 * AuthStorage and from the stub's record of tokens and requests. submitShows resets the toast
 * shadow before each tap, so a toast left from an earlier tap cannot match. Stub options are set
 * before the screens that read them are opened.
 */
package ru.zenrenix.taxophone.auth;

import android.app.Activity;
import android.widget.TextView;

import java.util.Date;
import java.util.regex.Pattern;

import com.google.gson.JsonNull;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.AppTestBase;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.prefs.AuthStorage;
import ru.zenrenix.taxophone.provider.session.AuthManager;
import stubs.server.TaxiServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AuthTest extends AppTestBase {

    @Test
    public void signInFromTheDrawerStoresTheToken() {
        signIn(openMain());
        // tokenOf compares phones by their digits only, so the formatted phone the app sent still
        // finds the token the stub issued last.
        assertEquals(TaxiServerStub.tokenOf(USER_PHONE), AuthStorage.getAuthToken());
        assertEquals(USER_NAME, AuthStorage.getUserName());
    }

    /** A phone mask the company leaves null reads as none: the phone field takes the default mask. */
    @Test
    public void signInWorksWithANullPhoneMask() {
        // JsonNull is stored as given, so get_options answers "phone_mask": null instead of
        // leaving the key out.
        TaxiServerStub.setOption("phone_mask", JsonNull.INSTANCE);
        signIn(openMain());
        assertEquals(TaxiServerStub.tokenOf(USER_PHONE), AuthStorage.getAuthToken());
    }

    @Test
    public void wrongCodesAreShownAndAnExpiredOneGoesBackToThePhoneStep() {
        Activity auth = askCode();
        // The stub issues four-digit codes only, so "x" is wrong on every submit.
        enter(auth, R.id.auth_end_edit_code, "x");
        // The stub's finish_auth answers 101 to the first two wrong codes. On the third, the count
        // reaches three, so it answers 103 and drops the code. After that no code is left, so it
        // answers 102. The expected toasts follow that order.
        for (int error : new int[]{R.string.activity_end_auth_error_101, R.string.activity_end_auth_error_101,
                R.string.activity_end_auth_error_103, R.string.activity_end_auth_error_102}) {
            // Without the reset, the second 101 would match the toast left by the first tap at
            // once.
            ShadowToast.reset();
            tap(auth.findViewById(R.id.auth_button));
            assertEquals(auth.getString(error), waitFor(ShadowToast::getTextOfLatestToast));
        }
        waitFor(() -> find(auth.getWindow().getDecorView(), auth.getString(R.string.activity_auth_title_no_sms)));
        assertFalse(AuthManager.getInstance().hasDeviceId());
    }

    @Test
    public void emptyFieldsAndCodesAskedTooSoonAreShown() {
        Activity auth = authScreen();
        auth.findViewById(R.id.privacy_message_accept).performClick();
        submitShows(auth, R.string.activity_auth_empty_name_error);
        enter(auth, R.id.auth_start_edit_name, USER_NAME);
        submitShows(auth, R.string.activity_auth_empty_phone_error);
        enter(auth, R.id.auth_start_edit_phone, USER_PHONE);
        tap(auth.findViewById(R.id.auth_button));
        waitFor(() -> auth.findViewById(R.id.auth_end_edit_code));
        submitShows(auth, R.string.activity_auth_empty_code_error);

        auth.onBackPressed();
        // Around the placeholder, \E ends the quoted literal, 0[0-3]:[0-5]\d matches a wait from
        // 00:00 to 03:59, and \Q starts the literal again. For a text "Wait mm:ss" the pattern
        // becomes \QWait \E0[0-3]:[0-5]\d\Q\E.
        submitShows(auth, Pattern.quote(auth.getString(R.string.activity_auth_too_frequent_sms_error, "mm:ss"))
                .replace("mm:ss", "\\E0[0-3]:[0-5]\\d\\Q"));
        // the app's own wait is over, the server's is not
        TaxiServerStub.setAuthRateLimitSeconds(600);
        // 200000 ms is 3:20 back in time. The stub still counts from the time of the first
        // start_auth, which it records even while its limit is 0. That start_auth is inside the
        // new 600 s limit, so the stub answers 117.
        AuthStorage.setLastSmsRequestTime(new Date(System.currentTimeMillis() - 200000));
        submitShows(auth, R.string.activity_start_client_not_registered_error);
        // One start_auth asked for the code and one got the 117; the empty-field submits and the
        // one stopped by the app's wait sent none.
        assertEquals(2, TaxiServerStub.requestCount("start_auth"));
    }

    @Test
    public void fastSignInNeedsNoCode() {
        TaxiServerStub.setOption("fast_auth_verify_disabled", true);
        Activity auth = fillIn(authScreen());
        next("InitialActivity");
        next("MainActivity");
        assertEquals(TaxiServerStub.tokenOf(USER_PHONE), AuthStorage.getAuthToken());
        // No start_auth was sent; the token came from fast_auth.
        assertEquals(0, TaxiServerStub.requestCount("start_auth"));
    }

    @Test
    public void anUpdatedPrivacyPolicyIsAcceptedOnce() throws Exception {
        signIn(openMain());
        TaxiServerStub.setOption("privacy_policy_version", 2);
        relaunch();
        next("MainActivity");
        Activity policy = next("PrivacyVersionUpdatedActivity");
        // Back must not close the policy screen; only the accept button does.
        policy.onBackPressed();
        assertFalse(policy.isFinishing());
        tap(policy.findViewById(R.id.accept_button));
        assertTrue(policy.isFinishing());
        assertEquals(2, AuthStorage.getPrivacyPolicyVersion());
        // The accepted version is kept, so no second policy screen is started.
        assertNull(nextStarted("PrivacyVersionUpdatedActivity"));
    }

    private void submitShows(Activity auth, int toast) {
        submitShows(auth, Pattern.quote(auth.getString(toast)));
    }

    /**
     * The pattern must match the whole toast, as String.matches requires. The shown text is the
     * failure message.
     */
    private void submitShows(Activity auth, String toastPattern) {
        ShadowToast.reset();
        tap(auth.findViewById(R.id.auth_button));
        String shown = waitFor(ShadowToast::getTextOfLatestToast);
        assertTrue(shown, shown.matches(toastPattern));
    }

    private Activity authScreen() {
        Activity main = openMain();
        openDrawerItem(main, main.getString(R.string.menu_top_item_user_anon));
        return next("AuthActivity");
    }

    /** Fills in the name, phone and privacy acceptance and submits them. */
    private Activity fillIn(Activity auth) {
        enter(auth, R.id.auth_start_edit_name, USER_NAME);
        enter(auth, R.id.auth_start_edit_phone, USER_PHONE);
        auth.findViewById(R.id.privacy_message_accept).performClick();
        tap(auth.findViewById(R.id.auth_button));
        return auth;
    }

    /** Opens the sign-in screen from the drawer, fills it in and asks for a code. */
    private Activity askCode() {
        Activity auth = fillIn(authScreen());
        // The code field appears only after the code has been requested, so callers must not go on
        // before it exists.
        waitFor(() -> auth.findViewById(R.id.auth_end_edit_code));
        return auth;
    }

    private static void enter(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}

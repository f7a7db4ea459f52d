/*
 * Hosts the referral code flow in one fragment container. ReferralProvider.isReferralPending picks
 * the starting state: false shows ReferralCodeCheckingFragment on a SECONDARY_ACCENT bar, and true
 * shows ReferralCodeCheckedFragment on an ACCENT bar. The title is picked from the same flag. When
 * the checking fragment calls back through onCodeEntered, the screen moves to the checked state.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.profile.ReferralProvider;
import ru.zenrenix.taxophone.view.activities.base.SimpleBaseActivity;
import ru.zenrenix.taxophone.view.fragments.ReferralCodeCheckedFragment;
import ru.zenrenix.taxophone.view.fragments.ReferralCodeCheckingFragment;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.model.ColorTheme;

public class ReferralCodeEnterActivity extends SimpleBaseActivity
        implements ReferralCodeCheckingFragment.ReferralCheckingListener {

    private TopBarView topBar;
    /**
     * Kept so this activity can register itself as the fragment's listener.
     */
    private ReferralCodeCheckingFragment referralFragment;

    public static void launch(Context context) {
        Intent intent = new Intent(context, ReferralCodeEnterActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_code_enter);
        // onSubmit must run first because it assigns topBar, and both onCancel and onNewsOpened
        // dereference that field.
        onSubmit();
        onCancel();
        onNewsOpened();
    }

    private void onNewsOpened() {
        boolean isChecked = ReferralProvider.getInstance().isReferralPending();
        // For example, isReferralPending returning true selects the checked title, and false
        // selects the checking title.
        int titleId = isChecked
                ? R.string.activity_referral_code_checked_title
                : R.string.activity_referral_code_checking_title;
        topBar.setTitle(getString(titleId));
        // Called again after the title changes, following the same order the other screens use
        // after setting a title.
        topBar.onWindowAttached();
    }

    private void onSubmit() {
        topBar = findViewById(R.id.top_bar_view);
        topBar.setClickListener(view -> onBackPressed());
        topBar.setBackButtonFlags(true, false);
        topBar.setShouldShowTitle(true);
    }

    private void onCancel() {
        boolean isChecked = ReferralProvider.getInstance().isReferralPending();
        // Reads the flag a second time rather than sharing one read with onNewsOpened.
        if (!isChecked) {
            onRetry();
        } else {
            onNeutral();
        }
    }

    private void onRetry() {
        topBar.setBackgroundType(ColorTheme.SECONDARY_ACCENT);
        referralFragment = new ReferralCodeCheckingFragment();
        referralFragment.setListener(this);
        replaceFragment(R.id.referral_enter_fragment_container, referralFragment);
    }

    private void onNeutral() {
        // Switches to ACCENT and re-runs onWindowAttached, since this also runs later from the
        // callback after the bar was first set up.
        topBar.setBackgroundType(ColorTheme.ACCENT);
        topBar.onWindowAttached();
        replaceFragment(R.id.referral_enter_fragment_container, new ReferralCodeCheckedFragment());
    }

    @Override
    public void onCodeEntered() {
        // Fired by ReferralCodeCheckingFragment and swaps in the checked fragment. The title
        // chosen at creation is left unchanged.
        onNeutral();
    }
}

/*
 * Shows a screen where the user must accept a changed privacy policy. Back is blocked, so the
 * accept button is the only exit here. Pressing it stores the current version through AuthManager
 * and finishes. The policy itself is shown in a WebFragment placed in the privacy_policy_message
 * container, and a fresh fragment replaces the old one on every onResume. The two PageListener
 * callbacks have empty bodies.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.session.AuthManager;
import ru.zenrenix.taxophone.view.activities.base.SimpleBaseActivity;
import ru.zenrenix.taxophone.view.fragments.WebFragment;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.model.ColorTheme;

public class PrivacyVersionUpdatedActivity extends SimpleBaseActivity
        implements WebFragment.PageListener {

    /**
     * Looked up in onCreate before onRetry and onCityOffer run, because both of them use it.
     */
    private FooterButtonView acceptButton;

    public static void launch(Context context) {
        Intent intent = new Intent(context, PrivacyVersionUpdatedActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_version_updated);
        acceptButton = findViewById(R.id.accept_button);

        onSubmit();
        onCancel();
        onRetry();
        onCityOffer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so each return to this screen swaps in a new
        // WebFragment.
        onNeutral();
    }

    @Override
    public void onBackPressed() {
        // Back navigation is blocked on this screen.
    }

    private void showFragment(WebFragment webFragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.privacy_policy_message, webFragment);
        // This is an asynchronous commit, so the fragment is attached on a later pass of the main
        // thread, not inside this call.
        fragmentTransaction.commit();
    }

    private void onSubmit() {
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setShouldShowTitle(true);
        topBar.setTitle(getString(R.string.privacy_policy_changes));
        // Passes false for both flags, while the policy screen passes true first, and no click
        // listener is set on the bar.
        topBar.setBackButtonFlags(false, false);
        topBar.setBackgroundType(ColorTheme.SECONDARY_ACCENT);
    }

    private void onCancel() {
        TextView policyHeader = findViewById(R.id.policy_header);
        policyHeader.setText(R.string.privacy_policy_changes_header);
    }

    private void onRetry() {
        acceptButton.setText(R.string.privacy_policy_title);
    }

    private void onNeutral() {
        WebFragment policyFragment = new WebFragment();
        policyFragment.setListener(this);
        showFragment(policyFragment);
    }

    private void onCityOffer() {
        acceptButton.setOnClickListener(v -> {
            // The version is stored before finish(), so the stored value is already in place when
            // the activity closes.
            AuthManager.getInstance().storeCurrentVersion();
            finish();
        });
    }

    /**
     * Both PageListener callbacks are required by the interface and do nothing here.
     */
    @Override
    public void onCodeEntered() {

    }

    @Override
    public void onNewsOpened() {

    }
}

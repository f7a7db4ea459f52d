/*
 * Shows a WebFragment under a progress indicator and always returns RESULT_OK to its caller. It is
 * started for result with request code 525. Either page callback hides the progress indicator, and
 * onNewsOpened also shows an error toast. Both the top bar back button and system back set
 * RESULT_OK with an empty intent and finish.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.SimpleBaseActivity;
import ru.zenrenix.taxophone.view.fragments.WebFragment;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.model.ColorTheme;

public class PaymentAuthActivity extends SimpleBaseActivity implements WebFragment.PageListener {
    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PaymentAuthActivity.class), 525);
    }

    /**
     * Styles the top bar without a title and routes its click to onBackPressed, so it returns the
     * same result as system back.
     */
    private void onSubmit() {
        TopBarView topBar = (TopBarView) this.findViewById(R.id.top_bar_view);
        topBar.setClickListener(clickedView -> onBackPressed());
        topBar.setBackButtonFlags(true, false);
        topBar.setShouldShowTitle(false);
        topBar.setBackgroundType(ColorTheme.SECONDARY_ACCENT);
    }

    private void onCancel() {
        FooterButtonView footerButton = new FooterButtonView(this);
        footerButton.setText(R.string.app_ok);
        footerButton.setClickListener(clickedView -> onBackPressed());
    }

    /**
     * Registers this activity as the page listener before the fragment is placed in the container.
     */
    private void onRetry() {
        WebFragment webFragment = new WebFragment();
        webFragment.setListener(this);
        this.replaceFragment(R.id.payment_auth_container, webFragment);
    }

    private void onNeutral() {
        // Hides the progress view; both page callbacks end here.
        this.findViewById(R.id.payment_auth_progress).setVisibility(View.GONE);
    }

    private void onCityOffer() {
        this.onNeutral();
        Toast.makeText(this, R.string.activity_payment_auth_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCodeEntered() {
        this.onNeutral();
    }

    @Override
    public void onNewsOpened() {
        this.onCityOffer();
    }

    @Override
    public void onBackPressed() {
        // The result is RESULT_OK no matter how the page ended, so callers cannot tell success
        // from failure by the result code.
        this.setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    /**
     * The top bar is set up first, then the footer, and the web fragment is added last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_payment_auth);
        this.onSubmit();
        this.onCancel();
        this.onRetry();
    }
}

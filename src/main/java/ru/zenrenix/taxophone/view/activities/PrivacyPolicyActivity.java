/*
 * Shows the privacy policy screen: a top bar with a title and a back button that calls
 * onBackPressed, and a text view filled with the HTML policy text from PrivacyPolicyProvider, with
 * tappable links. onCreate sets up the top bar first and then the content.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.privacy.PrivacyPolicyProvider;
import ru.zenrenix.taxophone.view.activities.base.SimpleBaseActivity;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.model.ColorTheme;

public class PrivacyPolicyActivity extends SimpleBaseActivity {

    /**
     * Starts this screen from any context with a plain explicit intent that carries no extras.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, PrivacyPolicyActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        onCodeEntered();
        onNewsOpened();
    }

    private void onCodeEntered() {
        TopBarView topBar = (TopBarView) findViewById(R.id.top_bar_view);
        topBar.setShouldShowTitle(true);
        topBar.setBackButtonFlags(true, false);
        topBar.setBackgroundType(ColorTheme.SECONDARY_ACCENT);
        topBar.setClickListener(v -> onBackPressed());
        topBar.setTitle(getString(R.string.activity_privacy_policy_title));
        topBar.configureTitle();
        topBar.onWindowAttached();
    }

    private void onNewsOpened() {
        String html = PrivacyPolicyProvider.getInstance().getPolicyText();
        TextView contentTextView = findViewById(R.id.privacy_content);
        // Html.fromHtml turns the provider's markup into styled text, so tags such as links become
        // spans rather than literal text.
        contentTextView.setText(Html.fromHtml(html));
        // Without LinkMovementMethod the link spans would be drawn but would not respond to taps.
        contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}

/*
 * Shows the user's referral code and lets them share it. The screen shows a title, the pending
 * code on a coupon background and a bonus line built from stored referral values. The share button
 * records the current time as the check time, logs an analytics event and opens a system chooser
 * with plain-text referral text. The next button just goes back. The text-setting helpers
 * null-check their fields, and onCreate's order makes sure each field is assigned before the
 * helper that fills it runs.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.profile.ReferralProvider;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.activities.base.SimpleBaseActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;

public class ReferralCodeSharingActivity extends SimpleBaseActivity {

    /**
     * Assigned in onRetry, which then calls onCodeEntered, so the null check there only matters if
     * the order changes.
     */
    private TextView bonusInfo;
    private TextView infoTitle;
    private FooterButtonView shareButton;
    private FooterButtonView nextButton;

    public static void launch(Context context) {
        Intent intent = new Intent(context, ReferralCodeSharingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_code_sharing);
        infoTitle = findViewById(R.id.referral_sharing_info_title);
        // The order matters: onCancel assigns both buttons and then calls onSubmit to set their
        // text, and onRetry assigns bonusInfo before calling onCodeEntered.
        onNewsOpened();
        onCancel();
        onRetry();
    }

    private void onCodeEntered() {
        if (bonusInfo != null) {
            // The resource string is a format pattern that gets two arguments in this order: the
            // stored message, then the stored target.
            bonusInfo.setText(String.format(
                    getString(R.string.activity_referral_sharing_bonus_info),
                    ReferralProvider.getInstance().getStoredMessage(),
                    ReferralProvider.getInstance().getStoredTarget()));
        }
    }

    private void onNewsOpened() {
        if (infoTitle != null) {
            infoTitle.setText(R.string.activity_referral_sharing_title);
        }
    }

    private void onSubmit() {
        if (shareButton != null) {
            shareButton.setText(R.string.activity_referral_sharing_button_text);
        }
        if (nextButton != null) {
            nextButton.setText(R.string.activity_referral_sharing_next_button_text);
        }
    }

    private void onCancel() {
        shareButton = findViewById(R.id.referral_sharing_button);
        shareButton.setClickListener(view -> {
            // Stores the press time as epoch milliseconds before the chooser opens.
            ReferralProvider.getInstance().setCheckTime(new Date().getTime());
            AnalyticsManager.getInstance().trackPaymentDone();
            // Builds a new chooser on each press, so the share text is read fresh every time.
            startActivity(onNeutral());
        });
        nextButton = findViewById(R.id.referral_sharing_next_button);
        nextButton.setTextColor(R.color.primary_text_color);
        // Color int 0 is fully transparent, so the next button is drawn without a filled
        // background.
        nextButton.setBackgroundColor(0);
        // Behaves like the system back key, so this screen just closes.
        nextButton.setClickListener(view -> onBackPressed());

        onSubmit();
    }

    private void onRetry() {
        TextView referralCoupon = findViewById(R.id.referral_sharing_coupon);
        // Shows the provider's pending code directly on the coupon-shaped view.
        referralCoupon.setText(ReferralProvider.getInstance().getPendingCode());
        referralCoupon.setBackground(DrawableLoader.getDrawable(R.drawable.cupon));
        bonusInfo = findViewById(R.id.referral_sharing_bonus_info);
        onCodeEntered();
    }

    private Intent onNeutral() {
        Intent shareIntent = onCityOffer();
        // getLaunchIntentForPackage returns null when that package is not installed, and the check
        // below relies on this.
        Intent instagramIntent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
        Intent chooser = Intent.createChooser(shareIntent,
                          getString(R.string.activity_referral_sharing_text_title));
        // Offer Instagram in the chooser when it is installed
        if (instagramIntent != null) {
            // EXTRA_INITIAL_INTENTS adds this launcher intent to the chooser's targets alongside
            // the apps that match the ACTION_SEND text intent.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                             new Intent[]{
                                     instagramIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                             });
        }
        return chooser;
    }

    private Intent onCityOffer() {
        // A plain ACTION_SEND with text/plain type and the provider's referral text, so any app
        // that accepts shared text can take it.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, ReferralProvider.getInstance().buildReferralText());
        intent.setType("text/plain");
        return intent;
    }

}

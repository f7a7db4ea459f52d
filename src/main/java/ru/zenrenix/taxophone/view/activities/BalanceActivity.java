/*
 * Shows the user's bonus and cashless balances once settings have loaded, with each section's
 * visibility and texts taken from PaymentManager. onCreate sets up the top bar, binds every view,
 * then starts the settings load, so the section fillers run only after their views exist. A
 * progress bar is shown until the load succeeds, when it is hidden and the scroll view revealed; a
 * null result or an error shows a toast and leaves the screen. The load's subscription lives in a
 * CompositeSubscription that onDestroy unsubscribes.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.settings.SettingsLoader;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.activities.base.SimpleBaseActivity;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.model.ColorTheme;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class BalanceActivity extends SimpleBaseActivity {

    private TopBarView topBar;
    private TextView bonusTitle;
    private TextView bonusValue;
    private TextView bonusLeft;
    private TextView bonusMax;
    private ImageView bonusIcon;
    private TextView cashlessTitle;
    private TextView cashlessValue;
    private TextView cashlessLeft;
    private TextView cashlessAvailable;
    private TextView cashlessMinLimit;
    private ImageView cashlessIcon;
    private TextView cashlessDefault;
    private ProgressBar progress;
    private ScrollView scroll;

    /**
     * Holds the settings load so onDestroy can unsubscribe it, and callbacks no longer reach this
     * activity's views after it is destroyed.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);
        onNewsOpened();
        onSubmit();
        onCancel();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing before super.onDestroy stops a late settings result from touching the
        // destroyed views.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, BalanceActivity.class);
        context.startActivity(intent);
    }

    private void onCodeEntered() {
        // Guarded because topBar is assigned only in onNewsOpened.
        if (topBar != null) {
            topBar.setTitle(getString(R.string.activity_balance_title));
            topBar.onWindowAttached();
        }
    }

    private void onNewsOpened() {
        // Sets the top bar's flags and background before the title is applied, and sends its back
        // click to onBackPressed.
        topBar = (TopBarView) findViewById(R.id.top_bar_view);
        topBar.setShouldShowTitle(true);
        topBar.setBackButtonFlags(true, false);
        topBar.setBackgroundType(ColorTheme.SECONDARY_ACCENT);
        onCodeEntered();

        topBar.setClickListener((v) -> onBackPressed());
    }

    private void onSubmit() {
        // All views are looked up here, before onCancel starts the load, because the success
        // callback fills them through onRetry and onNeutral.
        progress = (ProgressBar) findViewById(R.id.balance_progress);
        scroll = (ScrollView) findViewById(R.id.balance_scroll);
        bonusTitle = (TextView) findViewById(R.id.balance_bonus_title);
        bonusValue = (TextView) findViewById(R.id.balance_bonus_value);
        bonusLeft = (TextView) findViewById(R.id.balance_bonus_left);
        bonusMax = (TextView) findViewById(R.id.balance_bonus_max);
        bonusIcon = (ImageView) findViewById(R.id.balance_bonus_icon);
        cashlessTitle = (TextView) findViewById(R.id.balance_cashless_title);
        cashlessValue = (TextView) findViewById(R.id.balance_cashless_value);
        cashlessLeft = (TextView) findViewById(R.id.balance_cashless_left);
        cashlessAvailable = (TextView) findViewById(R.id.balance_cashless_available);
        cashlessMinLimit  = (TextView) findViewById(R.id.balance_cashless_min_limit);
        cashlessDefault = (TextView) findViewById(R.id.balance_cashless_default);
        cashlessIcon = (ImageView) findViewById(R.id.balance_cashless_icon);
    }

    private void onCancel() {
        // Settings are loaded on the io scheduler and handled on the main thread, where the views
        // can be changed.
        Subscription s = SettingsLoader.getInstance().loadSettings().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(settings -> {
            if (settings != null) {
                // Both sections are filled before the progress bar is hidden and the scroll view
                // shown, so the scroll view does not appear empty.
                onRetry();
                onNeutral();
                progress.setVisibility(View.GONE);
                scroll.setVisibility(View.VISIBLE);
            } else {
                // A null settings result is handled like an error: a toast is shown and the screen
                // is left.
                Toast.makeText(this, R.string.activity_balance_error, Toast.LENGTH_SHORT).show();
                onBackPressed();
            }
        }, e -> {
            AppLogger.getInstance().logError(e);
            Toast.makeText(this, R.string.activity_balance_error, Toast.LENGTH_SHORT).show();
            onBackPressed();
        });
        subscriptions.add(s);
    }

    private void onRetry() {
        // When preorder is not allowed, all five bonus views are hidden and nothing else in the
        // section is set.
        if (!PaymentManager.getInstance().isPreorderAllowed()) {
            bonusTitle.setVisibility(View.GONE);
            bonusValue.setVisibility(View.GONE);
            bonusLeft.setVisibility(View.GONE);
            bonusMax.setVisibility(View.GONE);
            bonusIcon.setVisibility(View.GONE);
        } else {
            bonusTitle.setText(R.string.activity_balance_bonus_title);
            bonusValue.setText(PaymentManager.getInstance().getCurrencySymbol());
            // bonusLeft is visible only when payment is required; its text is replaced only when
            // the payment title is non-empty, otherwise the layout's text stays.
            bonusLeft.setVisibility(PaymentManager.getInstance().isPaymentRequired() ? View.VISIBLE : View.GONE);

            String paymentTitle = PaymentManager.getInstance().getPaymentTitle();
            if (!TextUtils.isEmpty(paymentTitle)) {
                bonusLeft.setText(getString(R.string.activity_balance_bonus_left, paymentTitle));
            }
            // bonusMax follows isFreeOrder, and its text is replaced only when the bonus text is
            // non-empty.
            bonusMax.setVisibility(PaymentManager.getInstance().isFreeOrder() ? View.VISIBLE : View.GONE);

            String bonusMaxString = PaymentManager.getInstance().getBonusText();
            if (!TextUtils.isEmpty(bonusMaxString)) {
                bonusMax.setText(getString(R.string.activity_balance_bonus_max, bonusMaxString));
            }
            bonusIcon.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_bonus_active));
        }
    }

    private void onNeutral() {
        // When bonus is not enabled, all seven cashless views are hidden and none of their texts
        // are set.
        if (!PaymentManager.getInstance().isBonusEnabled()) {
            cashlessTitle.setVisibility(View.GONE);
            cashlessValue.setVisibility(View.GONE);
            cashlessLeft.setVisibility(View.GONE);
            cashlessAvailable.setVisibility(View.GONE);
            cashlessMinLimit.setVisibility(View.GONE);
            cashlessDefault.setVisibility(View.GONE);
            cashlessIcon.setVisibility(View.GONE);
        } else {
            cashlessTitle.setText(R.string.activity_balance_cashless_title);
            cashlessValue.setText(PaymentManager.getInstance().getPendingChargeText());
            // cashlessLeft follows hasDiscount, and its text is set only when the discount text is
            // non-empty.
            cashlessLeft.setVisibility(PaymentManager.getInstance().hasDiscount() ? View.VISIBLE : View.GONE);

            String discountText = PaymentManager.getInstance().getDiscountText();
            if (!TextUtils.isEmpty(discountText)) {
                cashlessLeft.setText(getString(R.string.activity_balance_cashless_left, discountText));
            }
            // Shown only for card payment without a discount, so if hasDiscount returns the same
            // value both times, cashlessLeft and cashlessAvailable are never visible together.
            cashlessAvailable.setVisibility(PaymentManager.getInstance().isCardPayment() && !PaymentManager.getInstance().hasDiscount() ? View.VISIBLE : View.GONE);

            String cardTextString = PaymentManager.getInstance().getCardText();
            if (!TextUtils.isEmpty(cardTextString)) {
                cashlessAvailable.setText(getString(R.string.activity_balance_cashless_available, cardTextString));
            }
            // The min-limit line follows isPreferred and shows the order note only when that note
            // is non-empty.
            cashlessMinLimit.setVisibility(PaymentManager.getInstance().isPreferred() ? View.VISIBLE : View.GONE);

            String orderNote = PaymentManager.getInstance().getOrderNote();
            if (!TextUtils.isEmpty(orderNote)) {
                cashlessMinLimit.setText(getString(R.string.activity_balance_cashless_min_limit, orderNote));
            }
            cashlessDefault.setText(R.string.activity_balance_cashless_default);
            // The default line is visible only for a company account; its text is always set here.
            cashlessDefault.setVisibility(PaymentManager.getInstance().isCompanyAccount() ? View.VISIBLE : View.GONE);
            cashlessIcon.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_beznal_active));
        }
    }
}

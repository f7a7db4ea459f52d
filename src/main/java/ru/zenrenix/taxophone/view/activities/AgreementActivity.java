/*
 * Loads a title from PaymentManager, stores it as the order status text and then shows a
 * WebFragment. A load error or the fragment's error callback hides the progress bar and shows a
 * toast, while the fragment's other callback only hides the progress. The screen stays open in
 * both cases.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.view.activities.base.SimpleBaseActivity;
import ru.zenrenix.taxophone.view.fragments.WebFragment;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.model.ColorTheme;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AgreementActivity extends SimpleBaseActivity
    implements WebFragment.PageListener {

  /**
   * Set in onCreate through onCancel, so onDestroy can unsubscribe it without a null check.
   */
  private Subscription subscription;

  public static void start(Context context) {
    context.startActivity(new Intent(context, AgreementActivity.class));
  }

  private void onSubmit(){
    TopBarView topBar = findViewById(R.id.top_bar_view);
    topBar.setClickListener(v->onBackPressed());
    topBar.setBackButtonFlags(true, false);
    topBar.setShouldShowTitle(false);
    topBar.setBackgroundType(ColorTheme.SECONDARY_ACCENT);
  }

  private void onCancel() {
    subscription = PaymentManager.getInstance()
        .loadTitle()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            title -> {
              // The title is stored before the fragment is created, so the fragment appears only
              // after a successful load.
              PaymentManager.getInstance().setOrderStatusText(title);
              onRetry();
            },
            e -> {
              AppLogger.getInstance().logError(e);
              onCityOffer();
            });
  }

  private void onRetry() {
    // Each successful load creates a new fragment that replaces whatever is in the container.
    WebFragment fragment = new WebFragment();
    fragment.setListener(this);
    replaceFragment(R.id.agreement_container, fragment);
  }

  private void onNeutral() {
    findViewById(R.id.agreement_progress).setVisibility(View.GONE);
  }

  /**
   * Error path: progress stops and a toast is shown, but the activity is not finished.
   */
  private void onCityOffer() {
    onNeutral();
    Toast.makeText(AgreementActivity.this, R.string.activity_agreement_error,
        Toast.LENGTH_LONG).show();
  }

  @Override
  public void onCodeEntered() {
    onNeutral();
  }

  @Override
  public void onNewsOpened() {
    onCityOffer();
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_agreement);
    onSubmit();
    onCancel();
  }

  @Override protected void onDestroy() {
    subscription.unsubscribe();
    super.onDestroy();
  }
}

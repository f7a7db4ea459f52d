/*
 * Adds a payment card through an in-app form or a web page, depending on PaymentManager's mode. In
 * application mode the form collects four values and submitCard sends them with createCardBinding.
 * A SavedCard response finishes with RESULT_OK, a web-form request shows the WebFragment, and any
 * other request opens CardAuthDialog, whose code goes to confirmCardBinding. In web-form mode a
 * binding with empty values is requested at once and its return URL is handed to the WebFragment.
 * Every Rx subscription is kept in one CompositeSubscription that is cleared in onDestroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment.model.CardBindingRequest;
import ru.zenrenix.taxophone.provider.payment.model.SavedCard;
import ru.zenrenix.taxophone.view.activities.base.SimpleBaseActivity;
import ru.zenrenix.taxophone.view.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.view.fragments.AddCardFragment;
import ru.zenrenix.taxophone.view.fragments.WebFragment;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.model.ColorTheme;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class AddCardActivity extends SimpleBaseActivity
    implements CardAuthDialog.CardAuthListener, AddCardFragment.AddCardListener,
    WebFragment.PageListener {

  /**
   * Holds every running request so that onDestroy can unsubscribe them all before the activity is
   * gone.
   */
  private CompositeSubscription subscriptions2 = new CompositeSubscription();

  private FooterButtonView addCardButton;
  private AddCardFragment cardFormFragment;
  private WebFragment agreementFragment;
  private String cardNumber;
  private String expiryDate;
  private String cardCode;
  private String holderName;
  /**
   * The latest binding request. It is first the one sent, then the server's response in
   * submitCard; confirmAuthCode and onBackPressed read it.
   */
  private CardBindingRequest card;

  public static void start(Activity activity) {
    // The caller gets the result under request code 421; only finishWithResult sets RESULT_OK.
    activity.startActivityForResult(new Intent(activity, AddCardActivity.class), 421);
  }

  /**
   * Stores the return URL in PaymentManager, hides the submit button and swaps the web fragment
   * into the container. The fragment is created once and reused on later calls.
   */
  private void runOrderChecks(CardBindingRequest card) {
    PaymentManager paymentManager = PaymentManager.getInstance();
    paymentManager.setOrderSubStatus(card.getReturnUrl());

    addCardButton.setVisibility(View.GONE);
    if (agreementFragment == null) {
      agreementFragment = new WebFragment();
      agreementFragment.setListener(this);
    }
    replaceFragment(R.id.add_card_container, agreementFragment);
  }

  /**
   * Locks the form while a request runs. False disables the fields and shows progress on the
   * button; true undoes both. cardFormFragment is null in web-form mode, so then only the button
   * changes.
   */
  private void onPrivacyChecked(boolean enabled) {
    if (cardFormFragment != null) {
      cardFormFragment.setFieldsEnabled(enabled);
    }
    addCardButton.setInProgress(!enabled);
  }

  @Override public void onNumberChanged(String number) {
    cardNumber = number;
  }

  @Override public void onOwnerChanged(String owner) {
    expiryDate = owner;
  }

  @Override public void onExpirationChanged(String expiration) {
    cardCode = expiration;
  }

  @Override public void onCvvChanged(String cvv) {
    holderName = cvv;
  }

  @Override public void onAuthCode(String code) {
    confirmAuthCode(code);
  }

  /**
   * Failure logs the error, shows a toast and closes the screen, unlike a failed submit, which
   * keeps the form open.
   */
  private void confirmAuthCode(String code) {
    Subscription subscription = PaymentManager.getInstance()
        .confirmCardBinding(card, code)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            success -> finishWithResult(),
            error -> {
              AppLogger.getInstance().logError(error);
              showError();
            }
        );
    subscriptions2.add(subscription);
  }

  @Override public void onCodeEntered() {
    hideProgress();
  }

  @Override public void onNewsOpened() {
    showError();
  }

  private void onRetry() {
    if (addCardButton != null) {
      addCardButton.setText(R.string.fragment_add_card_button_text);
    }
  }

  @Override public void onSubmit() {
    submitCard();
  }

  @Override public void onCancel() {
  }

  private void onNeutral() {
    TopBarView topBar = findViewById(R.id.top_bar_view);
    topBar.setClickListener(v -> onBackPressed());
    topBar.setBackButtonFlags(true, false);
    topBar.setShouldShowTitle(false);
    topBar.setBackgroundType(ColorTheme.SECONDARY_ACCENT);
  }

  @Override
  public void onBackPressed() {
    // && binds tighter than ||, so this reads as web-form mode, or a non-null card that is a web
    // form; either way the screen leaves with RESULT_OK. If neither mode matches, back does
    // nothing.
    if (PaymentManager.getInstance().isWebformMode() || card != null && card.isWebForm()) {
      finishWithResult();
    } else if (PaymentManager.getInstance().isApplicationMode()) {
      super.onBackPressed();
    }
  }

  private void onCityOffer() {
    addCardButton = findViewById(R.id.add_card_button);
    onRetry();
    addCardButton.setClickListener(v -> onSubmit());
  }

  private void onAddressSelected() {
    if (PaymentManager.getInstance().isWebformMode()) {
      onTouchDown();
    }

    if (PaymentManager.getInstance().isApplicationMode()) {
      showCardForm();
    }
  }

  private void onTouchDown() {
    // In web-form mode an empty card is sent. The response, held in a local named card, supplies
    // the return URL; the field keeps this empty request.
    card = new CardBindingRequest("", "", "", "");
    Subscription subscription = PaymentManager.getInstance()
        .createCardBinding(card)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            response -> {
              if (response instanceof CardBindingRequest) {
                PaymentManager paymentManager = PaymentManager.getInstance();
                CardBindingRequest card = (CardBindingRequest) response;
                paymentManager.setOrderSubStatus(card.getReturnUrl());
                runOrderChecks(card);
              }
            }, (error) -> {
              AppLogger.getInstance().logError(error);
              showError();
            });
    subscriptions2.add(subscription);
  }

  private void showCardForm() {
    hideProgress();
    addCardButton.setVisibility(View.VISIBLE);
    if (cardFormFragment == null) {
      cardFormFragment = new AddCardFragment();
      cardFormFragment.setListener(this);
    }
    replaceFragment(R.id.add_card_container, cardFormFragment);
  }

  private void submitCard() {
    // All four values must be non-empty. Otherwise only a warning toast appears and nothing is
    // sent.
    if (!TextUtils.isEmpty(cardNumber) &&
        !TextUtils.isEmpty(expiryDate) &&
        !TextUtils.isEmpty(cardCode) &&
        !TextUtils.isEmpty(holderName)) {
      onPrivacyChecked(false);
      card = new CardBindingRequest(cardNumber, expiryDate, cardCode, holderName);
      Subscription subscription = PaymentManager.getInstance()
          .createCardBinding(card)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
              response -> {
                // A SavedCard means the card is already bound. A returned CardBindingRequest needs
                // either the web page or a code confirmation.
                if (response instanceof SavedCard) {
                  finishWithResult();
                  return;
                }

                if (response instanceof CardBindingRequest) {
                  card = (CardBindingRequest) response;
                  if (card.isWebForm()) {
                    runOrderChecks(card);
                    return;
                  }

                  if (card.isNotWebForm()) {
                    showAuthDialog();
                  }
                }
              },
              error -> {
                AppLogger.getInstance().logError(error);
                // Failure unlocks the form so the user can retry.
                onPrivacyChecked(true);
                Toast.makeText(AddCardActivity.this, R.string.activity_add_card_error,
                    Toast.LENGTH_LONG).show();
              });
      subscriptions2.add(subscription);
    } else {
      Toast.makeText(AddCardActivity.this, R.string.activity_add_card_need_to_fill_warning,
          Toast.LENGTH_LONG).show();
    }
  }

  private void showAuthDialog() {
    // Unlocks the form that submitCard locked before the dialog opens.
    onPrivacyChecked(true);
    CardAuthDialog dialog = new CardAuthDialog();
    dialog.setListener(this);
    dialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
  }

  private void hideProgress() {
    findViewById(R.id.add_card_progress).setVisibility(View.GONE);
  }

  /**
   * Closes without setting a result, so the caller gets the default canceled result.
   */
  private void showError() {
    Toast.makeText(AddCardActivity.this, R.string.activity_add_card_error,
        Toast.LENGTH_LONG).show();
    finish();
  }

  private void finishWithResult() {
    setResult(RESULT_OK, new Intent());
    finish();
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_card);
    // Order matters: onCityOffer finds addCardButton, and both paths of onAddressSelected use it.
    onNeutral();
    onCityOffer();
    onAddressSelected();
  }

  @Override protected void onDestroy() {
    if (subscriptions2 != null) {
      subscriptions2.clear();
    }
    super.onDestroy();
  }
}

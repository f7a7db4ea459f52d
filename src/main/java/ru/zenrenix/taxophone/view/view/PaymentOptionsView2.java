/*
 * Hosts the payment options screen: it inflates a referral code field with its shadow, a success
 * checkmark and a payment options list, and routes events from the field and the list to one
 * PaymentOptionsViewListener. The referral row is shown or hidden again on each window attach,
 * depending on ReferralProvider's stored flag, and the checkmark appears when a referral is
 * pending or the field reports a valid code. The list's onOptionsChanged and onAddCardRequested
 * call the listener without a null check, so setListener must run before those events arrive.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.profile.ReferralProvider;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;
import ru.zenrenix.taxophone.view.view.model.ScreenType;

public class PaymentOptionsView2 extends ViewContainer implements PaymentOptionsListView.PaymentOptionsListener, ReferralEditTextView.ReferralCodeListener {
    public PaymentOptionsView2(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // With attachToRoot true, inflate returns this container itself, so root.findViewById and
        // the plain findViewById below search the same view tree.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_payment_options_view, this, true);
        referralEdit = (ReferralEditTextView) root.findViewById(R.id.payment_options_referral_edit);
        // Registering this view as the listener of both children is what routes their events into
        // the callbacks below.
        referralEdit.setListener(this);
        referralShadow = findViewById(R.id.payment_options_referral_shadow);
        successImage = (ImageView) root.findViewById(R.id.payment_options_referral_success);
        optionsList = (PaymentOptionsListView) root.findViewById(R.id.payment_options_list);
        optionsList.setViewState(ScreenType.MAIN_SCREEN);
        optionsList.setListener(this);
    }

    @Override
    public void onReferralValid() {
        // Отображаем галочку
        showReferralSuccess();
    }

    // Отображает галочку у поля реферального кода
    private void showReferralSuccess() {
        successImage.setImageDrawable(DrawableLoader.loadDrawable(R.drawable.icon_code_completed));
        successImage.setVisibility(View.VISIBLE);
    }

    public void resetOptions() {
        optionsList.addCard();
    }

    /**
     * Returns true only when a listener is set and the view is attached; in that case the back
     * press is reported as onReferralConfirmed.
     */
    public boolean handleBack() {
        if (listener != null && isViewAttached()) {
            listener.onReferralConfirmed();
            return true;
        }
        return false;
    }

    @Override
    public void onOptionsChanged() {
        listener.onOptionsChanged();
    }

    @Override
    public void onPaymentConfirmed() {
    }

    @Override
    public void onAddCardRequested() {
        // A card-add request from the list reaches the outer listener as onReferralChanged.
        listener.onReferralChanged();
    }

    @Override
    protected void onWindowAttached() {
        // Visibility is recomputed on every attach because the provider's flag may change while
        // the view is detached.
        if (!ReferralProvider.getInstance().isStoredFlagSet()) {
            // Без установленного флага поле ввода реферального кода скрыто
            referralEdit.setVisibility(View.GONE);
            referralShadow.setVisibility(View.GONE);
        } else {
            referralEdit.setVisibility(View.VISIBLE);
            referralShadow.setVisibility(View.VISIBLE);
            if (ReferralProvider.getInstance().isReferralPending()) {
                showReferralSuccess();
            } else {
                // The checkmark is hidden explicitly because an earlier attach or a valid code may
                // have left it visible.
                successImage.setVisibility(View.GONE);
            }
        }
        // Child attach hooks run after the visibility state is set.
        referralEdit.onWindowAttached();
        optionsList.onWindowAttached();
    }

    public void setListener(PaymentOptionsViewListener listener) {
        this.listener = listener;
    }

    private PaymentOptionsViewListener listener;

    public interface PaymentOptionsViewListener {
        void onReferralChanged();
        void onOptionsChanged();
        void onReferralConfirmed();
    }

    private PaymentOptionsListView optionsList;
    private ReferralEditTextView referralEdit;
    private ImageView successImage;
    private View referralShadow;
}

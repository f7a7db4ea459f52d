/*
 * Hosts the payment options list and the statistics header for order payment, and passes list
 * events on to a PaymentOptionsListener. The view registers itself as the list's listener when it
 * is built, and onWindowAttached prepares the list and the pay button. setListener must be called
 * before the button or list events fire, because every handler calls it directly.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;
import ru.zenrenix.taxophone.view.view.model.ScreenType;

public class PaymentOptionsView extends ViewContainer implements PaymentOptionsListView.PaymentOptionsListener {
    private OrderStatisticsView statisticsView;
    private PaymentOptionsListView paymentOptionsList;

    private FooterButtonView payButton;

    private PaymentOptionsListener listener;

    public PaymentOptionsView(Context context) {
        super(context);
        setupView();
    }

    private void setupView() {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_activity_payment_options_view, this, true);

        statisticsView = (OrderStatisticsView) layout.findViewById(R.id.finish_order_statistics);

        payButton = (FooterButtonView) layout.findViewById(R.id.pay_button);
        paymentOptionsList = (PaymentOptionsListView) layout.findViewById(R.id.finish_order_payment_options);

        paymentOptionsList.setListener(this);
        paymentOptionsList.setViewState(ScreenType.FINISH_ORDER_SCREEN);
    }

    @Override
    public void onWindowAttached() {
        // The statistics view's onWindowAttached is not called here; refreshStatistics does that.
        statisticsView.setCurrentType("payment");
        paymentOptionsList.onWindowAttached();

        payButton.setText(R.string.finish_order_pay_button_text);
        // The pay button reports onNewsOpened to the listener.
        payButton.setClickListener(view -> listener.onNewsOpened());
    }

    @Override
    public void onOptionsChanged() {

    }

    @Override
    public void onPaymentConfirmed() {
        // The choice is recorded in the tracking controller before the listener hears
        // onCodeEntered.
        PaymentManager.getInstance().getTrackingController().confirmPaymentOption();
        listener.onCodeEntered();
    }

    @Override
    public void onAddCardRequested() {
        // A request to add a card is passed on as onRetry.
        listener.onRetry();
    }

    public void setListener(PaymentOptionsListener listener) {
        this.listener = listener;
    }

    public interface PaymentOptionsListener {

        void onCodeEntered();

        void onNewsOpened();

        void onRetry();
    }

    public void refreshStatistics() {
        statisticsView.onWindowAttached();
    }

    public void refreshPaymentOptions() {
        // Asks the list to run its addCard step.
        paymentOptionsList.addCard();
    }
}

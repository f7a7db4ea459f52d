/*
 * Shows the footer under the crew picker: a call button, an auto-search button, a cancel-order
 * link, a "no available crews" label and a shadow strip, all inflated from one layout. Clicks go
 * to an optional ButtonsListener that can be set at any time. Cancelling runs the OrderManager
 * request off the main thread and handles the result on it. A rejected cancel shows an InfoDialog
 * through the host activity. The labels are reloaded from string resources each time the container
 * reports window attachment.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.view.activities.base.DialogQueueActivity;
import ru.zenrenix.taxophone.view.dialogs.InfoDialog;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SelectCrewButtonsView extends ViewContainer {

    /**
     * Callbacks for the host screen. Each one is skipped while no listener is set.
     */
    public interface ButtonsListener {
        void onCallClicked();
        void onAutoSearchClicked();
        void onOrderCancelled();
    }

    private FooterButtonView callButton;
    private TextView autoSearchButton;
    private TextView cancelOrderTextView;
    private View shadowView;

    private TextView noAvailableCrewsTextView;

    private ButtonsListener listener;

    public SelectCrewButtonsView(Context context) {
        super(context);
        // Inflation runs in the constructor, so the public setters below can use the child views
        // as soon as the object exists.
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_select_crew_activity_buttons_view, this, true);

        callButton = (FooterButtonView) findViewById(R.id.call_button);
        autoSearchButton = (TextView) findViewById(R.id.auto_search_button);
        cancelOrderTextView = (TextView) findViewById(R.id.cancel_order_text_view);
        shadowView = findViewById(R.id.buttons_shadow_view);

        noAvailableCrewsTextView = (TextView) findViewById(R.id.crews_no_available_text);

        // The listener is read when the click happens, so setListener may be called after
        // construction.
        callButton.setClickListener(view -> {
            if (listener != null) {
                listener.onCallClicked();
            }
        });
        autoSearchButton.setOnClickListener(v -> {
            // The trip start is tracked before the listener check, so it is recorded even when no
            // listener is set.
            AnalyticsManager.getInstance().trackTripStart();
            if (listener != null) {
                listener.onAutoSearchClicked();
            }
        });
        // The request is subscribed on the io scheduler and observed on the main thread, so the
        // callback and the dialog touch views on the UI thread. An error is only logged: no dialog
        // is shown and no callback fires.
        cancelOrderTextView.setOnClickListener(v ->
                    OrderManager.getInstance().cancelOrder().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
                        // A null result counts as failure. True calls onOrderCancelled; false or
                        // null shows the dialog.
                        if((result != null) && result){
                            if (listener != null)
                                listener.onOrderCancelled();
                        } else {
                            showUnableToCancelDialog();
                        }
        }, throwable -> {
            AppLogger.getInstance().logError(throwable);
        }));
    }

    private void showUnableToCancelDialog(){
        InfoDialog dialog = new InfoDialog();
        dialog.setTitle(getContext().getString(R.string.dialog_about_unable_to_cancel_order_title));
        dialog.setMessage(getContext().getString(R.string.dialog_about_unable_to_cancel_order_msg));
        dialog.setButtonText(getContext().getString(R.string.app_ok));

        // Precondition: this view's context must be a DialogQueueActivity, or the cast throws
        // ClassCastException.
        final DialogQueueActivity activity = (DialogQueueActivity) getContext();
        dialog.showSafely(activity.getSupportFragmentManager(), null, activity);
    }

    private void updateCallButtonText() {
        if (callButton != null) {
            callButton.setText(R.string.select_crew_view_call_button);
        }
    }

    private void updateAutoSearchText() {
        if (autoSearchButton != null) {
            autoSearchButton.setText(R.string.select_crew_view_auto_search_button);
        }
    }

    private void updateCancelText() {
        if (cancelOrderTextView != null) {
            cancelOrderTextView.setText(R.string.available_crews_status_cancel_order_dialog_positive_button);
        }
    }

    private void updateNoCrewsText() {
        if (noAvailableCrewsTextView != null) {
            noAvailableCrewsTextView.setText(R.string.available_crews_no_available_crews);
        }
    }

    public View getShadowView() { return shadowView; }

    /**
     * Reapplies all four labels from resources on each attach, so they follow the current string
     * resources, not whatever text the layout was first inflated with.
     */
    @Override
    public void onWindowAttached() {
        updateCallButtonText();
        updateAutoSearchText();
        updateCancelText();
        updateNoCrewsText();
    }

    public void setCallButtonVisible(boolean visible) {
        // INVISIBLE keeps the button's space, so the other footer items don't move when it is
        // hidden.
        callButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setListener(ButtonsListener listener) {
        this.listener = listener;
    }

    public void setNoAvailableCrewTextViewVisible(boolean visible){
        // GONE, unlike the other two toggles, takes the label out of the layout so it frees its
        // space.
        noAvailableCrewsTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setShadowViewVisible(boolean visible) {
        shadowView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}

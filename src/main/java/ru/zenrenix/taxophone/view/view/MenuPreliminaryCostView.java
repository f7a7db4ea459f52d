/*
 * Shows the preliminary trip cost in the menu, or a text label explaining why it cannot be shown
 * yet. Each time the view is attached, onWindowAttached checks in order whether prepayment is
 * required, whether the device is authorized, and whether the departure and destination addresses
 * are present. Only when all of these pass does it request a price. The price is computed on an IO
 * thread and delivered on the main thread, where it switches the view from the label to the cost
 * group. The click listener set from outside is kept in a field so the estimated state can
 * reattach it to the cost group.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.session.AuthManager;
import ru.zenrenix.taxophone.provider.language.LanguageManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;
import ru.zenrenix.taxophone.provider.order.settings.OrderSettings;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MenuPreliminaryCostView extends ViewContainer {

    private TextView labelText;
    private TextView valueText;
    private TextView finalStatus;
    private ViewGroup costGroup;
    private ViewGroup tipGroup;
    /**
     * Kept so setPreliminaryCostViewGroupToEstimatedState can restore it on the cost group after
     * showEstimatingState has cleared that group's listener.
     */
    private View.OnClickListener clickListener;

    public MenuPreliminaryCostView(Context context) {
        super(context);
        initViews();
    }

    public MenuPreliminaryCostView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MenuPreliminaryCostView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public MenuPreliminaryCostView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        // Inflates with attachToRoot true, so the layout's children become children of this view
        // and the findViewById calls below search them directly.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_preliminary_cost_view, this, true);
        costGroup = (ViewGroup) findViewById(R.id.preliminary_cost_view_group);
        labelText = (TextView) findViewById(R.id.preliminary_cost_label_text_view);
        valueText = (TextView) findViewById(R.id.preliminary_cost_value_text_view);
        finalStatus = (TextView) findViewById(R.id.preliminary_cost_final_status);
        tipGroup = (ViewGroup) findViewById(R.id.tip_view_group);
    }

    private void showAuthNeededState() {
        costGroup.setVisibility(GONE);
        labelText.setVisibility(VISIBLE);
        labelText.setText(getContext().getString(R.string.fragment_menu_select_addresses_estimating_cost_auth_needed));
        // In this state, tapping the tip area opens the authorization screen.
        tipGroup.setOnClickListener(v -> AuthActivity.start(getContext()));
    }

    private void showEstimatingState() {
        costGroup.setVisibility(GONE);
        labelText.setVisibility(VISIBLE);
        labelText.setText(getContext().getString(R.string.fragment_menu_select_addresses_estimating_cost));
        costGroup.setOnClickListener(null);
    }

    private void setPreliminaryCostViewGroupToEstimatedState(final Double cost) {
        costGroup.setVisibility(VISIBLE);
        labelText.setVisibility(GONE);
        // The sign before the amount is "=" for cash payment and "≈" for any other payment.
        finalStatus.setText(OrderManager.getInstance().isCashPayment() ? "=" : "≈");
        // The crew name returned by PaymentManager is used as the format pattern, with the cost as
        // its argument, formatted in the app's current locale.
        valueText.setText(String.format(LanguageManager.getInstance().getCurrentLocale(), PaymentManager.getInstance().getCrewName(), cost));
        costGroup.setOnClickListener(clickListener);
    }

    private void setPreliminaryCostViewGroupToNeedAddressState(int stringId) {
        costGroup.setVisibility(GONE);
        labelText.setVisibility(VISIBLE);
        // The generic need-address text and the specific missing-address text are joined with a
        // single space.
        String textString = getContext().getString(R.string.fragment_menu_select_addresses_estimating_cost_need_address) + ' ' + getContext().getString(stringId);
        labelText.setText(textString);
        tipGroup.setOnClickListener(null);
    }

    @Override
    protected void onWindowAttached() {
        // When no prepayment is required, the view keeps whatever state it already shows.
        if (!OrderManager.getInstance().isPrepaymentRequired()) return;
        if (!AuthManager.getInstance().hasDeviceId()) {
            // The auth prompt is shown only while the view is still attached.
            if (isViewAttached()) {
                showAuthNeededState();
            }
            return;
        }
        AddressItem firstAddress = OrderManager.getInstance().getFirstAddress();
        // A first address that exists but has empty text counts as missing, the same as having no
        // first address.
        boolean fromAddressMissing = firstAddress == null || TextUtils.isEmpty(firstAddress.getAddress());
        // The destination counts as missing only when the order settings use a destination;
        // otherwise only the departure is checked.
        boolean toAddressMissing = OrderSettings.isUseDestination() && !OrderManager.getInstance().getOrderState().hasDestination();
        // Example: with no first address, and destination enabled but absent, the combined
        // departure-and-arrival message is shown; if only one is missing, the matching single
        // message is shown.
        if (fromAddressMissing && toAddressMissing) {
            setPreliminaryCostViewGroupToNeedAddressState(R.string.fragment_menu_select_addresses_estimating_cost_departure_and_arrival);
            return;
        } else if (fromAddressMissing) {
            setPreliminaryCostViewGroupToNeedAddressState(R.string.fragment_menu_select_addresses_estimating_cost_departure);
            return;
        } else if (toAddressMissing) {
            setPreliminaryCostViewGroupToNeedAddressState(R.string.fragment_menu_select_addresses_estimating_cost_arrival);
            return;
        }
        showEstimatingState();
        // The label shows the estimating text until the price calculated off the main thread
        // arrives.
        OrderManager.getInstance().calculatePrice()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (cost) -> {
                            // A null cost leaves the estimating text in place, and a result
                            // arriving after the view is detached is dropped.
                            if (cost == null || !isViewAttached()) return;
                            setPreliminaryCostViewGroupToEstimatedState(cost);
                        },
                        (error) -> AppLogger.getInstance().logError(error)
                );
    }

    /**
     * Applies the listener to both the cost group and the label right away, and remembers it for
     * later estimated states.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        costGroup.setOnClickListener(clickListener);
        labelText.setOnClickListener(clickListener);
    }
}

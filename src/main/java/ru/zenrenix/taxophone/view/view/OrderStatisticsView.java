/*
 * Fills three text fields with the current order's remaining time, distance and cost each time the
 * view is attached. The cost shown depends on currentType. Only "completion", with the bonus not
 * skipped, uses the cost that includes the bonus. Every other type, including the default
 * "payment", shows the plain formatted cost.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;

public class OrderStatisticsView extends ViewContainer {

    private TextView timeView;
    private TextView costView;
    private TextView distanceView;

    /**
     * Compared against "completion" only in onWindowAttached; any other value selects the plain
     * cost.
     */
    private String currentType = "payment";

    public OrderStatisticsView(Context context) {
        super(context);
        initViews();
    }

    public OrderStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public OrderStatisticsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public OrderStatisticsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        View rootLayout = LayoutInflater.from(getContext()).inflate(R.layout.layout_order_statistics, this, true);
        timeView = (TextView) rootLayout.findViewById(R.id.order_statistics_time);
        costView = (TextView) rootLayout.findViewById(R.id.order_statistics_cost);
        distanceView = (TextView) rootLayout.findViewById(R.id.order_statistics_distance);
    }

    @Override
    protected void onWindowAttached() {
        timeView.setText(OrderManager.getInstance().getRemainingTime());
        distanceView.setText(OrderManager.getInstance().getDistanceText());
        // Example: type "completion" with the bonus skipped still falls through to the plain cost.
        if (currentType.equals("completion") && !PaymentManager.getInstance().getTrackingController().isBonusSkipped()) {
            costView.setText(PaymentManager.getInstance().getFormattedCostWithBonus());
        } else {
            costView.setText(PaymentManager.getInstance().getFormattedCost());
        }
    }

    /**
     * The new type is read only when onWindowAttached next runs; text already shown is not updated
     * here.
     */
    public void setCurrentType(String currentType) {
        this.currentType = currentType;
    }

}

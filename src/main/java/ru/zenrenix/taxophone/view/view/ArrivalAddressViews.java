/*
 * Builds one ARRIVAL AddressView per stop of the current order and keeps the selected stop in
 * selectedIndex, where -1 means none. Each attach clears the container and recreates rows 0 to
 * stopCount - 1, so row indexes match stop indexes after a rebuild. Rows report back through click
 * lambdas. Selecting sets the queue position. Deleting opens a confirmation dialog whose onDelete
 * removes the remembered stop and rebuilds. Adding appends an empty stop and a new row without a
 * rebuild. The host hears about each action through Listener.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.view.dialogs.ArrivalAddressDeleteDialog;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;
import ru.zenrenix.taxophone.view.view.model.PointType;

public class ArrivalAddressViews extends ViewContainer implements ArrivalAddressDeleteDialog.ArrivalAddressDeleteListener {

    private int selectedIndex = -1;
    /**
     * Number of rows built; set from the stop count on rebuild and raised by one for each added
     * row.
     */
    private int addressCount;
    /**
     * Stop index saved when a delete icon is clicked and read later when the dialog confirms.
     */
    private int pendingDeleteIndex;
    /**
     * Set by the add click and consumed by the addAddressView call it makes, so onAddressAdded
     * fires only after the new row is in the container.
     */
    private boolean addPending;

    private LinearLayout container;

    private Listener listener;

    public ArrivalAddressViews(Context context) {
        super(context);
        initContainer();
    }

    public ArrivalAddressViews(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContainer();
    }

    public ArrivalAddressViews(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initContainer();
    }

    public ArrivalAddressViews(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initContainer();
    }

    /**
     * Each lambda captures this row's index, which matches its stop only until the next rebuild.
     */
    private void addAddressView(final int index) {
        final AddressView addressView = new AddressView(getContext());
        addressView.setDisplayingType(PointType.ARRIVAL);
        addressView.setArrivalAddressIndex(index);
        addressView.setSelectedStatus(index == selectedIndex);
        addressView.setOnAddressClickListener(v -> {
            // The row's flag drawable is not refreshed here; the new selectedIndex takes effect on
            // rows built by the next rebuild.
            OrderManager.getInstance().setQueuePosition(index);
            selectedIndex = index;

            if (listener != null) listener.onSelectionCleared();
        });
        addressView.setDeleteAddressClickListener(v -> {
            pendingDeleteIndex = index;

            final ArrivalAddressDeleteDialog arrivalAddressDeleteDialog = new ArrivalAddressDeleteDialog();
            arrivalAddressDeleteDialog.setListener(this);
            // Requires the view's context to be a FragmentActivity, since the dialog is shown
            // through its support fragment manager.
            arrivalAddressDeleteDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
        });
        addressView.setOnAddAddressClickListener(v -> {
            // Example with 2 stops: the plus on row 1 sets selectedIndex and the queue position to
            // 2 and appends a null stop. It then builds row 2 as selected, because its index
            // equals selectedIndex, and addressCount becomes 3.
            selectedIndex = index + 1;
            OrderManager.getInstance().setQueuePosition(selectedIndex);
            addPending = true;

            // Hides the plus icon on the row that is no longer last.
            v.setVisibility(GONE);
            OrderManager.getInstance().getOrderState().addAddress(null);

            // addressCount is incremented here, so each new row gets the index of the slot
            // just appended.
            addAddressView(addressCount++);
        });

        container.addView(addressView);

        if (addPending) {
            addPending = false;
            listener.onAddressAdded();
        }
    }

    private void initContainer() {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_arrival_address_views, this, true);
        container = view.findViewById(R.id.arrival_addresses_layout);
    }

    private void rebuildAddresses() {
        // Old rows and their lambdas are discarded; new AddressView instances are created every
        // time.
        container.removeAllViews();

        addressCount = OrderManager.getInstance().getOrderState().getStopCount();

        for (int i = 0; i < addressCount; i++) {
            addAddressView(i);
        }
    }

    @Override
    public void onDelete() {
        // After the removal, onWindowAttached rebuilds the rows so the remaining stops get fresh
        // indexes; selectedIndex is left unchanged.
        OrderManager.getInstance().getOrderState().removeAddressAt(pendingDeleteIndex);
        if (listener != null) listener.onAddressDeleted();
        onWindowAttached();
    }

    /**
     * Refreshes the existing rows in place instead of rebuilding them.
     */
    public void clearSelection() {
        selectedIndex = -1;
        for (int i = 0; i < container.getChildCount(); i++) {
            final AddressView addressView = (AddressView) container.getChildAt(i);
            addressView.setSelectedStatus(false);
            addressView.onWindowAttached();
        }
    }

    public void selectFirstIfNone() {
        if(selectedIndex < 0 && container.getChildCount() > 0) {
            selectedIndex = 0;
            // Runs only when at least one row exists.
            AddressView addressView = (AddressView) container.getChildAt(selectedIndex);
            addressView.setSelectedStatus(true);
            // The rebuild replaces the row just flagged, but the new row 0 is created selected
            // because selectedIndex is now 0. When the view is not attached, only the old row's
            // flag changes and nothing is redrawn.
            this.onWindowAttached();
        }
    }

    @Override
    protected void onWindowAttached() {
        if (!isViewAttached()) return;

        rebuildAddresses();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setLoadingIndicator(boolean isShown) {
        // Child position equals stop index because rows are added in order; getChildAt returns
        // null for an index past the last row, which the check covers.
        if(selectedIndex >= 0) {
            final AddressView addressView = (AddressView) container.getChildAt(selectedIndex);
            if(addressView != null) {
                addressView.setLoadingIndicator(isShown);
            }
        }
    }

    /**
     * Callbacks for the host: a row was clicked, a new row was added, or a delete was confirmed.
     */
    public interface Listener {

        void onSelectionCleared();

        void onAddressAdded();

        void onAddressDeleted();
    }
}

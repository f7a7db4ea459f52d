/*
 * Builds the address-picking panel from a layout: one departure row above a scrollable list of
 * arrival rows. It keeps the departure highlight and the arrival selection apart, so clicking
 * departure clears the arrival selection and a cleared arrival selection unhighlights departure.
 * Clicks are forwarded to an optional AddressSelectionListener. setDisplayingType must run before
 * setLoading, because displayingType has no default value.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;
import ru.zenrenix.taxophone.view.view.model.AddressSelectionTarget;
import ru.zenrenix.taxophone.view.view.model.PointType;

public class AddressSelectionView extends ViewContainer implements ArrivalAddressViews.Listener {

    private AddressSelectionListener listener;
    private AddressView departureAddressView;
    private ArrivalAddressViews arrivalAddressViews;
    /**
     * Null until setDisplayingType is called. setLoading reads it to decide which rows show the
     * loading indicator.
     */
    private AddressSelectionTarget displayingType;
    private ScrollView scrollView;

    public AddressSelectionView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_select_addresses_view, this, true);

        scrollView = (ScrollView) view.findViewById(R.id.addresses_scroll);

        departureAddressView = (AddressView) view.findViewById(R.id.departure_address_view);

        departureAddressView.setDisplayingType(PointType.DEPARTURE);
        // Departure starts highlighted. arrivalAddressViews is still unassigned at this point, and
        // that is fine because setDepartureSelected only touches the departure row.
        setDepartureSelected(true);
        departureAddressView.setOnAddressClickListener(v -> {
            setDepartureSelected(true);

            // Clearing the arrival list keeps departure as the single highlighted row.
            arrivalAddressViews.clearSelection();

            if (listener != null) {
                listener.onDepartureAddressClicked();
            }
        });

        departureAddressView.setOnEntranceClickListener(v -> {
            if (listener != null) {
                listener.onEntranceClicked();
            }
        });

        arrivalAddressViews = (ArrivalAddressViews) view.findViewById(R.id.arrival_address_views);
        // Registering this class as the list's listener routes its selection, add and delete
        // events into the overrides below.
        arrivalAddressViews.setListener(this);
    }

    public void setLoading(boolean isLoading) {
        // Any target other than SELECTING_DEPARTURE_ADDRESS, including SELECTING_ARRIVAL_ADDRESS,
        // sends the indicator to the arrival list.
        if (displayingType.equals(AddressSelectionTarget.SELECTING_DEPARTURE_ADDRESS)) {
            departureAddressView.setLoadingIndicator(isLoading);
        } else {
            arrivalAddressViews.setLoadingIndicator(isLoading);
        }
    }

    private void setDepartureSelected(boolean isSelected) {
        departureAddressView.setSelectedStatus(isSelected);
        // After changing the status, the row's onWindowAttached hook runs again so it re-applies
        // its state while already on screen.
        departureAddressView.onWindowAttached();
    }

    @Override
    public void onSelectionCleared() {
        // Departure loses its highlight before the listener hears about the arrival-side event.
        setDepartureSelected(false);

        if (listener != null) {
            listener.onAddressClicked();
        }
    }

    @Override
    public void onAddressAdded() {
        // post defers the scroll until after the pending layout pass, so fullScroll(FOCUS_DOWN)
        // sees the newly added row and brings the bottom into view.
        scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
    }

    @Override
    public void onAddressDeleted() {
        if (listener != null) {
            listener.onAddressSelectionCancelled();
        }
    }

    @Override
    public void onWindowAttached() {
        // While detached nothing is refreshed; MainMenuView calls this again once the panel is
        // shown.
        if (!isViewAttached()) {
            return;
        }

        if (arrivalAddressViews != null) {
            arrivalAddressViews.onWindowAttached();
        }

        if (departureAddressView != null) {
            departureAddressView.onWindowAttached();
        }
    }

    public void setDisplayingType(AddressSelectionTarget displayingType) {
        this.displayingType = displayingType;

        // A switch on a null enum throws, so the argument must be non-null.
        switch (this.displayingType) {
            case SELECTING_DEPARTURE_ADDRESS:
                setDepartureSelected(true);
                arrivalAddressViews.clearSelection();
                break;
            case SELECTING_ARRIVAL_ADDRESS:
                setDepartureSelected(false);
                arrivalAddressViews.selectFirstIfNone();
                break;
        }
    }

    public void setListener(AddressSelectionListener listener) {
        this.listener = listener;
    }

    public interface AddressSelectionListener {
        void onAddressClicked();

        void onAddressSelectionCancelled();

        void onDepartureAddressClicked();

        void onEntranceClicked();
    }
}

/*
 * Lets the user pick a departure or arrival point for the current order. An EditAddressView
 * supplies typed titles, entrance edits and submits. Suggestions from the address history or from
 * SearchProvider fill a RecyclerView. The chosen place is written into the order held by
 * OrderManager, as the first address for departure stages or as the next address at the current
 * queue position for arrival, and then reported through AddressListener by submitAddress.
 * selectionType must be set before the view is attached. The addresses field is read by row index
 * on suggestion clicks, so it is always replaced together with the adapter's rows.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address.SearchProvider;
import ru.zenrenix.taxophone.provider.address.filter.AddressFilter;
import ru.zenrenix.taxophone.provider.address.filter.AddressParser;
import ru.zenrenix.taxophone.provider.address.filter.Geocoder;
import ru.zenrenix.taxophone.provider.address.filter.SearchSettings;
import ru.zenrenix.taxophone.provider.info.model.Address;
import ru.zenrenix.taxophone.provider.info.model.Place;
import ru.zenrenix.taxophone.provider.addresses.AddressCache;
import ru.zenrenix.taxophone.provider.addresses.model.HistoryAddress;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.settings.OrderSettings;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;
import ru.zenrenix.taxophone.view.adapters.AddressAdapter;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;
import ru.zenrenix.taxophone.view.view.model.PointType;
import ru.zenrenix.taxophone.view.view.model.RoutePointStage;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@SuppressWarnings("ConstantConditions")
public class AddressInputView extends ViewContainer {

    /**
     * onSubmit receives the stage that was being edited. onSelectOnMap is called only after the
     * editors have been submitted.
     */
    public interface AddressListener {
        void onSubmit(RoutePointStage type);
        void onSelectOnMap();
    }

    private EditAddressView addressView;
    private RecyclerView suggestionsList;
    /**
     * Places behind the rows currently shown. A click on row N reads element N, so this list must
     * be replaced whenever the adapter's rows are.
     */
    private ArrayList<Place> addresses;
    private AddressAdapter addressAdapter;
    private AddressListener listener;
    /**
     * Street picked from a suggestion. While streetSelected is true, the next title search looks
     * for houses on this street instead of searching the free text.
     */
    private Place selectedStreet;
    /**
     * Cleared by the search that uses it, so only one query is turned into a street search.
     */
    private boolean streetSelected;
    private RoutePointStage selectionType;
    private TextView emptyView;
    /**
     * Epoch millis of the last submit passed by the one-second throttle. It starts at 0, so the
     * first submit always passes.
     */
    private long lastSubmitTime;
    /**
     * Kept so onDetachedFromWindow can remove the listener that setupSuggestions added.
     */
    private RecyclerView.OnScrollListener scrollListener;

    public AddressInputView(Context context) {
        super(context);
        // init runs once per instance, so the title and entrance streams are subscribed once.
        // Suggestion, click and submit wiring waits for onWindowAttached.
        init();
    }

    /**
     * Saves the place held by the editor; an editor that only shows an order address saves nothing.
     */
    private void saveAddress(EditAddressView editor) {
        if (editor.getPlace() != null) {
            saveAddress(editor.getPlace());
        }
    }

    /**
     * Wraps the place as an order AddressItem and replaces the order's address only when it
     * differs from the current first address. Re-saving the same place leaves the stored item,
     * including any entrance set on it, in place.
     */
    private void saveAddress(Place address) {
        AddressItem item = new AddressItem(address);
        AddressItem firstAddress = OrderManager.getInstance().getFirstAddress();
        boolean isFirstAddressEquals = firstAddress != null && firstAddress.equals(item);
        if (!isFirstAddressEquals) {
            OrderManager.getInstance().replaceAddress(item);
        }
    }

    /**
     * Loads cached history on an IO thread and keeps only entries that AddressFilter allows for
     * the current stage. Each kept entry is wrapped as a display row for the adapter. An empty
     * history yields an empty list.
     */
    private Observable<ArrayList<ru.zenrenix.taxophone.view.view.model.AddressItem>> getAddressesFromHistoryAsDisplayingAddresses() {
        return AddressCache
                .getInstance()
                .getAllAddresses()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(addresses -> {
                    // Read inside map, after observeOn, so it uses the selectionType in effect
                    // when the history arrives.
                    boolean historyEnabled = isHistoryEnabled();
                    ArrayList<HistoryAddress> historyAddresses = new ArrayList<>();
                    for (HistoryAddress historyAddress : addresses) {
                        if (AddressFilter.isAllowed(historyAddress, historyEnabled, false)) {
                            historyAddresses.add(historyAddress);
                        }
                    }
                    return historyAddresses;
                })
                .flatMap(orderAddresses -> {

                    ArrayList<ru.zenrenix.taxophone.view.view.model.AddressItem> displayingAddresses =
                            new ArrayList<>();

                    if (orderAddresses != null) {

                        for (HistoryAddress orderAddress : orderAddresses) {

                            ru.zenrenix.taxophone.view.view.model.AddressItem address =
                                    new ru.zenrenix.taxophone.view.view.model.AddressItem(orderAddress);

                            displayingAddresses.add(address);
                        }
                    }

                    return Observable.just(displayingAddresses);
                });
    }

    /**
     * Same load and filter as the display variant, but it yields Place objects. Because both use
     * the same filter over the same entries in the same order, row N here matches row N shown by
     * setupSuggestions, and suggestion clicks rely on that.
     */
    private Observable<ArrayList<Place>> getAddressesFromHistoryAsSuggestedAddresses() {
        return AddressCache
                .getInstance()
                .getAllAddresses()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(addresses -> {
                    ArrayList<HistoryAddress> filteredAddresses = new ArrayList<>();
                    boolean historyEnabled = isHistoryEnabled();
                    for (HistoryAddress address : addresses) {
                        if (AddressFilter.isAllowed(address, historyEnabled, false)) {
                            filteredAddresses.add(address);
                        }
                    }
                    return filteredAddresses;
                })
                .flatMap(orderAddresses -> {

                    ArrayList<Place> displayingAddresses = new ArrayList<>();

                    if (orderAddresses != null) {
                        for (HistoryAddress orderAddress : orderAddresses) {
                            displayingAddresses.add(new Place(orderAddress));
                        }
                    }

                    return Observable.just(displayingAddresses);
                });
    }

    /**
     * Writes each distinct entrance value straight into the order's first address, whatever the
     * stage. If there is no first address yet, the edit is dropped.
     */
    private void subscribeEntranceChanges() {

        addressView.getEntrnceChangeObservable()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        entrance -> {
                            AddressItem address = OrderManager.getInstance().getFirstAddress();
                            if (address == null) return;
                            address.setEntrance(entrance);
                        },
                        throwable -> AppLogger.getInstance().logError(throwable));
    }

    /**
     * distinctUntilChanged means that submitting the same entrance value twice in a row triggers
     * submitAddress only once.
     */
    private void subscribeEntranceSubmit() {
        addressView.getEntrnceSubmitObservable()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        entrance -> submitAddress(),
                        throwable -> AppLogger.getInstance().logError(throwable));
    }

    /**
     * Departure always uses history. Arrival uses it only when OrderSettings requires a
     * destination. DEPARTURE_ENTRANCE_IN_FOCUS and any other stage get false. selectionType must
     * be set first, because switching on a null enum throws.
     */
    private boolean isHistoryEnabled() {
        boolean historyEnabled = false;
        switch (selectionType) {
            case ARRIVAL:
                final boolean isDestinationRequired = OrderSettings.isDestinationRequired();
                historyEnabled = isDestinationRequired;
                break;
            case DEPARTURE:
                historyEnabled = true;
                break;
            default:
                break;
        }
        return historyEnabled;
    }

    /**
     * Inflates the layout into this view and subscribes to the title and entrance streams. Search
     * results are written to addressAdapter, which is created later by setupSuggestions on attach.
     */
    public void init() {
        addresses = new ArrayList<>();
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final View view = inflater.inflate(R.layout.layout_main_activity_menu_select_suggested_addresses_view, this, true);
        addressView = (EditAddressView) view.findViewById(R.id.edit_address_view);
        suggestionsList = (RecyclerView) view.findViewById(R.id.suggested_addresses_recycler_view);
        emptyView = (TextView) view.findViewById(R.id.text_view_no_addresses);
        subscribeAddressTitle();
        subscribeEntranceChanges();
        subscribeEntranceSubmit();
    }

    /**
     * Creates a fresh adapter and keeps the list hidden until history arrives, then shows the
     * history rows and adds the drag listener. It also fills the editor from the order point that
     * matches selectionType and chooses which editor field gets focus on start.
     */
    public void setupSuggestions() {
        addressAdapter = new AddressAdapter();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        suggestionsList.setLayoutManager(layoutManager);
        suggestionsList.setVisibility(View.GONE);
        getAddressesFromHistoryAsDisplayingAddresses().subscribe(addresses -> {
            addressAdapter.setAddresses(addresses);
            suggestionsList.setAdapter(addressAdapter);
            suggestionsList.setVisibility(View.VISIBLE);
            scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Starting a drag on the list saves the editor's current place into the order.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        saveAddress(addressView);
                    }
                    super.onScrollStateChanged(recyclerView, newState);
                }
            };
            suggestionsList.addOnScrollListener(scrollListener);
        }, throwable -> AppLogger.getInstance().logError(throwable));
        // Departure stages edit the order's first address, and arrival edits the next address at
        // the current queue position. DEPARTURE_ENTRANCE_IN_FOCUS focuses the entrance and leaves
        // the title focus flag as it was.
        switch (selectionType) {
            case DEPARTURE:
                addressView.setAddressDetails(OrderManager.getInstance().getFirstAddress(), PointType.DEPARTURE);
                addressView.setFocusTitleOnStart(true);
                addressView.setFocusEntranceOnStart(false);
                break;
            case ARRIVAL:
                int queuePosition = OrderManager.getInstance().getQueuePosition();
                addressView.setAddressDetails(
                        OrderManager.getInstance().getOrderState().getNextAddress(queuePosition),
                        PointType.ARRIVAL
                );
                addressView.setFocusTitleOnStart(true);
                addressView.setFocusEntranceOnStart(false);
                break;
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                addressView.setAddressDetails(OrderManager.getInstance().getFirstAddress(), PointType.DEPARTURE);
                addressView.setFocusEntranceOnStart(true);
                break;
            default:
                break;
        }
        // Acts only when a listener is set. The editors are submitted before onSelectOnMap is
        // called.
        addressView.setListenerToSelectOnMapButton(v -> {
            if (listener != null) {
                addressView.submitEditors();
                AnalyticsManager.getInstance().trackAppLaunch();
                listener.onSelectOnMap();
            }
        });
    }

    /**
     * Turns typing into searches. Titles are dropped while downstream is busy, the stream waits
     * for 500 ms without typing, trims the text, and skips repeats and titles shorter than the
     * SearchSettings minimum. For example, with a minimum of 3, "Le" is ignored and "Len"
     * searches. switchMap drops a running search when a newer title arrives, so only the latest
     * query's results reach the list.
     */
    public void subscribeAddressTitle() {
        addressView.getAddressTitleObservable()
                .onBackpressureDrop()
                .debounce(500, TimeUnit.MILLISECONDS)
                .map(String::trim)
                .distinctUntilChanged()
                .filter(title -> title.length() >= SearchSettings.getMinCharsForSearch())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(title -> {
                    AddressItem addressItem = null;
                    // Any stage other than DEPARTURE, including DEPARTURE_ENTRANCE_IN_FOCUS,
                    // compares against the next address at the queue position.
                    if(selectionType.equals(RoutePointStage.DEPARTURE)) {
                        addressItem = OrderManager.getInstance().getFirstAddress();
                    } else {
                        int queuePosition = OrderManager.getInstance().getQueuePosition();
                        addressItem = OrderManager.getInstance().getOrderState().getNextAddress(queuePosition);
                    }
                    // The subtitle is cleared once the typed title no longer matches the stored
                    // point's address text.
                    if (addressItem != null && addressItem.getAddress() != null && !addressItem.getAddress().equals(title)) {
                        addressView.setSubtitle("");
                    }
                })
                .doOnNext(t -> addressView.setProgressAndIconVisible(true, false))
                .switchMap(query -> {
                    Observable<ArrayList<Place>> searchObservable = null;
                    // After a street click, the query becomes a house search. The city comes from
                    // the street's locality or, when that is empty, is parsed from its
                    // description. The name is the street label, and the street part of the typed
                    // text goes into the province field.
                    if (selectedStreet != null && streetSelected) {
                        streetSelected = false;
                        Address address = new Address();
                        String city = selectedStreet.getLocality();
                        if (TextUtils.isEmpty(city)) {
                            city = AddressParser.findCityName(selectedStreet.getDescription());
                        }
                        address.setCity(city);
                        address.setName(selectedStreet.getLabel());
                        String title = AddressParser.extractStreet(query);
                        if (title != null && !title.isEmpty()) {
                            address.setProvince(title);
                        }

                        // Each search maps its own error to an empty list inside switchMap. A
                        // failed request therefore shows the nothing-found text without ending the
                        // title subscription.
                        searchObservable = SearchProvider.getInstance()
                                .searchAddresses(null, address, selectionType)
                                .onErrorReturn(errorValue -> new ArrayList<>());
                    } else {
                        searchObservable = SearchProvider.getInstance()
                                .searchAddresses(query, null, selectionType)
                                .onErrorReturn(errorValue -> new ArrayList<>());
                    }
                    return searchObservable;
                })
                .onErrorReturn(errorValue -> new ArrayList<>())
                .doOnNext(suggestions -> {
                    if (suggestions == null) return;
                    boolean addressesOnSameStreet = true;
                    for (Place suggestion : suggestions) {
                        if (suggestion.getType() == null || !streetSelected || (!suggestion.getType().equals(Place.PlaceType.HOUSE) &&
                                suggestion.getLabel() != null && (selectedStreet != null &&
                                        !suggestion.getLabel().equals(selectedStreet.getLabel())))) {
                            addressesOnSameStreet = false;
                            break;
                        }
                    }
                    if (addressesOnSameStreet) {
                        Place streetToRemove = null;
                        for (Place suggestion : suggestions) {
                            if (suggestion.getLabel() != null && selectedStreet != null &&
                                    suggestion.getLabel().equals(selectedStreet.getLabel())) {
                                streetToRemove = suggestion;
                            }
                        }
                        if (streetToRemove != null) {
                            suggestions.remove(streetToRemove);
                        }
                    }
                })
                .doOnNext(r -> addressView.setProgressAndIconVisible(false, true))
                .subscribe(
                        results -> {
                            // Replaces the Place list used by clicks and the adapter rows from the
                            // same results, keeping row positions aligned. An empty result hides
                            // the list and shows the text set in onWindowAttached.
                            if (results == null) return;
                            addresses = results;
                            ArrayList<ru.zenrenix.taxophone.view.view.model.AddressItem> displayingAddresses =
                                    new ArrayList<>();
                            for (Place result : results) {
                                displayingAddresses.add(new ru.zenrenix.taxophone.view.view.model.AddressItem(result));
                            }
                            addressAdapter.setAddresses(displayingAddresses);
                            suggestionsList.setAdapter(addressAdapter);
                            if (displayingAddresses.size() == 0) {
                                suggestionsList.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                suggestionsList.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            }
                        },
                        throwable -> {
                            addressView.setProgressAndIconVisible(false, true);
                            AppLogger.getInstance().logError(throwable);
                        });
    }

    /**
     * Lets through at most one editor submit per second. A submit passes only if more than 1000 ms
     * have gone by since the last passed one, and only passed submits reset the clock. For
     * example, submits at T, T+600 and T+1200 ms pass the first and the third. A submit that
     * passes here but fails a later filter still uses up its window.
     */
    public void subscribeAddressSubmit() {
        addressView.getAddressSubmitObservable()
                .filter(address -> {
                    long time = new Date().getTime();
                    if (time - lastSubmitTime > 1000) {
                        lastSubmitTime = time;
                        return true;
                    }
                    return false;
                })
                .filter(address -> AddressFilter.isTitleAllowed(address, isHistoryEnabled()))
                .filter(address -> address.getLabel().isEmpty() ||
                        AddressFilter.isAllowed(address, isHistoryEnabled(), false))
                .map(address -> {
                    if (address.getLabel().isEmpty()) address = new Place("");
                    return address;
                })
                .subscribe(
                        address -> {
                            // Departure saves into the first address. For a delayed order with
                            // isAddressEmpty() true, focus moves to the entrance field and the
                            // submit stops there. Arrival writes the next address at the queue
                            // position. Any other stage goes straight to submitAddress.
                            switch (selectionType) {
                                case DEPARTURE:
                                    saveAddress(address);
                                    if (OrderManager.getInstance().isOrderDelayed() &&
                                            OrderManager.getInstance().isAddressEmpty() &&
                                            !addressView.hasEntranceFocus()) {
                                        addressView.focusEntrance();
                                        return;
                                    }
                                    break;
                                case ARRIVAL:
                                    AddressItem item = new AddressItem(address);
                                    int queuePosition = OrderManager.getInstance().getQueuePosition();
                                    OrderManager.getInstance().getOrderState().setNextAddress(item, queuePosition);
                                    break;
                                case DEPARTURE_ENTRANCE_IN_FOCUS:
                                    saveAddress(address);
                                    break;
                            }
                            submitAddress();
                        },
                        throwable -> AppLogger.getInstance().logError(throwable));
    }

    /**
     * Reads the clicked Place from addresses by row index. A street only goes into the editor and
     * is not submitted. One from the TAXI_MASTER, LOCAL or GOOGLE sources is remembered so the
     * next title search looks for houses on it, and one from any other source clears that state.
     * Any non-street place is stored into the order for the current stage and submitted.
     */
    public void subscribeSuggestionClicks() {
        addressAdapter.setClickListener(position -> {
            Place place = addresses.get(position);
            PointType pointType;
            if (place.getType() != null && place.getType().equals(Place.PlaceType.STREET)) {
                if (place.getSource().equals(Geocoder.ProviderType.TAXI_MASTER) ||
                        place.getSource().equals(Geocoder.ProviderType.LOCAL) ||
                        place.getSource().equals(Geocoder.ProviderType.GOOGLE)) {
                    selectedStreet = place;
                    streetSelected = true;
                } else {
                    selectedStreet = null;
                    streetSelected = false;
                }
                // A stage outside the listed ones falls back to the departure point type.
                switch (selectionType) {
                    case DEPARTURE:
                    case DEPARTURE_ENTRANCE_IN_FOCUS:
                        pointType = PointType.DEPARTURE;
                        break;
                    case ARRIVAL:
                        pointType = PointType.ARRIVAL;
                        break;
                    default:
                        pointType = PointType.DEPARTURE;
                        break;
                }
                addressView.setAddress(place, pointType);
                addressView.onWindowAttached();
            } else {
                AddressItem addressItem = null;
                switch (selectionType) {
                    case DEPARTURE:
                        AddressItem addressItem1 = new AddressItem(place);
                        OrderManager.getInstance().replaceAddress(addressItem1);
                        pointType = PointType.DEPARTURE;
                        addressView.setAddress(place, pointType);
                        addressView.setFocusTitleOnStart(false);
                        addressView.setFocusEntranceOnStart(false);
                        addressView.onWindowAttached();
                        // Same delayed-order entrance check as the submit path: the user is sent
                        // to the entrance field before anything is submitted.
                        if (OrderManager.getInstance().isOrderDelayed() &&
                                OrderManager.getInstance().isAddressEmpty() &&
                                !addressView.hasEntranceFocus()) {
                            addressView.focusEntrance();
                            return;
                        }
                        submitAddress();
                        break;
                    case ARRIVAL:
                        addressItem = new AddressItem(place);
                        int queuePosition = OrderManager.getInstance().getQueuePosition();
                        OrderManager.getInstance().getOrderState().setNextAddress(addressItem, queuePosition);
                        pointType = PointType.ARRIVAL;
                        addressView.setAddress(place, pointType);
                        addressView.setFocusTitleOnStart(false);
                        addressView.setFocusEntranceOnStart(false);
                        addressView.onWindowAttached();
                        submitAddress();
                        break;
                    case DEPARTURE_ENTRANCE_IN_FOCUS:
                        AddressItem address = new AddressItem(place);
                        OrderManager.getInstance().replaceAddress(address);
                        pointType = PointType.DEPARTURE;
                        addressView.setAddress(place, pointType);
                        addressView.setFocusTitleOnStart(false);
                        addressView.setFocusEntranceOnStart(false);
                        addressView.onWindowAttached();
                        submitAddress();
                        break;
                    // Other stages submit without storing the place.
                    default:
                        submitAddress();
                        break;
                }
            }
        });
    }

    /**
     * Lets callers persist the editor's place. Dragging the list and detaching the view do the
     * same.
     */
    public void saveEditedAddress() {
        saveAddress(addressView);
    }

    /**
     * Returns false only when the view is not attached or has no listener. For non-arrival stages
     * of a delayed order with isAddressEmpty() true, it shows a toast naming the entrance field,
     * adding the comment field when the price is fixed. It then returns true without notifying the
     * listener. Otherwise it submits the editors and reports the stage.
     */
    public boolean submitAddress() {
        if (isViewAttached() && listener != null) {
            if (!selectionType.equals(RoutePointStage.ARRIVAL) &&
                    OrderManager.getInstance().isOrderDelayed() &&
                    OrderManager.getInstance().isAddressEmpty()) {
                String entranceName = getContext().getString(R.string.address_editable_entrance);
                if (OrderManager.getInstance().isFixedPrice()) {
                    entranceName += ", " + getContext().getString(R.string.address_editable_entrance_comment);
                }
                Toast.makeText(getContext(),
                        getContext().getString(R.string.entrance_required_warning, entranceName),
                        Toast.LENGTH_SHORT).show();
                return true;
            }
            addressView.submitEditors();
            listener.onSubmit(selectionType);
            return true;
        }
        return false;
    }

    /**
     * The order matters: setupSuggestions creates the adapter before subscribeSuggestionClicks
     * sets its click listener. That listener is set only after the history Places arrive, so
     * clicks are not handled before the list they index exists.
     */
    @Override
    public void onWindowAttached() {
        emptyView.setText(R.string.address_search_nothing_found);
        setupSuggestions();
        getAddressesFromHistoryAsSuggestedAddresses().subscribe(
                addresses -> {
                    AddressInputView.this.addresses = addresses;
                    subscribeSuggestionClicks();
                },
                throwable -> AppLogger.getInstance().logError(throwable)
        );
        subscribeAddressSubmit();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the listener added in setupSuggestions, then saves the editor's place before the
        // view leaves the window.
        suggestionsList.removeOnScrollListener(scrollListener);
        saveAddress(addressView);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming visible brings up the keyboard. Any other visibility submits the editors so the
        // typed values are committed.
        if (visibility == View.VISIBLE) {
            showSoftInput();
        } else {
            addressView.submitEditors();
        }
    }

    public void setListener(AddressListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before the view is attached. isHistoryEnabled, setupSuggestions and the
     * subscriptions all switch on this value.
     */
    public void setSelectionType(RoutePointStage type) {
        selectionType = type;
    }

}

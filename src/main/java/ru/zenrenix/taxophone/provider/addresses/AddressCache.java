/*
 * Keeps one shared instance that saves route addresses to history through HistoryAddressManager
 * and exposes stored history as deferred Rx streams. getValidAddresses builds on getAllAddresses
 * and filters its list. Besides that, the instance only holds the currently selected address and a
 * RoutePointStage listener that callers set and read.
 */
package ru.zenrenix.taxophone.provider.addresses;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.address.filter.AddressFilter;
import ru.zenrenix.taxophone.provider.addresses.model.HistoryAddress;
import ru.zenrenix.taxophone.provider.addresses.history.HistoryAddressManager;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;
import ru.zenrenix.taxophone.view.view.model.RoutePointStage;

import rx.Observable;

/**
 * Класс для хранения, поиска по кэшу адресов
 */
public class AddressCache {

    // Инстанция
    private static AddressCache instance;
    private HistoryAddress selectedAddress;
    private RoutePointStage listener = null;

    // Получение инстанции
    public static AddressCache getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both passed the outer test from each creating one.
        if (instance == null) {
            synchronized (AddressCache.class) {
                if (instance == null) {
                    instance = new AddressCache();
                }
            }
        }
        return instance;
    }

    // Сохранение пачки адресов
    public void saveAddresses(List<AddressItem> addresses) {
        // An empty list returns at once; a null list throws NullPointerException on this call.
        if (addresses.size() == 0) {
            return;
        }

        for (AddressItem address : addresses) {
            // A null item is skipped, and items after it are still saved.
            if (address == null) {
                continue;
            }

            // An item without address text is skipped too, so later valid items are still saved.
            if (TextUtils.isEmpty(address.getAddress())) {
                continue;
            }

            // Each item is wrapped and saved separately, so an address repeated in one batch
            // reaches addOrIncrement once per occurrence.
            HistoryAddress historyAddress = new HistoryAddress(address);
            saveAddress(historyAddress);
        }
    }

    // Сохранение одного адреса
    public void saveAddress(HistoryAddress address) {
        HistoryAddressManager.addOrIncrement(address);
    }

    public void setListener(RoutePointStage listener) {
        this.listener = listener;
    }

    // Получение списка всех адресов
    public Observable<List<HistoryAddress>> getAllAddresses() {
        // defer postpones reading history until subscription, so each subscriber gets the list as
        // stored at that moment.
        return Observable.defer(() -> Observable.just(HistoryAddressManager.getAll()));
    }

    public void deleteAddress(HistoryAddress address) {
        HistoryAddressManager.delete(address);
    }

    // Получение списка адресов, отображаемых пользователю
    public Observable<List<HistoryAddress>> getValidAddresses() {
        return getAllAddresses().map(addressModels -> {
            List<HistoryAddress> filteredAddresses = new ArrayList<>();

            for (HistoryAddress addressModel : addressModels) {
                // An entry is kept only if it has a title and AddressFilter allows it both with
                // the first flag true and with it false.
                if (!TextUtils.isEmpty(addressModel.getTitle()) &&
                        AddressFilter.isAllowed(addressModel, true, false) &&
                        AddressFilter.isAllowed(addressModel, false, false)) {
                    filteredAddresses.add(addressModel);
                }
            }

            return filteredAddresses;
        });
    }

    public void setSelectedAddress(HistoryAddress selectedAddress) {
        this.selectedAddress = selectedAddress;
    }

    public HistoryAddress getSelectedAddress() {
        return selectedAddress;
    }

    public RoutePointStage getListener() {
        return listener;
    }
}

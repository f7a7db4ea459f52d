/*
 * Keeps a history of trip addresses in the database: reads them sorted by weight, deletes them,
 * and records a trip. A trip either raises the stored count of an entry with the same hash or adds
 * a new entry after trimming the list. Writes go through the DAO on an RxJava io thread, so delete
 * and addOrIncrement return before the database changes, while getAll runs on the caller's thread.
 */
package ru.zenrenix.taxophone.provider.addresses.history;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;

import ru.zenrenix.taxophone.provider.addresses.model.HistoryAddress;
import ru.zenrenix.taxophone.provider.database_provider.DatabaseProvider;

public class HistoryAddressManager {
    /**
     * The DAO returns rows unsorted; Collections.sort uses HistoryAddress.compareTo, so the
     * heaviest entries come first.
     */
    public static List<HistoryAddress> getAll() {
        List<HistoryAddress> result = DatabaseProvider.getInstance().getDatabase().historyAddressDao().getAll();
        Collections.sort(result);
        return result;
    }

    public static void delete(HistoryAddress address) {
        // The DAO call runs on Schedulers.io(), so the row may still be present when this method
        // returns.
        Observable.just(address)
                .subscribeOn(Schedulers.immediate())
                .observeOn(Schedulers.io())
                .subscribe(address1 -> DatabaseProvider.getInstance().getDatabase().historyAddressDao().delete(address1));
    }

    // Drops every entry past the first (limit - 1) most relevant ones, leaving room for a new one.
    private static void trimExcess() {
        final int limit = 30;
        List<HistoryAddress> allAddresses = getAll();
        if (allAddresses.size() < limit) return;

        // With 35 stored entries the loop deletes indices 29 to 34, six rows, leaving 29; with 29
        // or fewer the early return above deletes nothing.
        for (int i = 0; i < allAddresses.size(); i ++) {
            if (i >= limit - 1) {
                HistoryAddress outdatedAddress = allAddresses.get(i);
                DatabaseProvider.getInstance().getDatabase().historyAddressDao().delete(outdatedAddress);
            }
        }
    }

    public static void addOrIncrement(HistoryAddress address) {
        if (address == null) return;

        Observable.just(address)
                .subscribeOn(Schedulers.immediate())
                .observeOn(Schedulers.io())
                .subscribe(address1 -> {
                    HistoryAddress existing = findByHash(address);
                    if (existing != null) {
                        // Continue the trip count of the stored entry with the same hash.
                        address.setCount(existing.getCount() + 1);
                    } else {
                        // Trimming runs only when no entry matches the hash, so at most 29 entries
                        // remain before this insert adds a row.
                        trimExcess();
                    }
                    // address1 is the same object as address, so the raised count set above is
                    // what gets written.
                    DatabaseProvider.getInstance().getDatabase().historyAddressDao().insertAll(address1);
                });
    }

    private static HistoryAddress findByHash(HistoryAddress pattern) {
        return DatabaseProvider.getInstance().getDatabase().historyAddressDao().findByHash(pattern.getHash());
    }
}

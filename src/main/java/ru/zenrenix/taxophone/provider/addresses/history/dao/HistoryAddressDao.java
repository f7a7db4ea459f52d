/*
 * History table operations that HistoryAddressManager uses to read, look up by hash, delete and
 * insert address entries.
 */
package ru.zenrenix.taxophone.provider.addresses.history.dao;

import java.util.List;

import ru.zenrenix.taxophone.provider.addresses.model.HistoryAddress;

public interface HistoryAddressDao {
    List<HistoryAddress> getAll();

    HistoryAddress findByHash(String hash);

    void delete(HistoryAddress address);

    void insertAll(HistoryAddress... addresses);
}

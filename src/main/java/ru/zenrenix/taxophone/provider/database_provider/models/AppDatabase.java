/*
 * Declares the Room database type; its two abstract accessors hand out the DAOs for news items and
 * address history, and a concrete subclass supplies them.
 */
package ru.zenrenix.taxophone.provider.database_provider.models;

import android.arch.persistence.room.RoomDatabase;

import ru.zenrenix.taxophone.provider.addresses.history.dao.HistoryAddressDao;
import ru.zenrenix.taxophone.provider.news.storage.NewsDao;

public abstract class AppDatabase extends RoomDatabase {
    public abstract NewsDao newsDao();
    public abstract HistoryAddressDao historyAddressDao();
}

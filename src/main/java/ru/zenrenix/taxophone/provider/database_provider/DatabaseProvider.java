/*
 * Lazily builds a single Room database file named "Taxophone2" from the application context and
 * hands it out through a process-wide singleton.
 */
package ru.zenrenix.taxophone.provider.database_provider;

import android.arch.persistence.room.Room;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.database_provider.models.AppDatabase;

public class DatabaseProvider {
    private static DatabaseProvider instance;

    private AppDatabase database;

    private DatabaseProvider() {
        database = Room.databaseBuilder(TaxophoneApplication.getContext(), AppDatabase.class, "Taxophone2").build();
    }

    /**
     * Double-checked locking: once an instance exists, the first check skips the lock. The second
     * check inside the lock stops two racing threads from each building a database.
     */
    public static DatabaseProvider getInstance() {
        if (instance == null) {
            synchronized (DatabaseProvider.class) {
                if (instance == null) {
                    instance = new DatabaseProvider();
                }
            }
        }

        return instance;
    }

    public AppDatabase getDatabase() {
        return database;
    }
}

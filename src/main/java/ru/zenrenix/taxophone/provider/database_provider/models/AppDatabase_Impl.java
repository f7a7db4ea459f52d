/*
 * Concrete Room database over the News and HistoryAddresses tables. It builds the SQLite open
 * helper around a delegate that creates, drops and validates the schema, registers both tables
 * with the invalidation tracker, and lazily creates one DAO of each kind. RoomDatabase calls
 * createOpenHelper and createInvalidationTracker while it initializes. On each open, the delegate
 * stores the connection in mDatabase and wires the tracker before any registered callbacks run.
 * clearAllTables and both DAO accessors share this instance as their database handle and lock.
 */
package ru.zenrenix.taxophone.provider.database_provider.models;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import ru.zenrenix.taxophone.provider.addresses.history.dao.HistoryAddressDao;
import ru.zenrenix.taxophone.provider.addresses.history.dao.HistoryAddressDaoImpl;
import ru.zenrenix.taxophone.provider.news.storage.NewsDao;
import ru.zenrenix.taxophone.provider.news.storage.NewsDaoImpl;

public class AppDatabase_Impl extends AppDatabase {
    /**
     * Volatile so the accessor's unlocked first read sees a DAO fully built by another thread;
     * stays null until first requested.
     */
    private volatile NewsDao newsDao;
    private volatile HistoryAddressDao historyAddressDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 1 is passed to the delegate. The two strings after it are identity hashes
        // that RoomOpenHelper checks against the one stored in the file when it opens an existing
        // database.
        final RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Drops both tables when Room falls back to a destructive migration; IF EXISTS
                // keeps this from failing on a file where a table was never created.
                _db.execSQL("DROP TABLE IF EXISTS `News`");
                _db.execSQL("DROP TABLE IF EXISTS `HistoryAddresses`");
            }

            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Runs only when the file is first created. Nullability here must match
                // validateMigration: WasRead, Lat, Lon and Count are NOT NULL in both places.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `News` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `ItemId` INTEGER, `Header` TEXT, `Body` TEXT, `CreateTime` INTEGER, `WasRead` INTEGER NOT NULL, `VtmKey` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `HistoryAddresses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `Title` TEXT, `Subtitle` TEXT, `Entrance` TEXT, `Lat` REAL NOT NULL, `Lon` REAL NOT NULL, `ObtainedFrom` TEXT, `Count` INTEGER NOT NULL, `LastTripDate` INTEGER, `Hash` TEXT)");
                // A second row whose non-null Hash equals an existing one violates this unique
                // index. SQLite treats NULLs as distinct, so many rows may have a null Hash.
                _db.execSQL("CREATE UNIQUE INDEX `index_HistoryAddresses_Hash` ON `HistoryAddresses` (`Hash`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Records the identity hash in the file so later opens can tell whether the stored
                // schema matches this code.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"d1846e4ed5ff36a25184559e7474e602\")");
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase must be set before the tracker is initialised and callbacks run, so
                // that both work on this open connection.
                AppDatabase_Impl.this.mDatabase = _db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
                // mCallbacks may be null when the builder registered no callbacks; the indexed
                // loop notifies them in registration order.
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // Called after createAllTables on a brand-new file, so callbacks here see empty
                // tables; later opens go through onOpen instead.
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // Runs after a migration. It builds the expected columns (name, type, NOT NULL
                // flag, primary-key position), then compares them with what TableInfo.read finds
                // in the file. Any difference throws, which aborts opening the database.
                final HashMap<String, TableInfo.Column> _columnsNews = new HashMap<>(7);
                // The last argument 1 makes id the first primary-key column, and 0 means a column
                // is not in the key. id is nullable because the CREATE statement gives it no NOT
                // NULL.
                _columnsNews.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
                _columnsNews.put("ItemId", new TableInfo.Column("ItemId", "INTEGER", false, 0));
                _columnsNews.put("Header", new TableInfo.Column("Header", "TEXT", false, 0));
                _columnsNews.put("Body", new TableInfo.Column("Body", "TEXT", false, 0));
                _columnsNews.put("CreateTime", new TableInfo.Column("CreateTime", "INTEGER", false, 0));
                _columnsNews.put("WasRead", new TableInfo.Column("WasRead", "INTEGER", true, 0));
                _columnsNews.put("VtmKey", new TableInfo.Column("VtmKey", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysNews = new HashSet<>(0);
                final HashSet<TableInfo.Index> _indicesNews = new HashSet<>(0);
                final TableInfo _infoNews = new TableInfo("News", _columnsNews, _foreignKeysNews, _indicesNews);
                final TableInfo _existingNews = TableInfo.read(_db, "News");
                if (!_infoNews.equals(_existingNews)) {
                    throw new IllegalStateException("Migration didn't properly handle News(ru.zenrenix.taxophone.provider.news_provider.models.NewsItem).\n"
                            + " Expected:\n" + _infoNews + "\n"
                            + " Found:\n" + _existingNews);
                }
                final HashMap<String, TableInfo.Column> _columnsHistoryAddresses = new HashMap<>(10);
                _columnsHistoryAddresses.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
                _columnsHistoryAddresses.put("Title", new TableInfo.Column("Title", "TEXT", false, 0));
                _columnsHistoryAddresses.put("Subtitle", new TableInfo.Column("Subtitle", "TEXT", false, 0));
                _columnsHistoryAddresses.put("Entrance", new TableInfo.Column("Entrance", "TEXT", false, 0));
                _columnsHistoryAddresses.put("Lat", new TableInfo.Column("Lat", "REAL", true, 0));
                _columnsHistoryAddresses.put("Lon", new TableInfo.Column("Lon", "REAL", true, 0));
                _columnsHistoryAddresses.put("ObtainedFrom", new TableInfo.Column("ObtainedFrom", "TEXT", false, 0));
                _columnsHistoryAddresses.put("Count", new TableInfo.Column("Count", "INTEGER", true, 0));
                _columnsHistoryAddresses.put("LastTripDate", new TableInfo.Column("LastTripDate", "INTEGER", false, 0));
                _columnsHistoryAddresses.put("Hash", new TableInfo.Column("Hash", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysHistoryAddresses = new HashSet<>(0);
                // HistoryAddresses must also carry exactly one unique index on Hash, so a
                // migration that drops or renames it fails this comparison.
                final HashSet<TableInfo.Index> _indicesHistoryAddresses = new HashSet<>(1);
                _indicesHistoryAddresses.add(new TableInfo.Index("index_HistoryAddresses_Hash", true, Arrays.asList("Hash")));
                final TableInfo _infoHistoryAddresses = new TableInfo("HistoryAddresses", _columnsHistoryAddresses, _foreignKeysHistoryAddresses, _indicesHistoryAddresses);
                final TableInfo _existingHistoryAddresses = TableInfo.read(_db, "HistoryAddresses");
                if (!_infoHistoryAddresses.equals(_existingHistoryAddresses)) {
                    throw new IllegalStateException("Migration didn't properly handle HistoryAddresses(ru.zenrenix.taxophone.provider.address_history_provider.models.HistoryAddress).\n"
                            + " Expected:\n" + _infoHistoryAddresses + "\n"
                            + " Found:\n" + _existingHistoryAddresses);
                }
            }
        }, "d1846e4ed5ff36a25184559e7474e602", "d40ecd2d539ce31ed114eec245fe357d");
        // The RoomOpenHelper is the SQLite callback, so create, upgrade and open events reach the
        // delegate above. The factory from the configuration decides which helper implementation
        // actually opens the file.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(openHelper)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Observers of either table are notified when a write touches it; a new table must be
        // listed here as well.
        return new InvalidationTracker(this, "News", "HistoryAddresses");
    }

    /**
     * Deletes every row of both tables in one transaction (room_master_table is kept).
     */
    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, since the deletes, checkpoint and VACUUM all
        // block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both DELETEs share one transaction, so either both tables are emptied or, on
            // failure, neither is.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `News`");
            _db.execSQL("DELETE FROM `HistoryAddresses`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs in finally, so it happens even if a delete failed. A full WAL checkpoint writes
            // pending pages into the main file, then VACUUM shrinks it. VACUUM is skipped while an
            // outer transaction is still open, because SQLite refuses to vacuum inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public NewsDao newsDao() {
        // Double-checked lazy creation: repeat calls return the volatile field without locking,
        // and the re-check under synchronized(this) keeps two threads from creating separate DAOs.
        if (newsDao != null) {
            return newsDao;
        } else {
            synchronized(this) {
                if(newsDao == null) {
                    newsDao = new NewsDaoImpl(this);
                }
                return newsDao;
            }
        }
    }

    @Override
    public HistoryAddressDao historyAddressDao() {
        // Same lazy pattern as newsDao, using the same lock.
        if (historyAddressDao != null) {
            return historyAddressDao;
        } else {
            synchronized(this) {
                if(historyAddressDao == null) {
                    historyAddressDao = new HistoryAddressDaoImpl(this);
                }
                return historyAddressDao;
            }
        }
    }
}

/*
 * Implements HistoryAddressDao over Room's SupportSQLite API against the HistoryAddresses table.
 * The constructor builds two statement adapters: one binds all ten columns for INSERT OR REPLACE,
 * and one binds only id for DELETE. insertAll and delete run these adapters inside a transaction.
 * getAll and findByHash run plain SELECT queries and copy each cursor row into a new
 * HistoryAddress field by field, using DateConverter for the trip date, then close the cursor and
 * release the query in finally.
 */
package ru.zenrenix.taxophone.provider.addresses.history.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.provider.addresses.model.HistoryAddress;
import ru.zenrenix.taxophone.provider.database_provider.converter.DateConverter;

@SuppressWarnings({"unchecked", "deprecation"})
public class HistoryAddressDaoImpl implements HistoryAddressDao {
    // Shared by both adapters, the transactions and the read queries.
    private final RoomDatabase database;

    private final EntityInsertionAdapter<HistoryAddress> insertionAdapter;

    private final EntityDeletionOrUpdateAdapter<HistoryAddress> deletionAdapter;

    public HistoryAddressDaoImpl(RoomDatabase database) {
        this.database = database;
        // bind fills placeholders 1 to 10 in the column order listed in the query, so adding a
        // column means changing both the query text and the indices below.
        this.insertionAdapter = new EntityInsertionAdapter<HistoryAddress>(database) {
            @Override
            public String createQuery() {
                // OR REPLACE makes SQLite delete any row that conflicts on a unique or primary key
                // constraint and insert this one, instead of failing.
                return "INSERT OR REPLACE INTO `HistoryAddresses`(`id`,`Title`,`Subtitle`,`Entrance`,`Lat`,`Lon`,`ObtainedFrom`,`Count`,`LastTripDate`,`Hash`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, HistoryAddress value) {
                // Nullable fields are checked first and bound as SQL NULL, because unboxing a null
                // Integer for bindLong would throw and bindString needs a value.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                if (value.getTitle() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getTitle());
                }
                if (value.getSubtitle() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getSubtitle());
                }
                if (value.getEntrance() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getEntrance());
                }
                // Lat, Lon and Count are primitives, so they are bound as they are and an unset
                // value is stored as 0.
                stmt.bindDouble(5, value.getLat());
                stmt.bindDouble(6, value.getLon());
                if (value.getObtainedFrom() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getObtainedFrom());
                }
                stmt.bindLong(8, value.getCount());
                Long _tmp;
                // The date goes through DateConverter to a Long; a null result is stored as NULL.
                _tmp = DateConverter.dateToTimestamp(value.getLastTripDate());
                if (_tmp == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindLong(9, _tmp);
                }
                if (value.getHash() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getHash());
                }
            }
        };
        // Deletion matches on id alone, so the other fields of the passed entity play no part.
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<HistoryAddress>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `HistoryAddresses` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, HistoryAddress value) {
                // With a null id the statement compares id = NULL, which is never true in SQL, so
                // no row is deleted.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
            }
        };
    }

    @Override
    public void insertAll(HistoryAddress... addresses) {
        // All entities are inserted in one transaction. If any insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every insert, so for
        // three addresses where the second fails none are kept.
        database.beginTransaction();
        try {
            insertionAdapter.insert(addresses);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void delete(HistoryAddress address) {
        // Same transaction pattern as insertAll: endTransaction in finally commits only if handle
        // returned normally.
        database.beginTransaction();
        try {
            deletionAdapter.handle(address);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<HistoryAddress> getAll() {
        // There is no ORDER BY, so rows come back in whatever order SQLite yields them;
        // HistoryAddressManager sorts them afterwards.
        final String _sql = "SELECT * FROM HistoryAddresses";
        // acquire takes the number of bound arguments, zero here; the statement is released in
        // finally.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = database.query(_statement);
        try {
            // Column positions are looked up once by name before the loop; getColumnIndexOrThrow
            // throws if the table lacks a column.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Title");
            final int _cursorIndexOfSubtitle = _cursor.getColumnIndexOrThrow("Subtitle");
            final int _cursorIndexOfEntrance = _cursor.getColumnIndexOrThrow("Entrance");
            final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("Lat");
            final int _cursorIndexOfLon = _cursor.getColumnIndexOrThrow("Lon");
            final int _cursorIndexOfObtainedFrom = _cursor.getColumnIndexOrThrow("ObtainedFrom");
            final int _cursorIndexOfCount = _cursor.getColumnIndexOrThrow("Count");
            final int _cursorIndexOfLastTripDate = _cursor.getColumnIndexOrThrow("LastTripDate");
            final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("Hash");
            // Sized to the row count so the list does not grow while it fills.
            final List<HistoryAddress> _result = new ArrayList<HistoryAddress>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final HistoryAddress _item;
                _item = new HistoryAddress();
                final Integer _tmpId;
                // id is read through isNull so that a NULL id stays null instead of being read as
                // a number.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final String _tmpTitle;
                // getString returns null for a NULL column, so the text fields need no separate
                // check.
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                _item.setTitle(_tmpTitle);
                final String _tmpSubtitle;
                _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
                _item.setSubtitle(_tmpSubtitle);
                final String _tmpEntrance;
                _tmpEntrance = _cursor.getString(_cursorIndexOfEntrance);
                _item.setEntrance(_tmpEntrance);
                final double _tmpLat;
                _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
                _item.setLatitude(_tmpLat);
                final double _tmpLon;
                _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
                _item.setLongitude(_tmpLon);
                final String _tmpObtainedFrom;
                _tmpObtainedFrom = _cursor.getString(_cursorIndexOfObtainedFrom);
                _item.setObtainedFrom(_tmpObtainedFrom);
                final int _tmpCount;
                // Count goes into a primitive int field, so it is read with getInt and no null
                // check.
                _tmpCount = _cursor.getInt(_cursorIndexOfCount);
                _item.setCount(_tmpCount);
                final Date _tmpLastTripDate;
                final Long _tmp;
                // A NULL date yields a null Long, which is passed to DateConverter as it is.
                if (_cursor.isNull(_cursorIndexOfLastTripDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfLastTripDate);
                }
                _tmpLastTripDate = DateConverter.fromTimestamp(_tmp);
                _item.setLastTripDate(_tmpLastTripDate);
                final String _tmpHash;
                _tmpHash = _cursor.getString(_cursorIndexOfHash);
                _item.setHash(_tmpHash);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query released on every path, including when a column
            // lookup or the mapping throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public HistoryAddress findByHash(String hash) {
        // LIMIT 1 returns a single row even if several rows share the hash; with no ORDER BY,
        // which one is returned is not fixed.
        final String _sql = "SELECT * FROM HistoryAddresses where Hash = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // A null hash binds NULL, and Hash = NULL matches no row, so the lookup returns null.
        if (hash == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, hash);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Title");
            final int _cursorIndexOfSubtitle = _cursor.getColumnIndexOrThrow("Subtitle");
            final int _cursorIndexOfEntrance = _cursor.getColumnIndexOrThrow("Entrance");
            final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("Lat");
            final int _cursorIndexOfLon = _cursor.getColumnIndexOrThrow("Lon");
            final int _cursorIndexOfObtainedFrom = _cursor.getColumnIndexOrThrow("ObtainedFrom");
            final int _cursorIndexOfCount = _cursor.getColumnIndexOrThrow("Count");
            final int _cursorIndexOfLastTripDate = _cursor.getColumnIndexOrThrow("LastTripDate");
            final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("Hash");
            final HistoryAddress _result;
            // moveToFirst is false on an empty result, which makes the method return null;
            // HistoryAddressManager takes that to mean there is no existing entry.
            if(_cursor.moveToFirst()) {
                _result = new HistoryAddress();
                // The row mapping below is the same as in getAll.
                final Integer _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                _result.setId(_tmpId);
                final String _tmpTitle;
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                _result.setTitle(_tmpTitle);
                final String _tmpSubtitle;
                _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
                _result.setSubtitle(_tmpSubtitle);
                final String _tmpEntrance;
                _tmpEntrance = _cursor.getString(_cursorIndexOfEntrance);
                _result.setEntrance(_tmpEntrance);
                final double _tmpLat;
                _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
                _result.setLatitude(_tmpLat);
                final double _tmpLon;
                _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
                _result.setLongitude(_tmpLon);
                final String _tmpObtainedFrom;
                _tmpObtainedFrom = _cursor.getString(_cursorIndexOfObtainedFrom);
                _result.setObtainedFrom(_tmpObtainedFrom);
                final int _tmpCount;
                _tmpCount = _cursor.getInt(_cursorIndexOfCount);
                _result.setCount(_tmpCount);
                final Date _tmpLastTripDate;
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfLastTripDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfLastTripDate);
                }
                _tmpLastTripDate = DateConverter.fromTimestamp(_tmp);
                _result.setLastTripDate(_tmpLastTripDate);
                final String _tmpHash;
                _tmpHash = _cursor.getString(_cursorIndexOfHash);
                _result.setHash(_tmpHash);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}

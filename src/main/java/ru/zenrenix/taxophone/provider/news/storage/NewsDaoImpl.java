package ru.zenrenix.taxophone.provider.news.storage;

import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.provider.database_provider.converter.DateConverter;
import ru.zenrenix.taxophone.provider.news.model.NewsItem;

public class NewsDaoImpl extends NewsDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<NewsItem> __insertionAdapterOfNewsItem;

    private final SharedSQLiteStatement __deletionAdapterOfNewsItem;

    /**
     * Prepares the insert and delete statements once and reuses them for every call on this
     * database.
     */
    public NewsDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfNewsItem = new EntityInsertionAdapter<NewsItem>(__db) {
            @Override
            public String createQuery() {
                // The replace drops and reinserts any row whose unique constraint matches, so an
                // insert with an existing row id overwrites it.
                return "INSERT OR REPLACE INTO `News`(`id`,`ItemId`,`Header`,`Body`,`CreateTime`,`WasRead`,`VtmKey`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, NewsItem value) {
                // A null row id lets SQLite assign a new one, so items without it always add a row
                // rather than replace.
                if (value.getTypeId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getTypeId());
                }
                if (value.getId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.getId());
                }
                if (value.getTitle() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getTitle());
                }
                if (value.getText() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getText());
                }
                final Long _tmp = DateConverter.dateToTimestamp(value.date);
                if (_tmp == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, _tmp);
                }
                // The read flag is stored as an integer, one for read and zero for unread.
                final int _tmp_1 = value.isRead2() ? 1 : 0;
                stmt.bindLong(6, _tmp_1);
                if (value.getLink() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getLink());
                }
            }
        };
        this.__deletionAdapterOfNewsItem = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM News WHERE VtmKey = ?";
            }
        };
    }

    /**
     * Returns items in table order. An empty list, never null, when nothing matches the key.
     */
    @Override
    public List<NewsItem> getNewsByKey(String key) {
        final String _sql = "SELECT * FROM News where VtmKey = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // Binding null makes the equality test false in SQL, so a null key matches no rows.
        if (key == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, key);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfTypeId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("ItemId");
            final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Header");
            final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("Body");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("CreateTime");
            final int _cursorIndexOfRead = _cursor.getColumnIndexOrThrow("WasRead");
            final int _cursorIndexOfLink = _cursor.getColumnIndexOrThrow("VtmKey");
            final List<NewsItem> _result = new ArrayList<NewsItem>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final NewsItem _item;
                _item = new NewsItem();
                final Integer _tmpTypeId;
                // The row id column can be null, so it is read into a boxed Integer instead of
                // defaulting to zero.
                if (_cursor.isNull(_cursorIndexOfTypeId)) {
                    _tmpTypeId = null;
                } else {
                    _tmpTypeId = _cursor.getInt(_cursorIndexOfTypeId);
                }
                _item.setTypeId(_tmpTypeId);
                final Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final String _tmpTitle;
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                _item.setTitle(_tmpTitle);
                final String _tmpText;
                _tmpText = _cursor.getString(_cursorIndexOfText);
                _item.setText(_tmpText);
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfDate);
                }
                final Date _tmpDate;
                _tmpDate = DateConverter.fromTimestamp(_tmp);
                _item.date = _tmpDate;
                final boolean _tmpRead2;
                final int _tmp_1;
                // Any non-zero stored value reads back as true.
                _tmp_1 = _cursor.getInt(_cursorIndexOfRead);
                _tmpRead2 = _tmp_1 != 0;
                _item.setRead2(_tmpRead2);
                final String _tmpLink;
                _tmpLink = _cursor.getString(_cursorIndexOfLink);
                _item.setLink(_tmpLink);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Same row mapping as getNewsByKey, limited to rows with the given read flag.
     */
    @Override
    public List<NewsItem> getNewsByKeyAndReadFlag(String key, boolean wasRead) {
        final String _sql = "SELECT * FROM News where VtmKey = ? AND WasRead = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (key == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, key);
        }
        int _argIndex = 2;
        final int _tmp = wasRead ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfTypeId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("ItemId");
            final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Header");
            final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("Body");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("CreateTime");
            final int _cursorIndexOfRead = _cursor.getColumnIndexOrThrow("WasRead");
            final int _cursorIndexOfLink = _cursor.getColumnIndexOrThrow("VtmKey");
            final List<NewsItem> _result = new ArrayList<NewsItem>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final NewsItem _item;
                _item = new NewsItem();
                final Integer _tmpTypeId;
                if (_cursor.isNull(_cursorIndexOfTypeId)) {
                    _tmpTypeId = null;
                } else {
                    _tmpTypeId = _cursor.getInt(_cursorIndexOfTypeId);
                }
                _item.setTypeId(_tmpTypeId);
                final Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final String _tmpTitle;
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                _item.setTitle(_tmpTitle);
                final String _tmpText;
                _tmpText = _cursor.getString(_cursorIndexOfText);
                _item.setText(_tmpText);
                final Long _tmp_1;
                if (_cursor.isNull(_cursorIndexOfDate)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getLong(_cursorIndexOfDate);
                }
                final Date _tmpDate;
                _tmpDate = DateConverter.fromTimestamp(_tmp_1);
                _item.date = _tmpDate;
                final boolean _tmpRead2;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfRead);
                _tmpRead2 = _tmp_2 != 0;
                _item.setRead2(_tmpRead2);
                final String _tmpLink;
                _tmpLink = _cursor.getString(_cursorIndexOfLink);
                _item.setLink(_tmpLink);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the first matching row or null when none exists. Callers such as upsertNews rely on
     * that null to tell a new item.
     */
    @Override
    public NewsItem getNewsByItemId(Long itemId, String key) {
        final String _sql = "SELECT * FROM News where ItemId = ? AND VtmKey = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (itemId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindLong(1, itemId);
        }
        if (key == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, key);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfTypeId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("ItemId");
            final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Header");
            final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("Body");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("CreateTime");
            final int _cursorIndexOfRead = _cursor.getColumnIndexOrThrow("WasRead");
            final int _cursorIndexOfLink = _cursor.getColumnIndexOrThrow("VtmKey");
            final NewsItem _result;
            // Only the first row is read. The query already limits the result to one.
            if (_cursor.moveToFirst()) {
                _result = new NewsItem();
                final Integer _tmpTypeId;
                if (_cursor.isNull(_cursorIndexOfTypeId)) {
                    _tmpTypeId = null;
                } else {
                    _tmpTypeId = _cursor.getInt(_cursorIndexOfTypeId);
                }
                _result.setTypeId(_tmpTypeId);
                final Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                _result.setId(_tmpId);
                final String _tmpTitle;
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                _result.setTitle(_tmpTitle);
                final String _tmpText;
                _tmpText = _cursor.getString(_cursorIndexOfText);
                _result.setText(_tmpText);
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfDate);
                }
                final Date _tmpDate;
                _tmpDate = DateConverter.fromTimestamp(_tmp);
                _result.date = _tmpDate;
                final boolean _tmpRead2;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfRead);
                _tmpRead2 = _tmp_1 != 0;
                _result.setRead2(_tmpRead2);
                final String _tmpLink;
                _tmpLink = _cursor.getString(_cursorIndexOfLink);
                _result.setLink(_tmpLink);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Runs the whole restore and insert loop in one transaction so a failure leaves none of the
     * new items stored.
     */
    @Override
    public void applyReadFlags(List<NewsItem> news, LongSparseArray<Boolean> readFlags) {
        __db.beginTransaction();
        try {
            super.applyReadFlags(news, readFlags);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Inserting all given items in one transaction makes the batch all or nothing.
     */
    @Override
    public void insertNews(NewsItem... news) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfNewsItem.insert(news);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Newest first within the chosen read flag. Rows with a null time sort after the others in
     * descending order.
     */
    @Override
    public List<NewsItem> getSortedNewsByKeyAndReadFlag(String key, boolean wasRead) {
        final String _sql = "SELECT * FROM News where VtmKey = ? AND WasRead = ? ORDER BY CreateTime DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (key == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, key);
        }
        int _argIndex = 2;
        final int _tmp = wasRead ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfTypeId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("ItemId");
            final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Header");
            final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("Body");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("CreateTime");
            final int _cursorIndexOfRead = _cursor.getColumnIndexOrThrow("WasRead");
            final int _cursorIndexOfLink = _cursor.getColumnIndexOrThrow("VtmKey");
            final List<NewsItem> _result = new ArrayList<NewsItem>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final NewsItem _item;
                _item = new NewsItem();
                final Integer _tmpTypeId;
                if (_cursor.isNull(_cursorIndexOfTypeId)) {
                    _tmpTypeId = null;
                } else {
                    _tmpTypeId = _cursor.getInt(_cursorIndexOfTypeId);
                }
                _item.setTypeId(_tmpTypeId);
                final Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final String _tmpTitle;
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                _item.setTitle(_tmpTitle);
                final String _tmpText;
                _tmpText = _cursor.getString(_cursorIndexOfText);
                _item.setText(_tmpText);
                final Long _tmp_1;
                if (_cursor.isNull(_cursorIndexOfDate)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getLong(_cursorIndexOfDate);
                }
                final Date _tmpDate;
                _tmpDate = DateConverter.fromTimestamp(_tmp_1);
                _item.date = _tmpDate;
                final boolean _tmpRead2;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfRead);
                _tmpRead2 = _tmp_2 != 0;
                _item.setRead2(_tmpRead2);
                final String _tmpLink;
                _tmpLink = _cursor.getString(_cursorIndexOfLink);
                _item.setLink(_tmpLink);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Deletes every row for the key in a transaction. The reused statement is released back even
     * if execution throws.
     */
    @Override
    public void deleteNewsByKey(String key) {
        // The shared statement is acquired before the transaction and released last, after the
        // transaction ends.
        final android.arch.persistence.db.SupportSQLiteStatement _stmt = __deletionAdapterOfNewsItem.acquire();
        __db.beginTransaction();
        try {
            if (key == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, key);
            }
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __deletionAdapterOfNewsItem.release(_stmt);
        }
    }
}

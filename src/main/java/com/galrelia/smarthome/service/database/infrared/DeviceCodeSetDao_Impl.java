/*
 * Persists InfraredCodeSet rows in the infrared_codeset table and reads them back as observable
 * lists. Each write method runs one Room adapter or shared statement inside its own transaction on
 * the calling thread. The read method returns LiveData that reruns its query whenever the table
 * changes. Rows are keyed by code_name: deletes and updates match on it, and inserts replace an
 * existing row with the same name. Booleans are stored as 1 or 0, and the optional Metadata is
 * flattened into the nullable meta_toggle column.
 */
package com.galrelia.smarthome.service.database.infrared;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galrelia.smarthome.service.model.device.infrared.InfraredCodeSet;
import com.galrelia.smarthome.service.model.device.infrared.Metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceCodeSetDao_Impl implements DeviceCodeSetDao {
    // Every adapter and query here runs against this database, which also supplies the
    // transactions and the invalidation tracker behind the LiveData.
    private final RoomDatabase __db;

    // Binds all seven columns; with INSERT OR REPLACE, a code set whose code_name already exists
    // overwrites that row instead of failing.
    private final EntityInsertionAdapter<InfraredCodeSet> __insertionAdapterOfInfraredCodeSet;

    private final EntityDeletionOrUpdateAdapter<InfraredCodeSet> __deletionAdapterOfInfraredCodeSet;

    private final EntityDeletionOrUpdateAdapter<InfraredCodeSet> __updateAdapterOfInfraredCodeSet;

    // One reusable compiled statement that deleteAll and deleteTable both acquire and release.
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public DeviceCodeSetDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfInfraredCodeSet = new EntityInsertionAdapter<InfraredCodeSet>(__db) {
            @Override
            public String createQuery() {
                // The column order here must match bind indexes 1 to 7 below.
                return "INSERT OR REPLACE INTO `infrared_codeset` (`code_name`,`device_brand_id`,`id`,`isTrusted`,`isDisplay`,`fromUser`,`meta_toggle`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, InfraredCodeSet value) {
                if (value.getCodeSetName() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getCodeSetName());
                }
                if (value.getDeviceTypeBrandId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getDeviceTypeBrandId());
                }
                if (value.getId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getId());
                }
                // isTrusted, isDisplay and fromUser are stored as integers: true binds 1 and false
                // binds 0.
                final int _tmp;
                _tmp = value.isTrusted() ? 1 : 0;
                stmt.bindLong(4, _tmp);
                final int _tmp_1;
                _tmp_1 = value.isDisplay() ? 1 : 0;
                stmt.bindLong(5, _tmp_1);
                final int _tmp_2;
                _tmp_2 = value.isFromUser() ? 1 : 0;
                stmt.bindLong(6, _tmp_2);
                // A null Metadata binds NULL to meta_toggle, which the read path turns back into a
                // null Metadata rather than a false toggle.
                final Metadata _tmpMetadata = value.getMetadata();
                if (_tmpMetadata != null) {
                    final int _tmp_3;
                    _tmp_3 = _tmpMetadata.getToggle() ? 1 : 0;
                    stmt.bindLong(7, _tmp_3);
                } else {
                    stmt.bindNull(7);
                }
            }
        };
        this.__deletionAdapterOfInfraredCodeSet = new EntityDeletionOrUpdateAdapter<InfraredCodeSet>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `infrared_codeset` WHERE `code_name` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, InfraredCodeSet value) {
                // Only the name is bound, so the object's other fields play no part in which row
                // is removed; a null name binds NULL, and since "= NULL" is never true in SQL, no
                // row is deleted.
                if (value.getCodeSetName() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getCodeSetName());
                }
            }
        };
        this.__updateAdapterOfInfraredCodeSet = new EntityDeletionOrUpdateAdapter<InfraredCodeSet>(__db) {
            @Override
            public String createQuery() {
                // The row is found by its code_name, and OR REPLACE lets the write replace a
                // conflicting row instead of aborting.
                return "UPDATE OR REPLACE `infrared_codeset` SET `code_name` = ?,`device_brand_id` = ?,`id` = ?,`isTrusted` = ?,`isDisplay` = ?,`fromUser` = ?,`meta_toggle` = ? WHERE `code_name` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, InfraredCodeSet value) {
                if (value.getCodeSetName() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getCodeSetName());
                }
                if (value.getDeviceTypeBrandId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getDeviceTypeBrandId());
                }
                if (value.getId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getId());
                }
                final int _tmp;
                _tmp = value.isTrusted() ? 1 : 0;
                stmt.bindLong(4, _tmp);
                final int _tmp_1;
                _tmp_1 = value.isDisplay() ? 1 : 0;
                stmt.bindLong(5, _tmp_1);
                final int _tmp_2;
                _tmp_2 = value.isFromUser() ? 1 : 0;
                stmt.bindLong(6, _tmp_2);
                final Metadata _tmpMetadata = value.getMetadata();
                if (_tmpMetadata != null) {
                    final int _tmp_3;
                    _tmp_3 = _tmpMetadata.getToggle() ? 1 : 0;
                    stmt.bindLong(7, _tmp_3);
                } else {
                    stmt.bindNull(7);
                }
                // Parameter 8 fills the WHERE clause with the same name as parameter 1, so an
                // update can only rewrite the row that already has this name. For example, an
                // object named "tv-1" updates the "tv-1" row, while changing the name to "tv-2"
                // first matches no row stored under "tv-1".
                if (value.getCodeSetName() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getCodeSetName());
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM infrared_codeset";
                return _query;
            }
        };
    }

    @Override
    public void insertListCodeSet(final List<InfraredCodeSet> code_set) {
        // Throws if a suspending transaction is open on this database; the write itself blocks and
        // runs on the calling thread.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // All rows go in one transaction, so an exception on any row rolls back the rows
            // already written in this call.
            __insertionAdapterOfInfraredCodeSet.insert(code_set);
            // Without this mark, endTransaction in the finally block rolls the transaction back.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertCodeSet(final InfraredCodeSet codeSet) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfInfraredCodeSet.insert(codeSet);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteCodeSet(final InfraredCodeSet codeSet) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle returns the affected row count, which is dropped here, so deleting a name
            // that has no row is not an error.
            __deletionAdapterOfInfraredCodeSet.handle(codeSet);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateCodeSet(final InfraredCodeSet codeSet) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // An update that matches no row likewise completes without error.
            __updateAdapterOfInfraredCodeSet.handle(codeSet);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The statement is taken before the transaction and given back in the finally block after
        // endTransaction, so it returns to the shared pool even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public void deleteTable() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public LiveData<List<InfraredCodeSet>> getListCodeSet() {
        final String _sql = "SELECT * FROM infrared_codeset";
        // The query has no placeholders, so it takes zero arguments. The statement is kept until
        // the callable is finalized, because the callable reruns it on each invalidation.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Observes only infrared_codeset, and false means the query runs outside a transaction.
        // Each write to the table invalidates the LiveData, which calls this callable again on a
        // background executor while it has active observers.
        return __db.getInvalidationTracker().createLiveData(new String[]{"infrared_codeset"}, false, new Callable<List<InfraredCodeSet>>() {
            @Override
            public List<InfraredCodeSet> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Columns are looked up by name, so SELECT * works whatever the column order;
                    // a missing column throws IllegalArgumentException.
                    final int _cursorIndexOfCodeSetName = CursorUtil.getColumnIndexOrThrow(_cursor, "code_name");
                    final int _cursorIndexOfDeviceTypeBrandId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_brand_id");
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfTrusted = CursorUtil.getColumnIndexOrThrow(_cursor, "isTrusted");
                    final int _cursorIndexOfDisplay = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisplay");
                    final int _cursorIndexOfFromUser = CursorUtil.getColumnIndexOrThrow(_cursor, "fromUser");
                    final int _cursorIndexOfMetaToggle = CursorUtil.getColumnIndexOrThrow(_cursor, "meta_toggle");
                    // The list is presized to the row count, and an empty table yields an empty
                    // list, never null.
                    final List<InfraredCodeSet> _result = new ArrayList<InfraredCodeSet>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final InfraredCodeSet _item;
                        final boolean _tmpDisplay;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfDisplay);
                        // Any nonzero stored integer reads back as true.
                        _tmpDisplay = _tmp != 0;
                        // The display flag goes through the constructor, and the other fields are
                        // set afterwards.
                        _item = new InfraredCodeSet(_tmpDisplay);
                        final Metadata _tmpMetadata;
                        // NULL in meta_toggle gives a null Metadata; a stored 0 gives
                        // Metadata(false) and a stored 1 gives Metadata(true).
                        if (!(_cursor.isNull(_cursorIndexOfMetaToggle))) {
                            final boolean _tmpToggle;
                            final int _tmp_1;
                            _tmp_1 = _cursor.getInt(_cursorIndexOfMetaToggle);
                            _tmpToggle = _tmp_1 != 0;
                            _tmpMetadata = new Metadata(_tmpToggle);
                        } else {
                            _tmpMetadata = null;
                        }
                        _item.setCodeSetName(_cursor.getString(_cursorIndexOfCodeSetName));
                        _item.setDeviceTypeBrandId(_cursor.getString(_cursorIndexOfDeviceTypeBrandId));
                        _item.setId(_cursor.getString(_cursorIndexOfId));
                        final boolean _tmpTrusted;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfTrusted);
                        _tmpTrusted = _tmp_2 != 0;
                        _item.setTrusted(_tmpTrusted);
                        final boolean _tmpFromUser;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfFromUser);
                        _tmpFromUser = _tmp_3 != 0;
                        _item.setFromUser(_tmpFromUser);
                        _item.setMetadata(_tmpMetadata);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // The cursor is closed even when mapping a row throws.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The pooled query is returned only when this callable is garbage collected.
                _statement.release();
            }
        });
    }
}

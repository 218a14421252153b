/*
 * Stores, changes and reads `InfraredDeviceType` rows in the `infrared_type` table for
 * `DeviceTypeDao`, using Room's adapters and statements. The constructor builds one adapter or
 * statement for each kind of write, and each one holds its SQL and fills the `?` slots from an
 * entity. The write methods wrap their adapter or statement in a transaction, so each call commits
 * as a whole or rolls back. `getListType` returns LiveData that runs the SELECT again whenever
 * Room reports a change to `infrared_type`.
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

import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class DeviceTypeDao_Impl implements DeviceTypeDao {
  /**
   * The Room database that all adapters and statements are bound to, and that opens, commits and
   * ends every transaction here.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<InfraredDeviceType> __insertionAdapterOfInfraredDeviceType;

  private final EntityDeletionOrUpdateAdapter<InfraredDeviceType> __deletionAdapterOfInfraredDeviceType;

  private final EntityDeletionOrUpdateAdapter<InfraredDeviceType> __updateAdapterOfInfraredDeviceType;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public DeviceTypeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // `INSERT OR REPLACE` overwrites any row whose key conflicts, so inserting a type whose id
    // already exists replaces it. `nullif(?, 0)` turns id 0 into NULL and keeps any other id: id 0
    // binds NULL, id 5 binds 5.
    this.__insertionAdapterOfInfraredDeviceType = new EntityInsertionAdapter<InfraredDeviceType>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `infrared_type` (`id`,`typeName`,`imageUrl`,`icon1D`,`icon2DOff`,`icon2DOn`,`icon3DOff`,`icon3DOn`,`iconOnOff`,`typeCode`,`isDisplayed`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InfraredDeviceType value) {
        // The slot numbers 1 to 11 must follow the column order in the INSERT text. Each nullable
        // String binds SQL NULL rather than passing null to `bindString`.
        stmt.bindLong(1, value.getId());
        if (value.getTypeName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTypeName());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getImageUrl());
        }
        if (value.getIcon1D() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getIcon1D());
        }
        if (value.getIcon2DOff() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIcon2DOff());
        }
        if (value.getIcon2DOn() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getIcon2DOn());
        }
        if (value.getIcon3DOff() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getIcon3DOff());
        }
        if (value.getIcon3DOn() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getIcon3DOn());
        }
        if (value.getIconOnOff() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getIconOnOff());
        }
        if (value.getTypeCode() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getTypeCode());
        }
        final int _tmp;
        // The boolean is stored as an integer: true is 1 and false is 0. `getListType` reads it
        // back as `!= 0`.
        _tmp = value.isDisplayed() ? 1 : 0;
        stmt.bindLong(11, _tmp);
      }
    };
    this.__deletionAdapterOfInfraredDeviceType = new EntityDeletionOrUpdateAdapter<InfraredDeviceType>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `infrared_type` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InfraredDeviceType value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // `UPDATE OR REPLACE` finds the row by id. If the new values break a uniqueness rule held by
    // another row, SQLite deletes that row instead of failing.
    this.__updateAdapterOfInfraredDeviceType = new EntityDeletionOrUpdateAdapter<InfraredDeviceType>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `infrared_type` SET `id` = ?,`typeName` = ?,`imageUrl` = ?,`icon1D` = ?,`icon2DOff` = ?,`icon2DOn` = ?,`icon3DOff` = ?,`icon3DOn` = ?,`iconOnOff` = ?,`typeCode` = ?,`isDisplayed` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InfraredDeviceType value) {
        stmt.bindLong(1, value.getId());
        if (value.getTypeName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTypeName());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getImageUrl());
        }
        if (value.getIcon1D() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getIcon1D());
        }
        if (value.getIcon2DOff() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIcon2DOff());
        }
        if (value.getIcon2DOn() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getIcon2DOn());
        }
        if (value.getIcon3DOff() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getIcon3DOff());
        }
        if (value.getIcon3DOn() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getIcon3DOn());
        }
        if (value.getIconOnOff() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getIconOnOff());
        }
        if (value.getTypeCode() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getTypeCode());
        }
        final int _tmp;
        _tmp = value.isDisplayed() ? 1 : 0;
        stmt.bindLong(11, _tmp);
        // Slot 12 is the `WHERE id = ?` key and gets the same id as slot 1, so an update never
        // moves a row to another id. An entity with no matching row changes nothing.
        stmt.bindLong(12, value.getId());
      }
    };
    // One compiled `DELETE FROM infrared_type` with no parameters, shared by `deleteAll` and
    // `deleteTable`. Callers take it with `acquire` and hand it back with `release`.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM infrared_type";
        return _query;
      }
    };
  }

  @Override
  public void insertListDeviceType(List<InfraredDeviceType> list) {
    // Room check that this blocking call is not made inside a suspending (coroutine) transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every element is inserted inside one transaction. If any insert throws,
      // `setTransactionSuccessful` is skipped and `endTransaction` rolls the whole list back. An
      // empty list commits an empty transaction.
      __insertionAdapterOfInfraredDeviceType.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertDeviceType(InfraredDeviceType data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfInfraredDeviceType.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteDeviceType(InfraredDeviceType data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // `handle` deletes by id only, so the other fields of `data` do not matter. The count of
      // deleted rows that it returns is ignored.
      __deletionAdapterOfInfraredDeviceType.handle(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateDeviceType(InfraredDeviceType data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfInfraredDeviceType.handle(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in `finally` after
    // `endTransaction`, so it goes back for reuse even when the delete throws.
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
    // Runs the same statement with the same transaction steps as `deleteAll`. It empties the
    // table's rows and keeps the table itself.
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
  public LiveData<List<InfraredDeviceType>> getListType() {
    // The query is built once per call of `getListType` and reused every time the LiveData
    // reloads. It has no bind arguments, so its argument count is 0.
    final String _sql = "SELECT * FROM infrared_type";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches `infrared_type` with `inTransaction` false, so each reload runs the Callable on
    // Room's query executor without a transaction. An active observer gets a new list after any
    // write to the table.
    return __db.getInvalidationTracker().createLiveData(new String[]{"infrared_type"}, false, new Callable<List<InfraredDeviceType>>() {
      @Override
      public List<InfraredDeviceType> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The columns are looked up by name, not by position, so the column order of `SELECT *`
          // does not matter. A missing column throws here before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "typeName");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfIcon1D = CursorUtil.getColumnIndexOrThrow(_cursor, "icon1D");
          final int _cursorIndexOfIcon2DOff = CursorUtil.getColumnIndexOrThrow(_cursor, "icon2DOff");
          final int _cursorIndexOfIcon2DOn = CursorUtil.getColumnIndexOrThrow(_cursor, "icon2DOn");
          final int _cursorIndexOfIcon3DOff = CursorUtil.getColumnIndexOrThrow(_cursor, "icon3DOff");
          final int _cursorIndexOfIcon3DOn = CursorUtil.getColumnIndexOrThrow(_cursor, "icon3DOn");
          final int _cursorIndexOfIconOnOff = CursorUtil.getColumnIndexOrThrow(_cursor, "iconOnOff");
          final int _cursorIndexOfTypeCode = CursorUtil.getColumnIndexOrThrow(_cursor, "typeCode");
          final int _cursorIndexOfIsDisplayed = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisplayed");
          // Sized from the row count. An empty table gives an empty list, never null.
          final List<InfraredDeviceType> _result = new ArrayList<InfraredDeviceType>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final InfraredDeviceType _item;
            _item = new InfraredDeviceType();
            final int _tmpId;
            // Reads id as an int, although the write adapters bind it with `bindLong`.
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpTypeName;
            // `getString` returns null for a NULL column, so nullable fields round-trip as null.
            _tmpTypeName = _cursor.getString(_cursorIndexOfTypeName);
            _item.setTypeName(_tmpTypeName);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            _item.setImageUrl(_tmpImageUrl);
            final String _tmpIcon1D;
            _tmpIcon1D = _cursor.getString(_cursorIndexOfIcon1D);
            _item.setIcon1D(_tmpIcon1D);
            final String _tmpIcon2DOff;
            _tmpIcon2DOff = _cursor.getString(_cursorIndexOfIcon2DOff);
            _item.setIcon2DOff(_tmpIcon2DOff);
            final String _tmpIcon2DOn;
            _tmpIcon2DOn = _cursor.getString(_cursorIndexOfIcon2DOn);
            _item.setIcon2DOn(_tmpIcon2DOn);
            final String _tmpIcon3DOff;
            _tmpIcon3DOff = _cursor.getString(_cursorIndexOfIcon3DOff);
            _item.setIcon3DOff(_tmpIcon3DOff);
            final String _tmpIcon3DOn;
            _tmpIcon3DOn = _cursor.getString(_cursorIndexOfIcon3DOn);
            _item.setIcon3DOn(_tmpIcon3DOn);
            final String _tmpIconOnOff;
            _tmpIconOnOff = _cursor.getString(_cursorIndexOfIconOnOff);
            _item.setIconOnOff(_tmpIconOnOff);
            final String _tmpTypeCode;
            _tmpTypeCode = _cursor.getString(_cursorIndexOfTypeCode);
            _item.setTypeCode(_tmpTypeCode);
            final boolean _tmpIsDisplayed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDisplayed);
            _tmpIsDisplayed = _tmp != 0;
            _item.setDisplayed(_tmpIsDisplayed);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in `finally` so that a failure while mapping a row does not leak the cursor.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The shared query is released only when this Callable is finalized, because every reload
        // reuses it until then.
        _statement.release();
      }
    });
  }
}

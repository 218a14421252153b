/*
 * Implements DeviceValueDao on a RoomDatabase with explicit SQL and cursor mapping for the
 * device_value columns deviceToken and value. Writes go through an insert adapter, an update
 * adapter or a shared DELETE statement, each wrapped in a transaction that commits only if the
 * statement did not throw. Reads bind the token into a pooled RoomSQLiteQuery and build a
 * DeviceValue from each cursor row. The LiveData reads hand a Callable to the invalidation
 * tracker, which reruns it whenever device_value changes, so their statement is released only at
 * finalization. The blocking read releases its statement as soon as the cursor is closed.
 */
package com.galrelia.smarthome.service.database.area;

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

import com.galrelia.smarthome.service.model.save.DeviceValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class DeviceValueDao_Impl implements DeviceValueDao {
  private final RoomDatabase __db;

  /**
   * Compiled once and reused for every insert; on a constraint conflict the old row is replaced.
   */
  private final EntityInsertionAdapter<DeviceValue> __insertionAdapterOfDeviceValue;

  private final EntityDeletionOrUpdateAdapter<DeviceValue> __updateAdapterOfDeviceValue;

  private final SharedSQLiteStatement __preparedStmtOfDeleteTable;

  public DeviceValueDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceValue = new EntityInsertionAdapter<DeviceValue>(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 takes deviceToken and placeholder 2 takes value, matching the bind order
        // below.
        return "INSERT OR REPLACE INTO `device_value` (`deviceToken`,`value`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceValue value) {
        // A null field binds SQL NULL rather than failing.
        if (value.getDeviceToken() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDeviceToken());
        }
        if (value.getValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getValue());
        }
      }
    };
    this.__updateAdapterOfDeviceValue = new EntityDeletionOrUpdateAdapter<DeviceValue>(__db) {
      @Override
      public String createQuery() {
        // The WHERE key is the same token as the SET value, so an update never changes a row's
        // token. A DeviceValue with token "d1" and value "on" becomes SET deviceToken='d1',
        // value='on' WHERE deviceToken='d1', and a token with no matching row updates nothing.
        return "UPDATE OR REPLACE `device_value` SET `deviceToken` = ?,`value` = ? WHERE `deviceToken` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceValue value) {
        if (value.getDeviceToken() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDeviceToken());
        }
        if (value.getValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getValue());
        }
        // The third placeholder is the WHERE key, bound again from the same getter.
        if (value.getDeviceToken() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDeviceToken());
        }
      }
    };
    // A single DELETE statement shared across calls; each use acquires it and must release it
    // afterwards.
    this.__preparedStmtOfDeleteTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM device_value";
        return _query;
      }
    };
  }

  @Override
  public void insertDeviceValue(DeviceValue deviceEntity) {
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful is reached only if the insert returns normally; endTransaction in
    // finally then commits, or rolls back after an exception.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDeviceValue.insert(deviceEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateDeviceValue(DeviceValue deviceEntities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, which is discarded here.
      __updateAdapterOfDeviceValue.handle(deviceEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteTable() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally after endTransaction, so the
    // statement goes back to the shared slot even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTable.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteTable.release(_stmt);
    }
  }

  @Override
  public LiveData<DeviceValue> getDeviceValue(String deviceToken) {
    final String _sql = "SELECT * FROM device_value WHERE deviceToken = ? LIMIT 1";
    // A pooled query sized for one argument; it must be released once it is no longer needed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceToken == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceToken);
    }
    // false marks the query as non-transactional; the Callable reruns on every invalidation of
    // device_value while the LiveData is observed.
    return __db.getInvalidationTracker().createLiveData(new String[]{"device_value"}, false, new Callable<DeviceValue>() {
      @Override
      public DeviceValue call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDeviceToken = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceToken");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final DeviceValue _result;
          // No matching row yields null, which the LiveData emits as its value.
          if (_cursor.moveToFirst()) {
            _result = new DeviceValue();
            _result.setDeviceToken(_cursor.getString(_cursorIndexOfDeviceToken));
            _result.setValue(_cursor.getString(_cursorIndexOfValue));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Released only when the Callable is collected, because the bound statement must stay usable
      // for every rerun.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public DeviceValue getDeviceValueAsync(String deviceToken) {
    final String _sql = "SELECT * FROM device_value WHERE deviceToken = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceToken == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceToken);
    }
    // Runs the query on the calling thread, so callers such as DeviceValueRepository move it off
    // the main thread.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeviceToken = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceToken");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final DeviceValue _result;
      if (_cursor.moveToFirst()) {
        _result = new DeviceValue();
        _result.setDeviceToken(_cursor.getString(_cursorIndexOfDeviceToken));
        _result.setValue(_cursor.getString(_cursorIndexOfValue));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released right after use, since this query runs just once.
      _statement.release();
    }
  }

  @Override
  public LiveData<List<DeviceValue>> getAllDeviceValue() {
    final String _sql = "SELECT * FROM device_value";
    // The query takes no arguments, so the statement is acquired with zero bind slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"device_value"}, false, new Callable<List<DeviceValue>>() {
      @Override
      public List<DeviceValue> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDeviceToken = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceToken");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          // Presized to the row count; an empty table yields an empty list, never null.
          final List<DeviceValue> _result = new ArrayList<DeviceValue>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DeviceValue _item;
            _item = new DeviceValue();
            _item.setDeviceToken(_cursor.getString(_cursorIndexOfDeviceToken));
            _item.setValue(_cursor.getString(_cursorIndexOfValue));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}

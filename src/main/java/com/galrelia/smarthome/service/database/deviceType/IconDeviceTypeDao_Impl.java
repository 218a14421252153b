/*
 * Implements the icon device type access contract on a RoomDatabase by pairing fixed SQL strings
 * with binders that copy entity getters into numbered statement parameters. The constructor builds
 * one adapter for each kind of write, plus a shared statement that clears the table. Each write
 * method wraps its adapter or statement in a database transaction, so a thrown exception rolls the
 * write back. The read method returns LiveData whose callable re-queries the whole table and maps
 * each cursor row into a new entity whenever the table is invalidated.
 */
package com.galrelia.smarthome.service.database.deviceType;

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

import com.galrelia.smarthome.service.model.device.type.IconDeviceType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class IconDeviceTypeDao_Impl implements IconDeviceTypeDao {
  /**
   * Database handle used for every transaction, statement and invalidation subscription, supplied
   * once by the constructor.
   */
  private final RoomDatabase __db;

  /**
   * Compiles and binds the replacing INSERT, and is used by both the single and the list insert
   * methods.
   */
  private final EntityInsertionAdapter<IconDeviceType> __insertionAdapterOfIconDeviceType;

  /**
   * Binds only the key column, for deleteIconDeviceType.
   */
  private final EntityDeletionOrUpdateAdapter<IconDeviceType> __deletionAdapterOfIconDeviceType;

  private final EntityDeletionOrUpdateAdapter<IconDeviceType> __updateAdapterOfIconDeviceType;

  /**
   * Shared by deleteAll and deleteTable, since both run the identical statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public IconDeviceTypeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfIconDeviceType = new EntityInsertionAdapter<IconDeviceType>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means any row whose key or unique column matches the incoming values is
        // deleted before the new row is written, so reinserting an existing device type overwrites
        // it rather than failing.
        return "INSERT OR REPLACE INTO `icon_device_types` (`deviceTypeToken`,`token`,`name`,`description`,`parentDeviceTypeToken`,`imageUrl`,`icon`,`icon1D`,`icon2DOff`,`icon2DOn`,`icon3DOff`,`icon3DOn`,`iconOnOff`,`backgroundColor`,`foregroundColor`,`borderColor`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, IconDeviceType value) {
        // Every field is nullable, so a missing field is stored as SQL NULL and is read back as
        // null by the query method.
        if (value.getDeviceTypeToken() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDeviceTypeToken());
        }
        if (value.getToken() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getToken());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDescription());
        }
        if (value.getParentDeviceTypeToken() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getParentDeviceTypeToken());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getImageUrl());
        }
        if (value.getIcon() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getIcon());
        }
        if (value.getIcon1D() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getIcon1D());
        }
        if (value.getIcon2DOff() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getIcon2DOff());
        }
        if (value.getIcon2DOn() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getIcon2DOn());
        }
        if (value.getIcon3DOff() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getIcon3DOff());
        }
        if (value.getIcon3DOn() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getIcon3DOn());
        }
        if (value.getIconOnOff() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getIconOnOff());
        }
        if (value.getBackgroundColor() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getBackgroundColor());
        }
        if (value.getForegroundColor() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getForegroundColor());
        }
        if (value.getBorderColor() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getBorderColor());
        }
      }
    };
    this.__deletionAdapterOfIconDeviceType = new EntityDeletionOrUpdateAdapter<IconDeviceType>(__db) {
      @Override
      public String createQuery() {
        // Deletes match on deviceTypeToken alone and ignore the entity's other fields, so an
        // entity whose token matches no row deletes nothing.
        return "DELETE FROM `icon_device_types` WHERE `deviceTypeToken` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, IconDeviceType value) {
        // A null token binds NULL, and because = NULL is never true in SQL, no row is deleted.
        if (value.getDeviceTypeToken() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDeviceTypeToken());
        }
      }
    };
    this.__updateAdapterOfIconDeviceType = new EntityDeletionOrUpdateAdapter<IconDeviceType>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR REPLACE removes any other row that would conflict with the updated values
        // instead of aborting, while the WHERE clause locates the target row by its current
        // deviceTypeToken.
        return "UPDATE OR REPLACE `icon_device_types` SET `deviceTypeToken` = ?,`token` = ?,`name` = ?,`description` = ?,`parentDeviceTypeToken` = ?,`imageUrl` = ?,`icon` = ?,`icon1D` = ?,`icon2DOff` = ?,`icon2DOn` = ?,`icon3DOff` = ?,`icon3DOn` = ?,`iconOnOff` = ?,`backgroundColor` = ?,`foregroundColor` = ?,`borderColor` = ? WHERE `deviceTypeToken` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, IconDeviceType value) {
        if (value.getDeviceTypeToken() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDeviceTypeToken());
        }
        if (value.getToken() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getToken());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDescription());
        }
        if (value.getParentDeviceTypeToken() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getParentDeviceTypeToken());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getImageUrl());
        }
        if (value.getIcon() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getIcon());
        }
        if (value.getIcon1D() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getIcon1D());
        }
        if (value.getIcon2DOff() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getIcon2DOff());
        }
        if (value.getIcon2DOn() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getIcon2DOn());
        }
        if (value.getIcon3DOff() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getIcon3DOff());
        }
        if (value.getIcon3DOn() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getIcon3DOn());
        }
        if (value.getIconOnOff() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getIconOnOff());
        }
        if (value.getBackgroundColor() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getBackgroundColor());
        }
        if (value.getForegroundColor() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getForegroundColor());
        }
        if (value.getBorderColor() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getBorderColor());
        }
        // Position 17 is the WHERE key and reads the same getter as position 1. For a token of A,
        // both positions bind A, so the row is found by A and its key stays A; this update
        // therefore can never change a row's key.
        if (value.getDeviceTypeToken() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getDeviceTypeToken());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM icon_device_types";
        return _query;
      }
    };
  }

  @Override
  public void insertListIconDeviceType(List<IconDeviceType> infraredDevices) {
    // Throws if the current thread is already inside a suspending Room transaction, before any
    // work begins.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter inserts each list element in turn through one compiled statement. Because they
      // share this transaction, either every row commits or, on an exception, none do; an empty
      // list commits an empty transaction.
      __insertionAdapterOfIconDeviceType.insert(infraredDevices);
      // Success is marked only after the insert, so an exception skips this line and
      // endTransaction rolls everything back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on both success and failure so the transaction is always closed, and it commits only
      // if setTransactionSuccessful was reached.
      __db.endTransaction();
    }
  }

  @Override
  public void insertIconDeviceType(IconDeviceType deviceType) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same replacing insert for a single entity, so a duplicate key overwrites the stored row.
      __insertionAdapterOfIconDeviceType.insert(deviceType);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteIconDeviceType(IconDeviceType deviceType) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the key, executes the DELETE and returns the affected row count, which this
      // method discards.
      __deletionAdapterOfIconDeviceType.handle(deviceType);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateIconDeviceType(IconDeviceType deviceType) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An entity whose token matches no row changes nothing and raises no error.
      __updateAdapterOfIconDeviceType.handle(deviceType);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released after it closes, which
    // lets later calls reuse the compiled statement instead of preparing a new one.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row, and on an already empty table it simply affects zero rows.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing in finally, after endTransaction, unlocks the cached statement even when the
      // delete throws; otherwise later calls would compile fresh statements.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteTable() {
    // Identical to deleteAll, down to the shared statement: both clear the table's rows without
    // dropping the table.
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
  public LiveData<List<IconDeviceType>> getListIconDeviceType() {
    final String _sql = "SELECT * FROM icon_device_types";
    // Zero bind arguments, since the query has no parameters. The pooled query object is held for
    // the LiveData's lifetime and re-run on each refresh.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // While it has active observers, the LiveData watches icon_device_types and re-runs the
    // callable after any write to that table, delivering a fresh list. The false argument means
    // the query is not wrapped in its own transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"icon_device_types"}, false, new Callable<List<IconDeviceType>>() {
      @Override
      public List<IconDeviceType> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indices are looked up by name once per run, so a column missing from the table
          // throws here before any row is read.
          final int _cursorIndexOfDeviceTypeToken = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceTypeToken");
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfParentDeviceTypeToken = CursorUtil.getColumnIndexOrThrow(_cursor, "parentDeviceTypeToken");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfIcon1D = CursorUtil.getColumnIndexOrThrow(_cursor, "icon1D");
          final int _cursorIndexOfIcon2DOff = CursorUtil.getColumnIndexOrThrow(_cursor, "icon2DOff");
          final int _cursorIndexOfIcon2DOn = CursorUtil.getColumnIndexOrThrow(_cursor, "icon2DOn");
          final int _cursorIndexOfIcon3DOff = CursorUtil.getColumnIndexOrThrow(_cursor, "icon3DOff");
          final int _cursorIndexOfIcon3DOn = CursorUtil.getColumnIndexOrThrow(_cursor, "icon3DOn");
          final int _cursorIndexOfIconOnOff = CursorUtil.getColumnIndexOrThrow(_cursor, "iconOnOff");
          final int _cursorIndexOfBackgroundColor = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundColor");
          final int _cursorIndexOfForegroundColor = CursorUtil.getColumnIndexOrThrow(_cursor, "foregroundColor");
          final int _cursorIndexOfBorderColor = CursorUtil.getColumnIndexOrThrow(_cursor, "borderColor");
          // Capacity is preset to the row count, and an empty table yields an empty list rather
          // than null.
          final List<IconDeviceType> _result = new ArrayList<IconDeviceType>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final IconDeviceType _item;
            // Each row becomes a new entity filled through its setters, and getString returns null
            // for NULL columns, mirroring how the binders stored nulls.
            _item = new IconDeviceType();
            _item.setDeviceTypeToken(_cursor.getString(_cursorIndexOfDeviceTypeToken));
            _item.setToken(_cursor.getString(_cursorIndexOfToken));
            _item.setName(_cursor.getString(_cursorIndexOfName));
            _item.setDescription(_cursor.getString(_cursorIndexOfDescription));
            _item.setParentDeviceTypeToken(_cursor.getString(_cursorIndexOfParentDeviceTypeToken));
            _item.setImageUrl(_cursor.getString(_cursorIndexOfImageUrl));
            _item.setIcon(_cursor.getString(_cursorIndexOfIcon));
            _item.setIcon1D(_cursor.getString(_cursorIndexOfIcon1D));
            _item.setIcon2DOff(_cursor.getString(_cursorIndexOfIcon2DOff));
            _item.setIcon2DOn(_cursor.getString(_cursorIndexOfIcon2DOn));
            _item.setIcon3DOff(_cursor.getString(_cursorIndexOfIcon3DOff));
            _item.setIcon3DOn(_cursor.getString(_cursorIndexOfIcon3DOn));
            _item.setIconOnOff(_cursor.getString(_cursorIndexOfIconOnOff));
            _item.setBackgroundColor(_cursor.getString(_cursorIndexOfBackgroundColor));
            _item.setForegroundColor(_cursor.getString(_cursorIndexOfForegroundColor));
            _item.setBorderColor(_cursor.getString(_cursorIndexOfBorderColor));
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even if a column lookup or a setter throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is returned only when this callable is garbage-collected, because the
        // LiveData re-runs the same statement for every refresh.
        _statement.release();
      }
    });
  }
}

/*
 * Persists scene records of type ModeHomeInfo in the mode_area table through Room. The constructor
 * prepares an insert adapter, delete-by-id and update-by-id adapters, and two shared delete
 * statements, all binding their values through bindMode or bindOrNull. Every write runs in its own
 * transaction that commits only if nothing throws. Queries bind their key and rebuild entities in
 * read, which turns the stored commands text back into a list. The LiveData queries observe
 * mode_area and rerun after each write to it.
 */
package com.galrelia.smarthome.service.database.mode;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galrelia.smarthome.service.model.mode.ModeHomeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO implementation for the mode_area table of ModeDatabase_Impl. The scenes of a home are
 * the rows whose home_token is the home's token; commands are stored as JSON text.
 */
public final class ModeDao_Impl implements ModeDao {
  /**
   * Shared by the insert query, so the column list and its fifteen placeholders stay aligned with
   * bindMode positions 1 to 15.
   */
  private static final String COLUMNS = "`id`,`demo`,`name`,`customer_token`,`home_token`,`image_url`,`image_id`,`background_color`,`commands`,`syncId`,`gatewayId`,`isPending`,`state`,`coordinator_type`,`assignment_id_coordinator`";

  private final RoomDatabase __db;

  /**
   * One converter instance serves both directions: bindMode on write and read on load.
   */
  private final CommandConverter __commandConverter = new CommandConverter();

  private final EntityInsertionAdapter<ModeHomeInfo> __insertionAdapterOfModeHomeInfo;

  private final EntityDeletionOrUpdateAdapter<ModeHomeInfo> __deletionAdapterOfModeHomeInfo;

  private final EntityDeletionOrUpdateAdapter<ModeHomeInfo> __updateAdapterOfModeHomeInfo;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllDB;

  public ModeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfModeHomeInfo = new EntityInsertionAdapter<ModeHomeInfo>(__db) {
      @Override
      public String createQuery() {
        // A row with a conflicting key is replaced, so insertMode also overwrites an existing
        // scene that has the same key.
        return "INSERT OR REPLACE INTO `mode_area` (" + COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ModeHomeInfo value) {
        bindMode(stmt, value);
      }
    };
    this.__deletionAdapterOfModeHomeInfo = new EntityDeletionOrUpdateAdapter<ModeHomeInfo>(__db) {
      @Override
      public String createQuery() {
        // Only the id is bound, so the other fields of the passed entity play no part in the
        // delete.
        return "DELETE FROM `mode_area` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ModeHomeInfo value) {
        bindOrNull(stmt, 1, value.getId());
      }
    };
    this.__updateAdapterOfModeHomeInfo = new EntityDeletionOrUpdateAdapter<ModeHomeInfo>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `mode_area` SET `id` = ?,`demo` = ?,`name` = ?,`customer_token` = ?,`home_token` = ?,`image_url` = ?,`image_id` = ?,`background_color` = ?,`commands` = ?,`syncId` = ?,`gatewayId` = ?,`isPending` = ?,`state` = ?,`coordinator_type` = ?,`assignment_id_coordinator` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ModeHomeInfo value) {
        // bindMode fills the fifteen SET placeholders, and position 16 is the WHERE id. For an
        // entity with id "a", "a" binds at both 1 and 16, so row "a" is overwritten with every
        // field of the entity.
        bindMode(stmt, value);
        bindOrNull(stmt, 16, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // deleteAll binds its argument here, so it removes only the scenes whose home_token equals
        // that value. deleteAllDB clears the whole table.
        return "DELETE FROM mode_area WHERE home_token = ?";
      }
    };
    this.__preparedStmtOfDeleteAllDB = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM mode_area";
      }
    };
  }

  /**
   * Positions follow COLUMNS. Booleans become 1 or 0, so a pending non-demo scene binds 0 at
   * position 2 and 1 at position 12.
   */
  private void bindMode(SupportSQLiteStatement stmt, ModeHomeInfo value) {
    bindOrNull(stmt, 1, value.getId());
    stmt.bindLong(2, value.isDemo() ? 1 : 0);
    bindOrNull(stmt, 3, value.getName());
    bindOrNull(stmt, 4, value.getCustomerToken());
    bindOrNull(stmt, 5, value.getHomeToken());
    bindOrNull(stmt, 6, value.getImageUrl());
    bindOrNull(stmt, 7, value.getImageId());
    bindOrNull(stmt, 8, value.getBackgroundColor());
    // The commands list is stored as the converter's string, or as NULL if the converter returns
    // null.
    bindOrNull(stmt, 9, __commandConverter.listCommandToString(value.getCommands()));
    bindOrNull(stmt, 10, value.getSyncId());
    bindOrNull(stmt, 11, value.getGatewayId());
    stmt.bindLong(12, value.isPending() ? 1 : 0);
    bindOrNull(stmt, 13, value.getState());
    bindOrNull(stmt, 14, value.getCoordinatorType());
    bindOrNull(stmt, 15, value.getAssignmentIdCoordinator());
  }

  private static void bindOrNull(SupportSQLiteProgram stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public void insertModes(final List<ModeHomeInfo> modes) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every element goes in within one transaction, so a failure on any element rolls back the
      // whole list.
      __insertionAdapterOfModeHomeInfo.insert(modes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertMode(final ModeHomeInfo modes) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfModeHomeInfo.insert(modes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMode(final ModeHomeInfo favoriteData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Removes the row whose id equals the entity's id.
      __deletionAdapterOfModeHomeInfo.handle(favoriteData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateMode(final ModeHomeInfo favoriteData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An entity whose id matches no row changes nothing; insertMode is the path that creates
      // rows.
      __updateAdapterOfModeHomeInfo.handle(favoriteData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final String related_area_id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    // A null argument binds NULL, and home_token = NULL matches no row, so nothing is deleted.
    bindOrNull(_stmt, 1, related_area_id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The shared statement goes back to its pool only after the transaction has ended, whether
      // or not the delete succeeded.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteAllDB() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllDB.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllDB.release(_stmt);
    }
  }

  @Override
  public void deleteTable() {
    deleteAllDB();
  }

  @Override
  public LiveData<List<ModeHomeInfo>> getModesOfArea(final String related_area_id) {
    // Returns every scene of one home. There is no ORDER BY, so list order is whatever SQLite
    // yields.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM mode_area WHERE home_token = ?", 1);
    bindOrNull(_statement, 1, related_area_id);
    // The bound statement is kept until the callable is finalized, because Room reruns it after
    // each change to mode_area.
    return __db.getInvalidationTracker().createLiveData(new String[]{"mode_area"}, false, new Callable<List<ModeHomeInfo>>() {
      @Override
      public List<ModeHomeInfo> call() {
        return read(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<ModeHomeInfo> getMode(final String id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM mode_area WHERE id = ? LIMIT 1", 1);
    bindOrNull(_statement, 1, id);
    return __db.getInvalidationTracker().createLiveData(new String[]{"mode_area"}, false, new Callable<ModeHomeInfo>() {
      @Override
      public ModeHomeInfo call() {
        final List<ModeHomeInfo> _list = read(_statement);
        // LIMIT 1 leaves at most one row, so an unknown or null id emits null.
        return _list.isEmpty() ? null : _list.get(0);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  private List<ModeHomeInfo> read(RoomSQLiteQuery _statement) {
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<ModeHomeInfo> _result = new ArrayList<ModeHomeInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ModeHomeInfo _item = new ModeHomeInfo();
        // Each field looks up its column by name on every row. A column absent from the result
        // makes getColumnIndexOrThrow throw and ends the read.
        _item.setId(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "id")));
        // A stored 0 reads as false and any nonzero value as true, matching the 1 or 0 written by
        // bindMode.
        _item.setDemo(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "demo")) != 0);
        _item.setName(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "name")));
        _item.setCustomerToken(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "customer_token")));
        _item.setHomeToken(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "home_token")));
        _item.setImageUrl(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "image_url")));
        _item.setImageId(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "image_id")));
        _item.setBackgroundColor(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "background_color")));
        // The stored text goes back through the same converter that wrote it, so a change to one
        // direction needs the matching change in the other.
        _item.setCommands(__commandConverter.stringToListCommand(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "commands"))));
        _item.setSyncId(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "syncId")));
        _item.setGatewayId(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "gatewayId")));
        _item.setPending(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "isPending")) != 0);
        _item.setState(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "state")));
        _item.setCoordinatorType(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "coordinator_type")));
        _item.setAssignmentIdCoordinator(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_id_coordinator")));
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed even if the converter or a setter throws midway through the rows.
      _cursor.close();
    }
  }
}

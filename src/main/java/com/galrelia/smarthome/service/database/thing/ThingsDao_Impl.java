/*
 * Implements the thing DAO on top of the Room database passed in. The constructor prepares one
 * reusable adapter per statement. Each write method wraps its adapter call in a transaction that
 * commits only if the call returns normally. A ThingInfo is flattened into ten columns, with its
 * nested ConfigInfo spread over the five config_ columns, and getListThing rebuilds the same shape
 * from a cursor. The database's invalidation tracker wraps the list query in LiveData, so it
 * re-runs after writes to `thing`.
 */
package com.galrelia.smarthome.service.database.thing;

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

import com.galrelia.smarthome.service.model.thing.ConfigInfo;
import com.galrelia.smarthome.service.model.thing.ThingInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ThingsDao_Impl implements ThingsDao {
  private final RoomDatabase __db;

  // Inserts with REPLACE, so a row whose id already exists is removed and replaced by the new one.
  private final EntityInsertionAdapter<ThingInfo> __insertionAdapterOfThingInfo;

  private final EntityDeletionOrUpdateAdapter<ThingInfo> __deletionAdapterOfThingInfo;

  private final EntityDeletionOrUpdateAdapter<ThingInfo> __updateAdapterOfThingInfo;

  // Holds the clear-all statement so deleteTable calls can reuse it instead of compiling it each
  // time.
  private final SharedSQLiteStatement __preparedStmtOfDeleteTable;

  public ThingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfThingInfo = new EntityInsertionAdapter<ThingInfo>(__db) {
      @Override
      public String createQuery() {
        // Placeholders follow column order 1 to 10, and the bind method below must match it. For
        // example, saving a ThingInfo with id "a" when row "a" exists deletes the old row and
        // inserts the new values. A null id breaks the NOT NULL primary key, and with no column
        // default the insert fails.
        return "INSERT OR REPLACE INTO `thing` (`uid`,`thing_type_uid`,`id`,`label`,`bridge_uid`,`config_hardwareid`,`config_ir_type`,`config_ir_model`,`config_parent_uid`,`config_item_name`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ThingInfo value) {
        // Each null getter result becomes an explicit bindNull, since a statement's bindString
        // does not accept null.
        if (value.getUID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUID());
        }
        if (value.getThingTypeUID() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getThingTypeUID());
        }
        if (value.getID() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getID());
        }
        if (value.getLabel() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLabel());
        }
        if (value.getBridgeUID() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getBridgeUID());
        }
        // The configuration is read once, and when it is absent all five config columns are bound
        // NULL, so every one of the ten placeholders is bound on each call.
        final ConfigInfo _tmpConfiguration = value.getConfiguration();
        if (_tmpConfiguration != null) {
          if (_tmpConfiguration.getHardwareid() == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmpConfiguration.getHardwareid());
          }
          if (_tmpConfiguration.getIr_type() == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, _tmpConfiguration.getIr_type());
          }
          if (_tmpConfiguration.getIr_model() == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindString(8, _tmpConfiguration.getIr_model());
          }
          if (_tmpConfiguration.getParent_uid() == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, _tmpConfiguration.getParent_uid());
          }
          if (_tmpConfiguration.getItem_name() == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindString(10, _tmpConfiguration.getItem_name());
          }
        } else {
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
        }
      }
    };
    this.__deletionAdapterOfThingInfo = new EntityDeletionOrUpdateAdapter<ThingInfo>(__db) {
      @Override
      public String createQuery() {
        // Matches by id only: a ThingInfo with a null id binds NULL, and `id = NULL` is never
        // true, so nothing is deleted.
        return "DELETE FROM `thing` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ThingInfo value) {
        if (value.getID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getID());
        }
      }
    };
    this.__updateAdapterOfThingInfo = new EntityDeletionOrUpdateAdapter<ThingInfo>(__db) {
      @Override
      public String createQuery() {
        // There are eleven placeholders: the ten SET values in insert order plus the WHERE id. OR
        // REPLACE means a primary-key conflict removes the conflicting row instead of failing.
        return "UPDATE OR REPLACE `thing` SET `uid` = ?,`thing_type_uid` = ?,`id` = ?,`label` = ?,`bridge_uid` = ?,`config_hardwareid` = ?,`config_ir_type` = ?,`config_ir_model` = ?,`config_parent_uid` = ?,`config_item_name` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ThingInfo value) {
        if (value.getUID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUID());
        }
        if (value.getThingTypeUID() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getThingTypeUID());
        }
        if (value.getID() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getID());
        }
        if (value.getLabel() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLabel());
        }
        if (value.getBridgeUID() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getBridgeUID());
        }
        final ConfigInfo _tmpConfiguration = value.getConfiguration();
        if (_tmpConfiguration != null) {
          if (_tmpConfiguration.getHardwareid() == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmpConfiguration.getHardwareid());
          }
          if (_tmpConfiguration.getIr_type() == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, _tmpConfiguration.getIr_type());
          }
          if (_tmpConfiguration.getIr_model() == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindString(8, _tmpConfiguration.getIr_model());
          }
          if (_tmpConfiguration.getParent_uid() == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, _tmpConfiguration.getParent_uid());
          }
          if (_tmpConfiguration.getItem_name() == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindString(10, _tmpConfiguration.getItem_name());
          }
        } else {
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
        }
        // The WHERE value repeats the entity's own id, so the row keeps its key and is found by
        // it; a ThingInfo whose id is not stored updates no row.
        if (value.getID() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getID());
        }
      }
    };
    this.__preparedStmtOfDeleteTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes every row but keeps the table itself, with no checkpoint or vacuum afterwards.
        final String _query = "DELETE FROM thing";
        return _query;
      }
    };
  }

  @Override
  public void insertThing(ThingInfo thing) {
    __db.assertNotSuspendingTransaction();
    // The transaction makes the write atomic, and endTransaction in finally rolls it back if
    // insert throws before setTransactionSuccessful.
    __db.beginTransaction();
    try {
      __insertionAdapterOfThingInfo.insert(thing);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteThing(ThingInfo thing) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The affected-row count that handle returns is discarded, so deleting a missing id fails
      // silently.
      __deletionAdapterOfThingInfo.handle(thing);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateThing(ThingInfo thing) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfThingInfo.handle(thing);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteTable() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally, after
    // endTransaction, so it returns to the shared slot even when the delete throws.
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
  public LiveData<List<ThingInfo>> getListThing() {
    final String _sql = "SELECT * FROM thing";
    // The query is acquired once when the LiveData is built, not once per query, and every re-run
    // of the callable reuses it until finalize releases it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Observes `thing`, and false means the query is not wrapped in its own transaction. The
    // callable runs each time the tracker reports a change while the LiveData is active.
    return __db.getInvalidationTracker().createLiveData(new String[]{"thing"}, false, new Callable<List<ThingInfo>>() {
      @Override
      public List<ThingInfo> call() throws Exception {
        // No cancellation signal is passed, and the cursor is closed in finally whether mapping
        // succeeds or throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are looked up by name, so the SELECT * column order does not matter, and a
          // missing column throws instead of reading the wrong field.
          final int _cursorIndexOfUID = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfThingTypeUID = CursorUtil.getColumnIndexOrThrow(_cursor, "thing_type_uid");
          final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfBridgeUID = CursorUtil.getColumnIndexOrThrow(_cursor, "bridge_uid");
          final int _cursorIndexOfHardwareid = CursorUtil.getColumnIndexOrThrow(_cursor, "config_hardwareid");
          final int _cursorIndexOfIrType = CursorUtil.getColumnIndexOrThrow(_cursor, "config_ir_type");
          final int _cursorIndexOfIrModel = CursorUtil.getColumnIndexOrThrow(_cursor, "config_ir_model");
          final int _cursorIndexOfParentUid = CursorUtil.getColumnIndexOrThrow(_cursor, "config_parent_uid");
          final int _cursorIndexOfItemName = CursorUtil.getColumnIndexOrThrow(_cursor, "config_item_name");
          // The list is sized to the row count, so an empty table gives an empty list, not null.
          final List<ThingInfo> _result = new ArrayList<ThingInfo>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ThingInfo _item;
            final String _tmpUID;
            _tmpUID = _cursor.getString(_cursorIndexOfUID);
            final String _tmpThingTypeUID;
            _tmpThingTypeUID = _cursor.getString(_cursorIndexOfThingTypeUID);
            final ConfigInfo _tmpConfiguration;
            // ConfigInfo is null only when all five config columns are NULL. For example, a thing
            // saved with a ConfigInfo whose five fields are all null reads back with a null
            // configuration. If just ir_type is set, the result is a ConfigInfo with the other
            // four fields null.
            if (_cursor.isNull(_cursorIndexOfHardwareid) && _cursor.isNull(_cursorIndexOfIrType) && _cursor.isNull(_cursorIndexOfIrModel) && _cursor.isNull(_cursorIndexOfParentUid) && _cursor.isNull(_cursorIndexOfItemName)) {
              _tmpConfiguration = null;
            } else {
              final String _tmpHardwareid;
              _tmpHardwareid = _cursor.getString(_cursorIndexOfHardwareid);
              final String _tmpIr_type;
              _tmpIr_type = _cursor.getString(_cursorIndexOfIrType);
              final String _tmpIr_model;
              _tmpIr_model = _cursor.getString(_cursorIndexOfIrModel);
              final String _tmpParent_uid;
              _tmpParent_uid = _cursor.getString(_cursorIndexOfParentUid);
              final String _tmpItem_name;
              _tmpItem_name = _cursor.getString(_cursorIndexOfItemName);
              _tmpConfiguration = new ConfigInfo(_tmpHardwareid,_tmpIr_type,_tmpIr_model,_tmpParent_uid,_tmpItem_name);
            }
            final String _tmpID;
            _tmpID = _cursor.getString(_cursorIndexOfID);
            final String _tmpLabel;
            _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            final String _tmpBridgeUID;
            _tmpBridgeUID = _cursor.getString(_cursorIndexOfBridgeUID);
            // The constructor order differs from the column order: configuration comes third,
            // between the thing type and the id.
            _item = new ThingInfo(_tmpUID,_tmpThingTypeUID,_tmpConfiguration,_tmpID,_tmpLabel,_tmpBridgeUID);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query when the callable is garbage-collected, since the LiveData may
        // re-run it any number of times before then.
        _statement.release();
      }
    });
  }
}

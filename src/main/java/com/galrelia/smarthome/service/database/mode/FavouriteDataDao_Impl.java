/*
 * Implements FavouriteDataDao on one RoomDatabase, mapping FavoriteData objects to rows of
 * favorite_data and back. The constructor builds an insertion adapter, a deletion adapter, an
 * update adapter and five shared parameterless delete statements. Each write method wraps its
 * adapter or statement in its own transaction on the shared database. The three read methods wrap
 * a SELECT in LiveData from the database's invalidation tracker, so the query runs again after
 * writes to favorite_data. The nested ReferenceData is flattened to the single ref_id column on
 * write and rebuilt from it on read.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galrelia.smarthome.service.model.mode.FavoriteData;
import com.galrelia.smarthome.service.model.mode.ReferenceData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FavouriteDataDao_Impl implements FavouriteDataDao {
  // Shared by every adapter, statement and query below; all transactions and the LiveData
  // invalidation go through this one database.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FavoriteData> __insertionAdapterOfFavoriteData;

  private final EntityDeletionOrUpdateAdapter<FavoriteData> __deletionAdapterOfFavoriteData;

  private final EntityDeletionOrUpdateAdapter<FavoriteData> __updateAdapterOfFavoriteData;

  // Each of the five shared statements serves one fixed delete. It is handed out by acquire and
  // returned by release, so it is not compiled anew on every call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllDeviceFav;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllSceneFav;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllScene;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllDevice;

  private final SharedSQLiteStatement __preparedStmtOfDeleteTable;

  public FavouriteDataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds the columns in the order of the INSERT list, positions 1 to 8. INSERT OR REPLACE
    // deletes a row that clashes on a key and writes the new one, rather than failing the insert.
    this.__insertionAdapterOfFavoriteData = new EntityInsertionAdapter<FavoriteData>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `favorite_data` (`create_at`,`demo`,`customer`,`id`,`reference`,`type`,`updated_at`,`ref_id`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FavoriteData value) {
        // Every nullable String field sends a Java null as SQL NULL, because the platform's
        // bindString rejects a null value.
        if (value.getCreatedAt() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCreatedAt());
        }
        final int _tmp;
        // The boolean is stored as an integer, 1 for true and 0 for false. The 'demo LIKE 0'
        // deletes and the read path's getInt != 0 both depend on this encoding.
        _tmp = value.isDemo() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        if (value.getCustomer() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCustomer());
        }
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getId());
        }
        if (value.getReference() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getReference());
        }
        if (value.getType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getType());
        }
        if (value.getUpdatedAt() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUpdatedAt());
        }
        // Only the id of the nested ReferenceData is written, into ref_id. A missing ReferenceData
        // and one whose id is null both give NULL, and no other ReferenceData field reaches the
        // table.
        final ReferenceData _tmpReferenceData = value.getReferenceData();
        if (_tmpReferenceData != null) {
          if (_tmpReferenceData.getId() == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindString(8, _tmpReferenceData.getId());
          }
        } else {
          stmt.bindNull(8);
        }
      }
    };
    // Deletes by id alone, whatever the other fields hold. With a null id the clause becomes id =
    // NULL, which SQL never counts as true, so no row is removed.
    this.__deletionAdapterOfFavoriteData = new EntityDeletionOrUpdateAdapter<FavoriteData>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `favorite_data` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FavoriteData value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    // Rewrites all eight columns of the row whose id matches. OR REPLACE lets the new values
    // overwrite another row that would clash on a unique key, instead of aborting the update.
    this.__updateAdapterOfFavoriteData = new EntityDeletionOrUpdateAdapter<FavoriteData>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `favorite_data` SET `create_at` = ?,`demo` = ?,`customer` = ?,`id` = ?,`reference` = ?,`type` = ?,`updated_at` = ?,`ref_id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FavoriteData value) {
        if (value.getCreatedAt() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCreatedAt());
        }
        final int _tmp;
        _tmp = value.isDemo() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        if (value.getCustomer() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCustomer());
        }
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getId());
        }
        if (value.getReference() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getReference());
        }
        if (value.getType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getType());
        }
        if (value.getUpdatedAt() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUpdatedAt());
        }
        final ReferenceData _tmpReferenceData = value.getReferenceData();
        if (_tmpReferenceData != null) {
          if (_tmpReferenceData.getId() == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindString(8, _tmpReferenceData.getId());
          }
        } else {
          stmt.bindNull(8);
        }
        // Parameter 9 is the WHERE id, read from the same getId as parameter 4, so an update never
        // moves a row to a new id. A null id matches no row and changes nothing.
        if (value.getId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAllDeviceFav = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favorite_data WHERE type = 'DEVICE'";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllSceneFav = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favorite_data WHERE type = 'SCENE'";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllScene = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Limited to scene rows stored with demo 0; scene rows written with demo true (bound as 1)
        // survive.
        final String _query = "DELETE FROM favorite_data WHERE type = 'SCENE' AND demo LIKE 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllDevice = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favorite_data WHERE type = 'DEVICE' AND demo LIKE 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no type filter, so it clears non-demo rows of every type while leaving all demo
        // rows.
        final String _query = "DELETE FROM favorite_data WHERE demo LIKE 0";
        return _query;
      }
    };
  }

  @Override
  public void insertFav(final FavoriteData favoriteData) {
    // Room's guard that fails fast if this blocking call is made while a suspending transaction is
    // open, before any transaction is started here.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If insert throws, setTransactionSuccessful is skipped, and endTransaction in finally rolls
      // the write back.
      __insertionAdapterOfFavoriteData.insert(favoriteData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertFavourites(final List<FavoriteData> favourites) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in within one transaction, so a failure on any item rolls back every
      // item. An empty list commits with no change.
      __insertionAdapterOfFavoriteData.insert(favourites);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteFav(final FavoriteData favoriteData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted, which this void method does not pass on; zero
      // matches is not an error.
      __deletionAdapterOfFavoriteData.handle(favoriteData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateFav(final FavoriteData favoriteData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same transaction pattern as deleteFav; an entity whose id is in no row updates nothing and
      // raises no error.
      __updateAdapterOfFavoriteData.handle(favoriteData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllDeviceFav() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally only after
    // endTransaction. It therefore goes back for reuse even when the delete throws, and never
    // while the transaction is still open.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllDeviceFav.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the count of removed rows, which is dropped; deleting from an
      // empty table simply commits.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllDeviceFav.release(_stmt);
    }
  }

  @Override
  public void deleteAllSceneFav() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllSceneFav.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllSceneFav.release(_stmt);
    }
  }

  @Override
  public void deleteAllScene() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllScene.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllScene.release(_stmt);
    }
  }

  @Override
  public void deleteAllDevice() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllDevice.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllDevice.release(_stmt);
    }
  }

  @Override
  public void deleteTable() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTable.acquire();
    __db.beginTransaction();
    try {
      // Same acquire, transaction and release order as deleteAllDeviceFav; only the SQL held by
      // the shared statement differs.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteTable.release(_stmt);
    }
  }

  @Override
  public LiveData<List<FavoriteData>> getFavouriteScenes() {
    final String _sql = "SELECT * FROM favorite_data WHERE type = 'SCENE'";
    // The query has no placeholders, so it is acquired with 0 arguments. It stays held for the
    // life of the LiveData, because every refresh runs the same statement again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The LiveData watches the favorite_data table and runs call again after a committed write to
    // it, on Room's background query executor while it is observed. The false argument means the
    // query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"favorite_data"}, false, new Callable<List<FavoriteData>>() {
      @Override
      public List<FavoriteData> call() throws Exception {
        // The cursor is closed in finally, so it is not leaked when a column lookup or mapping
        // step throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are found once per run rather than once per row. A missing column
          // throws here instead of letting a wrong column be read.
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "create_at");
          final int _cursorIndexOfDemo = CursorUtil.getColumnIndexOrThrow(_cursor, "demo");
          final int _cursorIndexOfCustomer = CursorUtil.getColumnIndexOrThrow(_cursor, "customer");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfReference = CursorUtil.getColumnIndexOrThrow(_cursor, "reference");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_id");
          // Sized to the row count so the list does not grow while it is filled. No matching rows
          // gives an empty list, never null.
          final List<FavoriteData> _result = new ArrayList<FavoriteData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final FavoriteData _item;
            final ReferenceData _tmpReferenceData;
            // A ReferenceData is built only when ref_id is non-null. So a favourite saved with a
            // ReferenceData whose id was null reads back with no ReferenceData at all.
            if (! (_cursor.isNull(_cursorIndexOfId_1) && _cursor.isNull(_cursorIndexOfId_1) )) {
              _tmpReferenceData = new ReferenceData();
              _tmpReferenceData.setId(_cursor.getString(_cursorIndexOfId_1));
            }  else  {
              _tmpReferenceData = null;
            }
            _item = new FavoriteData();
            _item.setCreatedAt(_cursor.getString(_cursorIndexOfCreatedAt));
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDemo);
            // Any non-zero stored value reads as true: the 1 bound for true comes back true, and 0
            // comes back false.
            _item.setDemo(_tmp != 0);
            _item.setCustomer(_cursor.getString(_cursorIndexOfCustomer));
            _item.setId(_cursor.getString(_cursorIndexOfId));
            _item.setReference(_cursor.getString(_cursorIndexOfReference));
            _item.setType(_cursor.getString(_cursorIndexOfType));
            _item.setUpdatedAt(_cursor.getString(_cursorIndexOfUpdatedAt));
            _item.setReferenceData(_tmpReferenceData);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query is returned to Room's pool only when this callable is garbage collected, since
      // each refresh reuses it until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<FavoriteData>> getFavouriteDevices() {
    // Same mapping as getFavouriteScenes; only the type value in the WHERE clause differs.
    final String _sql = "SELECT * FROM favorite_data WHERE type = 'DEVICE'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"favorite_data"}, false, new Callable<List<FavoriteData>>() {
      @Override
      public List<FavoriteData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "create_at");
          final int _cursorIndexOfDemo = CursorUtil.getColumnIndexOrThrow(_cursor, "demo");
          final int _cursorIndexOfCustomer = CursorUtil.getColumnIndexOrThrow(_cursor, "customer");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfReference = CursorUtil.getColumnIndexOrThrow(_cursor, "reference");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_id");
          final List<FavoriteData> _result = new ArrayList<FavoriteData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final FavoriteData _item;
            final ReferenceData _tmpReferenceData;
            if (! (_cursor.isNull(_cursorIndexOfId_1) && _cursor.isNull(_cursorIndexOfId_1) )) {
              _tmpReferenceData = new ReferenceData();
              _tmpReferenceData.setId(_cursor.getString(_cursorIndexOfId_1));
            }  else  {
              _tmpReferenceData = null;
            }
            _item = new FavoriteData();
            _item.setCreatedAt(_cursor.getString(_cursorIndexOfCreatedAt));
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDemo);
            _item.setDemo(_tmp != 0);
            _item.setCustomer(_cursor.getString(_cursorIndexOfCustomer));
            _item.setId(_cursor.getString(_cursorIndexOfId));
            _item.setReference(_cursor.getString(_cursorIndexOfReference));
            _item.setType(_cursor.getString(_cursorIndexOfType));
            _item.setUpdatedAt(_cursor.getString(_cursorIndexOfUpdatedAt));
            _item.setReferenceData(_tmpReferenceData);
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

  @Override
  public LiveData<FavoriteData> getFav(final String reference) {
    final String _sql = "SELECT * FROM favorite_data WHERE reference =? LIMIT 1";
    // One argument slot, for the single reference placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null reference is bound as NULL, and reference = NULL never matches, so the LiveData then
    // holds null.
    if (reference == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, reference);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"favorite_data"}, false, new Callable<FavoriteData>() {
      @Override
      public FavoriteData call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "create_at");
          final int _cursorIndexOfDemo = CursorUtil.getColumnIndexOrThrow(_cursor, "demo");
          final int _cursorIndexOfCustomer = CursorUtil.getColumnIndexOrThrow(_cursor, "customer");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfReference = CursorUtil.getColumnIndexOrThrow(_cursor, "reference");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_id");
          final FavoriteData _result;
          // LIMIT 1 leaves at most one row. With none, moveToFirst is false and the emitted value
          // is null rather than an exception, so observers must handle null.
          if(_cursor.moveToFirst()) {
            final ReferenceData _tmpReferenceData;
            if (! (_cursor.isNull(_cursorIndexOfId_1) && _cursor.isNull(_cursorIndexOfId_1) )) {
              _tmpReferenceData = new ReferenceData();
              _tmpReferenceData.setId(_cursor.getString(_cursorIndexOfId_1));
            }  else  {
              _tmpReferenceData = null;
            }
            _result = new FavoriteData();
            _result.setCreatedAt(_cursor.getString(_cursorIndexOfCreatedAt));
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDemo);
            _result.setDemo(_tmp != 0);
            _result.setCustomer(_cursor.getString(_cursorIndexOfCustomer));
            _result.setId(_cursor.getString(_cursorIndexOfId));
            _result.setReference(_cursor.getString(_cursorIndexOfReference));
            _result.setType(_cursor.getString(_cursorIndexOfType));
            _result.setUpdatedAt(_cursor.getString(_cursorIndexOfUpdatedAt));
            _result.setReferenceData(_tmpReferenceData);
          } else {
            _result = null;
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

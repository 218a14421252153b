/*
 * Implements FileManualDao against one RoomDatabase: each write binds a FileManualEntity's fields
 * to a prepared SQL statement and runs it inside its own transaction, while each read wraps a
 * pooled query in LiveData tied to the FILE_MANUAL table. The insert, update and delete adapters
 * and the clear-table statement are built once in the constructor and reused on every call. Reads
 * turn each cursor row back into an entity by looking up column indexes by name. Writes must run
 * off a suspending transaction, and column order in the SQL must match the bind indexes.
 */
package com.galrelia.smarthome.service.database.usermanual;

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

import com.galrelia.smarthome.service.model.usermanual.entity.FileManualEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class FileManualDao_Impl implements FileManualDao {
  /**
   * Database shared by every adapter and query here. It supplies the transactions around writes
   * and the invalidation tracker that drives the LiveData reads.
   */
  private final RoomDatabase __db;

  /**
   * Uses INSERT OR REPLACE, so inserting an entity whose ID already exists overwrites that row
   * instead of failing. This matches the REPLACE strategy declared in ISmartHomeDao.
   */
  private final EntityInsertionAdapter<FileManualEntity> __insertionAdapterOfFileManualEntity;

  /**
   * Deletes by ID only, so the entity's other fields do not affect which row is removed.
   */
  private final EntityDeletionOrUpdateAdapter<FileManualEntity> __deletionAdapterOfFileManualEntity;

  /**
   * Rewrites every column of the row whose ID matches the entity.
   */
  private final EntityDeletionOrUpdateAdapter<FileManualEntity> __updateAdapterOfFileManualEntity;

  /**
   * Reusable DELETE-all statement that deleteTable borrows with acquire and must hand back with
   * release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteTable;

  public FileManualDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFileManualEntity = new EntityInsertionAdapter<FileManualEntity>(__db) {
      @Override
      public String createQuery() {
        // The eight placeholders follow this column order, so bind index 1 is ID and 8 is
        // LIST_IMAGE; reordering columns here needs the same change in bind.
        return "INSERT OR REPLACE INTO `FILE_MANUAL` (`ID`,`FILE_NAME`,`CREATED_BY`,`STATUS`,`UPDATED_BY`,`CREATED_TIME`,`UPDATED_TIME`,`LIST_IMAGE`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FileManualEntity value) {
        // ID is bound as a number and never as NULL. Each string field after it becomes SQL NULL
        // when the getter returns null.
        stmt.bindLong(1, value.getId());
        if (value.getFileName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFileName());
        }
        if (value.getCreateBy() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCreateBy());
        }
        if (value.getStatus() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getStatus());
        }
        if (value.getUpdatedBy() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUpdatedBy());
        }
        if (value.getCreatedTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCreatedTime());
        }
        if (value.getUpdatedTime() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUpdatedTime());
        }
        // The image list is stored as one JSON string in LIST_IMAGE rather than in a separate
        // table.
        if (value.getListImageByJson() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getListImageByJson());
        }
      }
    };
    this.__deletionAdapterOfFileManualEntity = new EntityDeletionOrUpdateAdapter<FileManualEntity>(__db) {
      @Override
      public String createQuery() {
        // Matches on ID alone; a missing ID deletes nothing and handle returns 0.
        return "DELETE FROM `FILE_MANUAL` WHERE `ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FileManualEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfFileManualEntity = new EntityDeletionOrUpdateAdapter<FileManualEntity>(__db) {
      @Override
      public String createQuery() {
        // There are nine placeholders: eight for the new values and a ninth for the WHERE key. OR
        // ABORT cancels just this statement if it breaks a constraint.
        return "UPDATE OR ABORT `FILE_MANUAL` SET `ID` = ?,`FILE_NAME` = ?,`CREATED_BY` = ?,`STATUS` = ?,`UPDATED_BY` = ?,`CREATED_TIME` = ?,`UPDATED_TIME` = ?,`LIST_IMAGE` = ? WHERE `ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FileManualEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getFileName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFileName());
        }
        if (value.getCreateBy() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCreateBy());
        }
        if (value.getStatus() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getStatus());
        }
        if (value.getUpdatedBy() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUpdatedBy());
        }
        if (value.getCreatedTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCreatedTime());
        }
        if (value.getUpdatedTime() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUpdatedTime());
        }
        if (value.getListImageByJson() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getListImageByJson());
        }
        // The ninth parameter repeats the entity's ID, so the row is found by the same ID it is
        // set to and its ID never changes through update.
        stmt.bindLong(9, value.getId());
      }
    };
    this.__preparedStmtOfDeleteTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM FILE_MANUAL";
        return _query;
      }
    };
  }

  @Override
  public long insert(FileManualEntity device) {
    // Throws if called from inside a suspending transaction, where this blocking transaction must
    // not start.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id of the inserted row. setTransactionSuccessful is reached only if no
      // exception occurs, so endTransaction in finally commits on success and rolls back
      // otherwise.
      long _result = __insertionAdapterOfFileManualEntity.insertAndReturnId(device);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(List<FileManualEntity> device) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction: if any row fails, none of them are kept.
      __insertionAdapterOfFileManualEntity.insert(device);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(FileManualEntity device) {
    int _total = 0;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows removed, so the result is 0 when no row has that ID.
      _total +=__deletionAdapterOfFileManualEntity.handle(device);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(FileManualEntity device) {
    int _total = 0;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rows changed, 0 when no row has the entity's ID.
      _total +=__updateAdapterOfFileManualEntity.handle(device);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteTable() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally after endTransaction, so the shared
    // statement returns to its pool even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTable.acquire();
    __db.beginTransaction();
    try {
      // The count of deleted rows is discarded, so callers cannot tell an empty table from a full
      // one.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteTable.release(_stmt);
    }
  }

  @Override
  public LiveData<FileManualEntity> getFileManualEntityByNameDocument(String fileName) {
    // Same SQL as the annotation on FileManualDao, with the table and column names written out.
    final String _sql = "SELECT * FROM FILE_MANUAL where FILE_NAME =?";
    // Pooled query with one argument slot; it is bound now, once, and reused by every later re-run
    // of the LiveData.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name is bound as NULL, and in SQLite `= NULL` matches no row, so the LiveData then
    // emits null.
    if (fileName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fileName);
    }
    // Watches FILE_MANUAL: while the LiveData has an active observer, any change to that table
    // re-runs call on a background thread and emits the fresh result. The false flag runs the
    // query outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"FILE_MANUAL"}, false, new Callable<FileManualEntity>() {
      @Override
      public FileManualEntity call() throws Exception {
        // Runs the query straight on the database, without copying the cursor into memory and
        // without a cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name on each run; getColumnIndexOrThrow throws if the table lacks
          // one of them.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "FILE_NAME");
          final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "CREATED_BY");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "STATUS");
          final int _cursorIndexOfUpdatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "UPDATED_BY");
          final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "CREATED_TIME");
          final int _cursorIndexOfUpdatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "UPDATED_TIME");
          final int _cursorIndexOfListImageByJson = CursorUtil.getColumnIndexOrThrow(_cursor, "LIST_IMAGE");
          final FileManualEntity _result;
          // Only the first row is read; if several rows share this file name, the rest are
          // ignored.
          if(_cursor.moveToFirst()) {
            _result = new FileManualEntity();
            _result.setId(_cursor.getInt(_cursorIndexOfId));
            _result.setFileName(_cursor.getString(_cursorIndexOfFileName));
            _result.setCreateBy(_cursor.getString(_cursorIndexOfCreatedBy));
            _result.setStatus(_cursor.getString(_cursorIndexOfStatus));
            _result.setUpdatedBy(_cursor.getString(_cursorIndexOfUpdatedBy));
            _result.setCreatedTime(_cursor.getString(_cursorIndexOfCreatedTime));
            _result.setUpdatedTime(_cursor.getString(_cursorIndexOfUpdatedTime));
            _result.setListImageByJson(_cursor.getString(_cursorIndexOfListImageByJson));
          } else {
            // An empty result yields null rather than an empty entity.
            _result = null;
          }
          return _result;
        } finally {
          // Closed in finally so a failing setter or column lookup does not leak the cursor.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement is released only when this callable is garbage-collected, because
        // every re-run of the LiveData needs it bound.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<FileManualEntity>> getListFileManual() {
    final String _sql = "SELECT * FROM FILE_MANUAL";
    // Needs no argument slots because the query selects the whole table.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"FILE_MANUAL"}, false, new Callable<List<FileManualEntity>>() {
      @Override
      public List<FileManualEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "FILE_NAME");
          final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "CREATED_BY");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "STATUS");
          final int _cursorIndexOfUpdatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "UPDATED_BY");
          final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "CREATED_TIME");
          final int _cursorIndexOfUpdatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "UPDATED_TIME");
          final int _cursorIndexOfListImageByJson = CursorUtil.getColumnIndexOrThrow(_cursor, "LIST_IMAGE");
          // Sized to the row count up front. An empty table yields an empty list, never null.
          final List<FileManualEntity> _result = new ArrayList<FileManualEntity>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits every row once in table
          // order.
          while(_cursor.moveToNext()) {
            final FileManualEntity _item;
            _item = new FileManualEntity();
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            _item.setFileName(_cursor.getString(_cursorIndexOfFileName));
            _item.setCreateBy(_cursor.getString(_cursorIndexOfCreatedBy));
            _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
            _item.setUpdatedBy(_cursor.getString(_cursorIndexOfUpdatedBy));
            _item.setCreatedTime(_cursor.getString(_cursorIndexOfCreatedTime));
            _item.setUpdatedTime(_cursor.getString(_cursorIndexOfUpdatedTime));
            _item.setListImageByJson(_cursor.getString(_cursorIndexOfListImageByJson));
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
  public LiveData<FileManualEntity> getFileManualById(String id) {
    // Same lookup as by file name, but matched on ID.
    final String _sql = "SELECT * FROM FILE_MANUAL where ID =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id arrives as a String and is bound as text; a null id binds NULL and matches no row, so
    // null is emitted.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"FILE_MANUAL"}, false, new Callable<FileManualEntity>() {
      @Override
      public FileManualEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "FILE_NAME");
          final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "CREATED_BY");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "STATUS");
          final int _cursorIndexOfUpdatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "UPDATED_BY");
          final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "CREATED_TIME");
          final int _cursorIndexOfUpdatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "UPDATED_TIME");
          final int _cursorIndexOfListImageByJson = CursorUtil.getColumnIndexOrThrow(_cursor, "LIST_IMAGE");
          final FileManualEntity _result;
          // Only the first matching row is read.
          if(_cursor.moveToFirst()) {
            _result = new FileManualEntity();
            _result.setId(_cursor.getInt(_cursorIndexOfId));
            _result.setFileName(_cursor.getString(_cursorIndexOfFileName));
            _result.setCreateBy(_cursor.getString(_cursorIndexOfCreatedBy));
            _result.setStatus(_cursor.getString(_cursorIndexOfStatus));
            _result.setUpdatedBy(_cursor.getString(_cursorIndexOfUpdatedBy));
            _result.setCreatedTime(_cursor.getString(_cursorIndexOfCreatedTime));
            _result.setUpdatedTime(_cursor.getString(_cursorIndexOfUpdatedTime));
            _result.setListImageByJson(_cursor.getString(_cursorIndexOfListImageByJson));
          } else {
            // Emitted when no row has this ID.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released only when the LiveData's callable is collected, as in the other reads.
        _statement.release();
      }
    });
  }
}

/*
 * Stores and reads the `error_message` table through Room. It writes lists of `ErrorMessage` rows
 * with insert-or-replace inside one transaction and clears the table with a reusable DELETE
 * statement. It also exposes the whole table as `LiveData`, which re-runs the query whenever the
 * invalidation tracker reports a change to `error_message`. Writing binds the fifteen entity
 * fields to numbered placeholders, and reading rebuilds entities by looking up those same columns
 * by name and passing them to the fifteen-argument constructor, so both sides must be changed
 * together.
 */
package com.galrelia.smarthome.service.database.error;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galrelia.smarthome.service.model.error.ErrorMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class ErrorMessageDao_Impl implements ErrorMessageDao {
  /**
   * The single database handle that all three paths use; the insertion adapter and the delete
   * statement are bound to it at construction.
   */
  private final RoomDatabase __db;

  /**
   * Uses INSERT OR REPLACE, so a row that breaks a unique or primary key constraint on an existing
   * row replaces that row instead of failing the insert.
   */
  private final EntityInsertionAdapter<ErrorMessage> __insertionAdapterOfErrorMessage;

  /**
   * A DELETE statement that is compiled once and shared; each `deleteTable` call acquires it and
   * releases it afterwards.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteTable;

  public ErrorMessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfErrorMessage = new EntityInsertionAdapter<ErrorMessage>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 15 follow the column list in order, and `bind` below must use the same
        // indices, so adding a column means editing the column list, the placeholders and `bind`.
        return "INSERT OR REPLACE INTO `error_message` (`id`,`project_shortname`,`group_name`,`code`,`message`,`created_time`,`updated_time`,`created_by`,`updated_by`,`status`,`endpoint`,`method`,`error_code`,`message_vi`,`message_en`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ErrorMessage value) {
        // Each nullable field binds SQL NULL when it is null. Otherwise the Integer fields (id,
        // code, status) use `bindLong` and all the others use `bindString`.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getProject_shortname() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getProject_shortname());
        }
        if (value.getGroup_name() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGroup_name());
        }
        if (value.getCode() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getCode());
        }
        if (value.getMessage() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMessage());
        }
        if (value.getCreated_time() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCreated_time());
        }
        if (value.getUpdated_time() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUpdated_time());
        }
        if (value.getCreated_by() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getCreated_by());
        }
        if (value.getUpdated_by() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getUpdated_by());
        }
        if (value.getStatus() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getStatus());
        }
        if (value.getEndpoint() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getEndpoint());
        }
        if (value.getMethod() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getMethod());
        }
        if (value.getError_code() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getError_code());
        }
        if (value.getMessage_vi() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getMessage_vi());
        }
        if (value.getMessage_en() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getMessage_en());
        }
      }
    };
    // Holds no parameters, so the same compiled statement can be reused for every call without
    // rebinding.
    this.__preparedStmtOfDeleteTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM error_message";
        return _query;
      }
    };
  }

  /**
   * All rows go in one transaction. If any insert throws, `setTransactionSuccessful` is skipped
   * and `endTransaction` rolls back, so none of the list persists. An empty list opens and commits
   * a transaction with no inserts.
   */
  @Override
  public void insertListErrorMessage(List<ErrorMessage> listErrorMessage) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfErrorMessage.insert(listErrorMessage);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteTable() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction starts. The finally block ends the
    // transaction first and then releases the statement, so the statement returns to the pool even
    // when the delete fails.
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
  public LiveData<List<ErrorMessage>> getListErrorMessage() {
    // The query is acquired once with zero arguments and reused every time the `LiveData` re-runs
    // the callable. It is released only in `finalize`.
    final String _sql = "SELECT * FROM error_message";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches only `error_message`, and `false` means the query is not wrapped in a transaction.
    // The callable runs when the `LiveData` becomes active and again after each change to that
    // table.
    return __db.getInvalidationTracker().createLiveData(new String[]{"error_message"}, false, new Callable<List<ErrorMessage>>() {
      @Override
      public List<ErrorMessage> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name once per query run, so the `SELECT *` column
          // order does not matter. A missing column throws instead of returning -1.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectShortname = CursorUtil.getColumnIndexOrThrow(_cursor, "project_shortname");
          final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
          final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
          final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
          final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created_time");
          final int _cursorIndexOfUpdatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_time");
          final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by");
          final int _cursorIndexOfUpdatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_by");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfEndpoint = CursorUtil.getColumnIndexOrThrow(_cursor, "endpoint");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "error_code");
          final int _cursorIndexOfMessageVi = CursorUtil.getColumnIndexOrThrow(_cursor, "message_vi");
          final int _cursorIndexOfMessageEn = CursorUtil.getColumnIndexOrThrow(_cursor, "message_en");
          // Sized to the cursor's row count, so the list does not grow while rows are added.
          final List<ErrorMessage> _result = new ArrayList<ErrorMessage>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ErrorMessage _item;
            final Integer _tmpId;
            // The Integer columns are checked with `isNull` so that a stored NULL stays null
            // instead of being read as a number. The String columns rely on `getString` returning
            // null for NULL.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            final String _tmpProject_shortname;
            _tmpProject_shortname = _cursor.getString(_cursorIndexOfProjectShortname);
            final String _tmpGroup_name;
            _tmpGroup_name = _cursor.getString(_cursorIndexOfGroupName);
            final Integer _tmpCode;
            if (_cursor.isNull(_cursorIndexOfCode)) {
              _tmpCode = null;
            } else {
              _tmpCode = _cursor.getInt(_cursorIndexOfCode);
            }
            final String _tmpMessage;
            _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
            final String _tmpCreated_time;
            _tmpCreated_time = _cursor.getString(_cursorIndexOfCreatedTime);
            final String _tmpUpdated_time;
            _tmpUpdated_time = _cursor.getString(_cursorIndexOfUpdatedTime);
            final String _tmpCreated_by;
            _tmpCreated_by = _cursor.getString(_cursorIndexOfCreatedBy);
            final String _tmpUpdated_by;
            _tmpUpdated_by = _cursor.getString(_cursorIndexOfUpdatedBy);
            final Integer _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            }
            final String _tmpEndpoint;
            _tmpEndpoint = _cursor.getString(_cursorIndexOfEndpoint);
            final String _tmpMethod;
            _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
            final String _tmpError_code;
            _tmpError_code = _cursor.getString(_cursorIndexOfErrorCode);
            final String _tmpMessage_vi;
            _tmpMessage_vi = _cursor.getString(_cursorIndexOfMessageVi);
            final String _tmpMessage_en;
            _tmpMessage_en = _cursor.getString(_cursorIndexOfMessageEn);
            // Arguments follow the entity constructor's parameter order, which matches the column
            // order of the INSERT above.
            _item = new ErrorMessage(_tmpId,_tmpProject_shortname,_tmpGroup_name,_tmpCode,_tmpMessage,_tmpCreated_time,_tmpUpdated_time,_tmpCreated_by,_tmpUpdated_by,_tmpStatus,_tmpEndpoint,_tmpMethod,_tmpError_code,_tmpMessage_vi,_tmpMessage_en);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closes the cursor on both success and exception, so a mapping failure does not leak
          // it.
          _cursor.close();
        }
      }

      // Releases the shared `RoomSQLiteQuery` back to its pool only when this callable is garbage
      // collected, because every re-query reuses it until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}

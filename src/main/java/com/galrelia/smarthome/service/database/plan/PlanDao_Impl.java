/*
 * Stores and reads device schedule rows in schedule_device_table through Room, implementing the
 * PlanDao operations. The constructor builds one insert adapter, one update adapter and three
 * reusable delete statements, all on the same RoomDatabase. Each write method opens its own
 * transaction on that database and commits only if its statement runs without throwing. Reads use
 * the same two SQL queries in two forms. LiveData methods rerun their query whenever Room
 * invalidates schedule_device_table, and static methods query once on the calling thread. Every
 * read maps rows to ScheduleEntity the same way, turning stored 0/1 integers back into booleans
 * and keeping NULLs as null.
 */
package com.galrelia.smarthome.service.database.plan;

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

import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class PlanDao_Impl implements PlanDao {
  /**
   * The single database every adapter, shared statement and query below is bound to. A transaction
   * begun on it covers the adapter or statement calls made before endTransaction.
   */
  private final RoomDatabase __db;

  /**
   * Writes rows with INSERT OR REPLACE, so a row that collides with an existing key or unique
   * constraint replaces the old row instead of failing.
   */
  private final EntityInsertionAdapter<ScheduleEntity> __insertionAdapterOfScheduleEntity;

  /**
   * Rewrites a whole row located by its schedule_id. Only updateScheduleDevice uses it.
   */
  private final EntityDeletionOrUpdateAdapter<ScheduleEntity> __updateAdapterOfScheduleEntity;

  /**
   * Compiled once and handed out by acquire. Each caller must release it afterwards so the next
   * call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteDeviceScheduleById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteDeviceScheduleByIdAndChannel;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllDeviceSchedule;

  /**
   * Only builds the adapters and statement holders. No SQL is compiled here, because each
   * createQuery is called when its statement is first acquired.
   */
  public PlanDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfScheduleEntity = new EntityInsertionAdapter<ScheduleEntity>(__db) {
      @Override
      public String createQuery() {
        // The ten placeholders follow the column list in order. bind below must use the same
        // numbering, from 1 for status to 10 for active.
        return "INSERT OR REPLACE INTO `schedule_device_table` (`status`,`processing`,`schedule_id`,`device_token`,`id`,`timer`,`days`,`value`,`channel`,`active`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScheduleEntity value) {
        // Each nullable field is bound as SQL NULL when absent. Unboxing a null Integer for
        // bindLong would throw NullPointerException, and bindString does not accept null.
        if (value.getStatus() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getStatus());
        }
        // Booleans pass through an Integer: true becomes 1, false becomes 0 and null stays null,
        // so the column keeps three states. For example, processing = false is stored as 0, not
        // NULL.
        final Integer _tmp;
        if (value.getProcessing() == null) {
          _tmp = null;
        } else {
          _tmp = value.getProcessing() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        // schedule_id and id are bound as longs from their Integer values. The read methods
        // convert them back with getInt.
        if (value.getSchedule_id() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getSchedule_id());
        }
        if (value.getDevice_token() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDevice_token());
        }
        if (value.getId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getId());
        }
        if (value.getTimer() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getTimer());
        }
        if (value.getDays() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDays());
        }
        if (value.getValue() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getValue());
        }
        if (value.getChannel() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getChannel());
        }
        // active uses the same 1/0/null mapping as processing and fills the last placeholder.
        final Integer _tmp_1;
        if (value.getActive() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.getActive() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_1);
        }
      }
    };
    // Placeholders 1 to 10 are bound exactly as in the insert adapter, and the key is added at 11.
    this.__updateAdapterOfScheduleEntity = new EntityDeletionOrUpdateAdapter<ScheduleEntity>(__db) {
      @Override
      public String createQuery() {
        // The WHERE key is schedule_id, and the SET list writes schedule_id again from the same
        // field, so the key keeps its value. OR REPLACE lets the update overwrite another row it
        // would clash with on a unique constraint, instead of aborting.
        return "UPDATE OR REPLACE `schedule_device_table` SET `status` = ?,`processing` = ?,`schedule_id` = ?,`device_token` = ?,`id` = ?,`timer` = ?,`days` = ?,`value` = ?,`channel` = ?,`active` = ? WHERE `schedule_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScheduleEntity value) {
        if (value.getStatus() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getStatus());
        }
        final Integer _tmp;
        if (value.getProcessing() == null) {
          _tmp = null;
        } else {
          _tmp = value.getProcessing() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        if (value.getSchedule_id() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getSchedule_id());
        }
        if (value.getDevice_token() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDevice_token());
        }
        if (value.getId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getId());
        }
        if (value.getTimer() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getTimer());
        }
        if (value.getDays() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDays());
        }
        if (value.getValue() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getValue());
        }
        if (value.getChannel() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getChannel());
        }
        final Integer _tmp_1;
        if (value.getActive() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.getActive() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_1);
        }
        // Placeholder 11 repeats schedule_id for the WHERE clause. With schedule_id 7 the
        // statement sets schedule_id = 7 where schedule_id = 7. With a null schedule_id the clause
        // becomes schedule_id = NULL, which is never true, so no row changes.
        if (value.getSchedule_id() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getSchedule_id());
        }
      }
    };
    // Removes the rows with a given id that belong to one device token. Both values must match.
    this.__preparedStmtOfDeleteDeviceScheduleById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM schedule_device_table WHERE id = ? AND device_token = ?";
        return _query;
      }
    };
    // Narrows the previous delete by channel as well, so rows with the same id and token on other
    // channels are kept.
    this.__preparedStmtOfDeleteDeviceScheduleByIdAndChannel = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM schedule_device_table WHERE id = ? AND device_token = ? AND channel = ?";
        return _query;
      }
    };
    // Removes every schedule row of one device token, whatever its id or channel.
    this.__preparedStmtOfDeleteAllDeviceSchedule = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM schedule_device_table WHERE device_token = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertPlanDevice(final ScheduleEntity... schedule) {
    // Room throws here if the calling thread is inside a suspending transaction, where a blocking
    // write is not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All entities in the varargs array are inserted in array order inside one transaction. If
      // any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back every
      // row of the call. An empty array commits an empty transaction.
      __insertionAdapterOfScheduleEntity.insert(schedule);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction sits in finally, so the transaction is closed on success and on failure
      // alike. Leaving it open would hold the database's write lock for later callers.
      __db.endTransaction();
    }
  }

  @Override
  public void updateScheduleDevice(final ScheduleEntity schedule) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of changed rows, and that number is dropped here. Callers
      // therefore can't tell whether a row with that schedule_id existed.
      __updateAdapterOfScheduleEntity.handle(schedule);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteDeviceScheduleById(final int id, final String deviceToken) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before binding because the values are bound onto the shared
    // compiled statement. release in finally returns it for the next caller.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDeviceScheduleById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 2;
    // A null token is bound as NULL. Since device_token = NULL is never true in SQL, such a call
    // deletes nothing.
    if (deviceToken == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, deviceToken);
    }
    __db.beginTransaction();
    try {
      // The count of deleted rows is discarded, and deleting zero rows is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction and inside finally, so the statement goes back to the
      // holder even when the delete throws.
      __preparedStmtOfDeleteDeviceScheduleById.release(_stmt);
    }
  }

  @Override
  public void deleteDeviceScheduleByIdAndChannel(final int id, final String deviceToken,
      final String channel) {
    __db.assertNotSuspendingTransaction();
    // Three placeholders are filled in SQL order: id, then device token, then channel.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDeviceScheduleByIdAndChannel.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 2;
    if (deviceToken == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, deviceToken);
    }
    _argIndex = 3;
    // As with the token, a null channel matches no row, so nothing is deleted.
    if (channel == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, channel);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteDeviceScheduleByIdAndChannel.release(_stmt);
    }
  }

  @Override
  public void deleteAllDeviceSchedule(final String deviceToken) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllDeviceSchedule.acquire();
    int _argIndex = 1;
    // A null token binds NULL, which matches no row, so the call leaves the table unchanged.
    if (deviceToken == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, deviceToken);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllDeviceSchedule.release(_stmt);
    }
  }

  @Override
  public LiveData<List<ScheduleEntity>> getScheduleDeviceByDeviceToken(final String deviceToken) {
    // Rows come back sorted ascending by the timer column, as SQLite compares its stored values.
    final String _sql = "SELECT * FROM schedule_device_table WHERE device_token = ? ORDER BY timer";
    // acquire takes a pooled query object sized for one argument. It is bound once here and reused
    // every time the LiveData reruns.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceToken == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceToken);
    }
    // The LiveData watches schedule_device_table. When a write from any method above commits, the
    // invalidation tracker marks the table and the callable runs again, delivering a fresh list to
    // active observers. The false flag means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"schedule_device_table"}, false, new Callable<List<ScheduleEntity>>() {
      @Override
      public List<ScheduleEntity> call() throws Exception {
        // Runs on the database's query executor while the LiveData is observed, not on the thread
        // that called this method. false skips copying the cursor, and null means there is no
        // cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name on each run. getColumnIndexOrThrow throws
          // IllegalArgumentException if the result lacks the column.
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfProcessing = CursorUtil.getColumnIndexOrThrow(_cursor, "processing");
          final int _cursorIndexOfScheduleId = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_id");
          final int _cursorIndexOfDeviceToken = CursorUtil.getColumnIndexOrThrow(_cursor, "device_token");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTimer = CursorUtil.getColumnIndexOrThrow(_cursor, "timer");
          final int _cursorIndexOfDays = CursorUtil.getColumnIndexOrThrow(_cursor, "days");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
          final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
          // The list is presized to the row count. A token with no rows gives an empty list, never
          // null.
          final List<ScheduleEntity> _result = new ArrayList<ScheduleEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ScheduleEntity _item;
            _item = new ScheduleEntity();
            _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
            final Integer _tmp;
            // isNull is checked first because getInt on a NULL column returns 0, which would turn
            // an unknown state into false.
            if (_cursor.isNull(_cursorIndexOfProcessing)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfProcessing);
            }
            // Any nonzero stored value reads as true. For example, 1 gives true, 0 gives false and
            // NULL gives null.
            _item.setProcessing(_tmp == null ? null : _tmp != 0);
            final Integer _tmp_1;
            // The same null check applies to schedule_id and id, so a NULL key stays null instead
            // of becoming 0.
            if (_cursor.isNull(_cursorIndexOfScheduleId)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfScheduleId);
            }
            _item.setSchedule_id(_tmp_1);
            // getString returns null for a NULL column, so the string fields need no separate
            // check.
            _item.setDevice_token(_cursor.getString(_cursorIndexOfDeviceToken));
            final Integer _tmp_2;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmp_2);
            _item.setTimer(_cursor.getString(_cursorIndexOfTimer));
            _item.setDays(_cursor.getString(_cursorIndexOfDays));
            _item.setValue(_cursor.getString(_cursorIndexOfValue));
            _item.setChannel(_cursor.getString(_cursorIndexOfChannel));
            final Integer _tmp_3;
            if (_cursor.isNull(_cursorIndexOfActive)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getInt(_cursorIndexOfActive);
            }
            _item.setActive(_tmp_3 == null ? null : _tmp_3 != 0);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed on every run, but the statement is kept for later reruns.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement is returned only when the callable is garbage-collected, because
        // the LiveData may rerun the query at any time before that.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<ScheduleEntity>> getScheduleDeviceByDeviceTokenAndChannel(
      final String deviceToken, final String channel) {
    final String _sql = "SELECT * FROM schedule_device_table WHERE device_token = ? AND channel = ? ORDER BY timer";
    // Two placeholders, filled with the token first and the channel second.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (deviceToken == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceToken);
    }
    _argIndex = 2;
    if (channel == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, channel);
    }
    // Invalidation is per table, not per row. A write to any token or channel therefore triggers a
    // requery here too, and observers may receive an unchanged list.
    return __db.getInvalidationTracker().createLiveData(new String[]{"schedule_device_table"}, false, new Callable<List<ScheduleEntity>>() {
      @Override
      public List<ScheduleEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfProcessing = CursorUtil.getColumnIndexOrThrow(_cursor, "processing");
          final int _cursorIndexOfScheduleId = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_id");
          final int _cursorIndexOfDeviceToken = CursorUtil.getColumnIndexOrThrow(_cursor, "device_token");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTimer = CursorUtil.getColumnIndexOrThrow(_cursor, "timer");
          final int _cursorIndexOfDays = CursorUtil.getColumnIndexOrThrow(_cursor, "days");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
          final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
          final List<ScheduleEntity> _result = new ArrayList<ScheduleEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ScheduleEntity _item;
            _item = new ScheduleEntity();
            _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
            final Integer _tmp;
            // This row mapping repeats the one in getScheduleDeviceByDeviceToken. A change to the
            // entity's columns has to be applied to all four read methods alike.
            if (_cursor.isNull(_cursorIndexOfProcessing)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfProcessing);
            }
            _item.setProcessing(_tmp == null ? null : _tmp != 0);
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfScheduleId)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfScheduleId);
            }
            _item.setSchedule_id(_tmp_1);
            _item.setDevice_token(_cursor.getString(_cursorIndexOfDeviceToken));
            final Integer _tmp_2;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmp_2);
            _item.setTimer(_cursor.getString(_cursorIndexOfTimer));
            _item.setDays(_cursor.getString(_cursorIndexOfDays));
            _item.setValue(_cursor.getString(_cursorIndexOfValue));
            _item.setChannel(_cursor.getString(_cursorIndexOfChannel));
            final Integer _tmp_3;
            if (_cursor.isNull(_cursorIndexOfActive)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getInt(_cursorIndexOfActive);
            }
            _item.setActive(_tmp_3 == null ? null : _tmp_3 != 0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Same lifetime rule as the single-token query: the statement stays bound until this
        // callable is collected.
        _statement.release();
      }
    });
  }

  @Override
  public List<ScheduleEntity> getStaticScheduleDeviceByDeviceToken(final String deviceToken) {
    // Same SQL and row mapping as the LiveData version, but it runs once on the calling thread and
    // returns a plain list that does not follow later changes.
    final String _sql = "SELECT * FROM schedule_device_table WHERE device_token = ? ORDER BY timer";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceToken == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceToken);
    }
    // This is a blocking read, so the same suspending-transaction check as the writes applies
    // before the cursor is opened.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfProcessing = CursorUtil.getColumnIndexOrThrow(_cursor, "processing");
      final int _cursorIndexOfScheduleId = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_id");
      final int _cursorIndexOfDeviceToken = CursorUtil.getColumnIndexOrThrow(_cursor, "device_token");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTimer = CursorUtil.getColumnIndexOrThrow(_cursor, "timer");
      final int _cursorIndexOfDays = CursorUtil.getColumnIndexOrThrow(_cursor, "days");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      // An empty match returns an empty ArrayList. Callers can iterate the result without a null
      // check.
      final List<ScheduleEntity> _result = new ArrayList<ScheduleEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ScheduleEntity _item;
        _item = new ScheduleEntity();
        _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfProcessing)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfProcessing);
        }
        _item.setProcessing(_tmp == null ? null : _tmp != 0);
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfScheduleId)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfScheduleId);
        }
        _item.setSchedule_id(_tmp_1);
        _item.setDevice_token(_cursor.getString(_cursorIndexOfDeviceToken));
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmp_2);
        _item.setTimer(_cursor.getString(_cursorIndexOfTimer));
        _item.setDays(_cursor.getString(_cursorIndexOfDays));
        _item.setValue(_cursor.getString(_cursorIndexOfValue));
        _item.setChannel(_cursor.getString(_cursorIndexOfChannel));
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfActive)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfActive);
        }
        _item.setActive(_tmp_3 == null ? null : _tmp_3 != 0);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released. Nothing reuses the statement after
      // this call, so it goes straight back to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ScheduleEntity> getStaticScheduleDeviceByDeviceTokenAndChannel(
      final String deviceToken, final String channel) {
    // Token and channel must both match. A null in either binds NULL and yields an empty list.
    final String _sql = "SELECT * FROM schedule_device_table WHERE device_token = ? AND channel = ? ORDER BY timer";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (deviceToken == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceToken);
    }
    _argIndex = 2;
    if (channel == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, channel);
    }
    __db.assertNotSuspendingTransaction();
    // The query runs synchronously, without a transaction and without copying the cursor.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfProcessing = CursorUtil.getColumnIndexOrThrow(_cursor, "processing");
      final int _cursorIndexOfScheduleId = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_id");
      final int _cursorIndexOfDeviceToken = CursorUtil.getColumnIndexOrThrow(_cursor, "device_token");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTimer = CursorUtil.getColumnIndexOrThrow(_cursor, "timer");
      final int _cursorIndexOfDays = CursorUtil.getColumnIndexOrThrow(_cursor, "days");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final List<ScheduleEntity> _result = new ArrayList<ScheduleEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ScheduleEntity _item;
        _item = new ScheduleEntity();
        _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfProcessing)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfProcessing);
        }
        _item.setProcessing(_tmp == null ? null : _tmp != 0);
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfScheduleId)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfScheduleId);
        }
        _item.setSchedule_id(_tmp_1);
        _item.setDevice_token(_cursor.getString(_cursorIndexOfDeviceToken));
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmp_2);
        _item.setTimer(_cursor.getString(_cursorIndexOfTimer));
        _item.setDays(_cursor.getString(_cursorIndexOfDays));
        _item.setValue(_cursor.getString(_cursorIndexOfValue));
        _item.setChannel(_cursor.getString(_cursorIndexOfChannel));
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfActive)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfActive);
        }
        // Nonzero reads as true, zero as false and NULL as null, as in every read method here.
        _item.setActive(_tmp_3 == null ? null : _tmp_3 != 0);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and then releasing the statement in finally frees both even if the
      // mapping throws, for example on a missing column.
      _cursor.close();
      _statement.release();
    }
  }
}

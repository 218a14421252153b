/*
 * Reads and writes DeviceChartEntity rows in CHART_DEVICE_TABLE through a RoomDatabase. Inserts
 * overwrite rows with the same device token and timeQuery, deletes remove every row of one token,
 * and reads return one token's rows within an inclusive timeQuery range, newest first. The
 * entity's Date timeQuery passes through RoomDateLongConverter as a Long when bound and back to a
 * Date when read. Both writes run in database transactions, and the shared delete statement must
 * be released after each use.
 */
package com.galrelia.smarthome.service.database.origin.chart;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galrelia.smarthome.service.model.device.chart.DeviceChartEntity;
import com.galrelia.smarthome.service.model.device.chart.RoomDateLongConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChartDao_Impl implements ChartDao {
  // The insertion adapter and the shared delete statement are bound to this same database.
  private final RoomDatabase __db;

  // Built once in the constructor. It prepares the insert and binds each entity through bind
  // below.
  private final EntityInsertionAdapter<DeviceChartEntity> __insertionAdapterOfDeviceChartEntity;

  // One converter serves both directions, so bound and read timestamps use the same mapping.
  private final RoomDateLongConverter __roomDateLongConverter = new RoomDateLongConverter();

  // The statement is compiled once and reused, so each acquire must be paired with a release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteChartDataByToken;

  public ChartDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceChartEntity = new EntityInsertionAdapter<DeviceChartEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE turns a repeated (deviceToken, timeQuery) primary key into an overwrite of
        // the old row instead of a constraint failure.
        return "INSERT OR REPLACE INTO `CHART_DEVICE_TABLE` (`deviceToken`,`timeQuery`,`avgValue`,`minValue`,`maxValue`,`eventTime`,`minTime`,`maxTime`,`counts`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceChartEntity value) {
        // Parameter indexes 1 to 9 follow the column order in createQuery, so changing one
        // requires changing the other.
        if (value.getDeviceToken() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDeviceToken());
        }
        final Long _tmp;
        // A null Long from the converter is bound as SQL NULL, not as a number.
        _tmp = __roomDateLongConverter.dateToTimestamp(value.getTimeQuery());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        // Float fields are widened to double for the REAL columns.
        stmt.bindDouble(3, value.getAvgValue());
        stmt.bindDouble(4, value.getMinValue());
        stmt.bindDouble(5, value.getMaxValue());
        if (value.getEventTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getEventTime());
        }
        if (value.getMinTime() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getMinTime());
        }
        if (value.getMaxTime() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getMaxTime());
        }
        stmt.bindLong(9, value.getCounts());
      }
    };
    this.__preparedStmtOfDeleteChartDataByToken = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite matches table names without regard to case, so this lowercase name refers to
        // CHART_DEVICE_TABLE.
        final String _query = "DELETE FROM chart_device_table WHERE deviceToken = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertChartData(DeviceChartEntity... chartData) {
    // One transaction covers the whole varargs batch. If any row fails, endTransaction runs
    // without success being set and rolls back the rows already inserted.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDeviceChartEntity.insert(chartData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteChartDataByToken(String deviceToken) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before binding. The finally block releases it even when the delete
    // throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteChartDataByToken.acquire();
    int _argIndex = 1;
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
      __preparedStmtOfDeleteChartDataByToken.release(_stmt);
    }
  }

  @Override
  public List<DeviceChartEntity> getChartDataByIntevalOfTime(String deviceToken, long startTime,
      long endTime) {
    // BETWEEN includes both bounds: with start 1000 and end 2000, rows at 1000 and at 2000 are
    // returned. The bounds are compared against the stored Long values, so they must use the same
    // units the converter writes.
    final String _sql = "SELECT * FROM chart_device_table WHERE deviceToken = ? AND timeQuery BETWEEN ? AND ? ORDER BY timeQuery DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (deviceToken == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceToken);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endTime);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved by name once, before the loop. A missing column throws instead
      // of producing misread rows.
      final int _cursorIndexOfDeviceToken = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceToken");
      final int _cursorIndexOfTimeQuery = CursorUtil.getColumnIndexOrThrow(_cursor, "timeQuery");
      final int _cursorIndexOfAvgValue = CursorUtil.getColumnIndexOrThrow(_cursor, "avgValue");
      final int _cursorIndexOfMinValue = CursorUtil.getColumnIndexOrThrow(_cursor, "minValue");
      final int _cursorIndexOfMaxValue = CursorUtil.getColumnIndexOrThrow(_cursor, "maxValue");
      final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "eventTime");
      final int _cursorIndexOfMinTime = CursorUtil.getColumnIndexOrThrow(_cursor, "minTime");
      final int _cursorIndexOfMaxTime = CursorUtil.getColumnIndexOrThrow(_cursor, "maxTime");
      final int _cursorIndexOfCounts = CursorUtil.getColumnIndexOrThrow(_cursor, "counts");
      // The list is presized to the cursor's row count.
      final List<DeviceChartEntity> _result = new ArrayList<DeviceChartEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DeviceChartEntity _item;
        _item = new DeviceChartEntity();
        final String _tmpDeviceToken;
        _tmpDeviceToken = _cursor.getString(_cursorIndexOfDeviceToken);
        _item.setDeviceToken(_tmpDeviceToken);
        final Long _tmp;
        // NULL is checked before getLong, so the converter receives null rather than a number.
        if (_cursor.isNull(_cursorIndexOfTimeQuery)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfTimeQuery);
        }
        final Date _tmpTimeQuery;
        _tmpTimeQuery = __roomDateLongConverter.fromTimestamp(_tmp);
        _item.setTimeQuery(_tmpTimeQuery);
        final float _tmpAvgValue;
        // REAL values are read as float, narrowing the stored double.
        _tmpAvgValue = _cursor.getFloat(_cursorIndexOfAvgValue);
        _item.setAvgValue(_tmpAvgValue);
        final float _tmpMinValue;
        _tmpMinValue = _cursor.getFloat(_cursorIndexOfMinValue);
        _item.setMinValue(_tmpMinValue);
        final float _tmpMaxValue;
        _tmpMaxValue = _cursor.getFloat(_cursorIndexOfMaxValue);
        _item.setMaxValue(_tmpMaxValue);
        final String _tmpEventTime;
        _tmpEventTime = _cursor.getString(_cursorIndexOfEventTime);
        _item.setEventTime(_tmpEventTime);
        final String _tmpMinTime;
        _tmpMinTime = _cursor.getString(_cursorIndexOfMinTime);
        _item.setMinTime(_tmpMinTime);
        final String _tmpMaxTime;
        _tmpMaxTime = _cursor.getString(_cursorIndexOfMaxTime);
        _item.setMaxTime(_tmpMaxTime);
        final int _tmpCounts;
        _tmpCounts = _cursor.getInt(_cursorIndexOfCounts);
        _item.setCounts(_tmpCounts);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query object released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}

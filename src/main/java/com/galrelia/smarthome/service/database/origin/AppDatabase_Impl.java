/*
 * Implements a Room database over the single table CHART_DEVICE_TABLE at schema version 1.
 * createOpenHelper hands Room a delegate that creates, drops and validates that table and runs the
 * registered callbacks on create, open and destructive migration. onOpen stores the opened
 * database and starts the invalidation tracker, which createInvalidationTracker builds to watch
 * only the chart table. getChartDao lazily builds one ChartDao_Impl that every caller shares, and
 * clearAllTables empties the table in a transaction before checkpointing and vacuuming the file.
 */
package com.galrelia.smarthome.service.database.origin;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.galrelia.smarthome.service.database.origin.chart.ChartDao;
import com.galrelia.smarthome.service.database.origin.chart.ChartDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so that the unlocked read in getChartDao sees a fully built DAO once another thread
  // has published it.
  private volatile ChartDao _chartDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's argument is the schema version, and the first hash passed after the delegate
    // is the same value createAllTables writes into room_master_table. This lets Room tell whether
    // an existing file matches this schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The composite primary key allows at most one row per (deviceToken, timeQuery) pair.
        // ChartDao's INSERT OR REPLACE depends on this key to overwrite a repeated pair.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CHART_DEVICE_TABLE` (`deviceToken` TEXT NOT NULL, `timeQuery` INTEGER NOT NULL, `avgValue` REAL NOT NULL, `minValue` REAL NOT NULL, `maxValue` REAL NOT NULL, `eventTime` TEXT NOT NULL, `minTime` TEXT NOT NULL, `maxTime` TEXT NOT NULL, `counts` INTEGER NOT NULL, PRIMARY KEY(`deviceToken`, `timeQuery`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps exactly one identity row under the fixed id, even when tables
        // are recreated.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7adfa948e5c955938fd932f58d4d0176')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the chart table is dropped. The callbacks are told afterwards, so they see a
        // database with no chart table.
        _db.execSQL("DROP TABLE IF EXISTS `CHART_DEVICE_TABLE`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored before the tracker and the callbacks run, so both work against
        // the open connection.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The expected schema must mirror the CREATE statement. Positions 1 and 2 mark deviceToken
        // and timeQuery as the primary key in that order, 0 marks a non-key column, and every
        // column is NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsCHARTDEVICETABLE = new HashMap<String, TableInfo.Column>(9);
        _columnsCHARTDEVICETABLE.put("deviceToken", new TableInfo.Column("deviceToken", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCHARTDEVICETABLE.put("timeQuery", new TableInfo.Column("timeQuery", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCHARTDEVICETABLE.put("avgValue", new TableInfo.Column("avgValue", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCHARTDEVICETABLE.put("minValue", new TableInfo.Column("minValue", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCHARTDEVICETABLE.put("maxValue", new TableInfo.Column("maxValue", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCHARTDEVICETABLE.put("eventTime", new TableInfo.Column("eventTime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCHARTDEVICETABLE.put("minTime", new TableInfo.Column("minTime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCHARTDEVICETABLE.put("maxTime", new TableInfo.Column("maxTime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCHARTDEVICETABLE.put("counts", new TableInfo.Column("counts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCHARTDEVICETABLE = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCHARTDEVICETABLE = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCHARTDEVICETABLE = new TableInfo("CHART_DEVICE_TABLE", _columnsCHARTDEVICETABLE, _foreignKeysCHARTDEVICETABLE, _indicesCHARTDEVICETABLE);
        final TableInfo _existingCHARTDEVICETABLE = TableInfo.read(_db, "CHART_DEVICE_TABLE");
        // If the table read from disk differs in any column, key, foreign key or index, the result
        // is invalid and its message prints both the expected and the found schema.
        if (!_infoCHARTDEVICETABLE.equals(_existingCHARTDEVICETABLE)) {
          return new RoomOpenHelper.ValidationResult(false, "CHART_DEVICE_TABLE(com.galrelia.smarthome.service.model.device.chart.DeviceChartEntity).\n"
                  + " Expected:\n" + _infoCHARTDEVICETABLE + "\n"
                  + " Found:\n" + _existingCHARTDEVICETABLE);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7adfa948e5c955938fd932f58d4d0176", "0a3d451e22cec5a7eb1146b89a3ecf66");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper comes from the configured factory, so the callback above runs only when the
    // database is actually opened.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the chart table is tracked, with no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "CHART_DEVICE_TABLE");
  }

  @Override
  public void clearAllTables() {
    // Clearing on the main thread is refused before any work starts.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `CHART_DEVICE_TABLE`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run after endTransaction, and VACUUM runs only when no outer
      // transaction is still open, because SQLite rejects VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ChartDao getChartDao() {
    // This fast path takes no lock. The check is repeated inside the lock so that two racing
    // threads still create only one DAO.
    if (_chartDao != null) {
      return _chartDao;
    } else {
      synchronized(this) {
        if(_chartDao == null) {
          _chartDao = new ChartDao_Impl(this);
        }
        return _chartDao;
      }
    }
  }
}

/*
 * Builds and checks the SQLite schema behind PlanAppDatabase, tracks writes to its table and hands
 * out one shared PlanDao. Room calls createOpenHelper, whose delegate creates tables on first open
 * and validates them against the expected columns, and it calls createInvalidationTracker.
 * clearAllTables and getPlanDao serve callers once the database is open.
 */
package com.galrelia.smarthome.service.database.plan;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Opens the plan database at schema version 1 with the one table schedule_device_table that
 * PlanDao_Impl reads and writes, keyed by schedule_id. PlanAppDatabase registers no callbacks.
 */
public final class PlanAppDatabase_Impl extends PlanAppDatabase {
  /**
   * RoomOpenHelper compares this with the hash stored in room_master_table when the database
   * opens; the same value is passed as the legacy hash too.
   */
  private static final String IDENTITY_HASH = "5c1a4e0d8f2b6a7e9d3c1b0a4f6e8d2c";

  /**
   * Volatile, so the unlocked read in getPlanDao sees a DAO that another thread has finished
   * building.
   */
  private volatile PlanDao _planDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // schedule_id is the only key column, and no column carries NOT NULL, which matches the
        // notNull false flags checked in onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `schedule_device_table` (`status` TEXT, `processing` INTEGER, `schedule_id` INTEGER, `device_token` TEXT, `id` INTEGER, `timer` TEXT, `days` TEXT, `value` TEXT, `channel` TEXT, `active` INTEGER, PRIMARY KEY(`schedule_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Storing the hash at creation lets later opens detect a schema that no longer matches
        // this code.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5c1a4e0d8f2b6a7e9d3c1b0a4f6e8d2c')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the entity table is dropped; createAllTables rebuilds it afterwards when
        // destructive fallback applies.
        _db.execSQL("DROP TABLE IF EXISTS `schedule_device_table`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeping the open handle and starting the tracker here lets observers of
        // schedule_device_table learn of later writes.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The map is rebuilt column by column to form the expected schema; its capacity of 10
        // equals the column count.
        final HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(10);
        _columns.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("processing", new TableInfo.Column("processing", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Primary-key position 1 marks schedule_id as the key column; every other column has
        // position 0.
        _columns.put("schedule_id", new TableInfo.Column("schedule_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("device_token", new TableInfo.Column("device_token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("id", new TableInfo.Column("id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("timer", new TableInfo.Column("timer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("days", new TableInfo.Column("days", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("channel", new TableInfo.Column("channel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("active", new TableInfo.Column("active", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _info = new TableInfo("schedule_device_table", _columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existing = TableInfo.read(_db, "schedule_device_table");
        // Any difference in a column's name, type, nullability or key position, or in foreign keys
        // or indices, fails the check, and the message prints the expected and found table side by
        // side.
        if (!_info.equals(_existing)) {
          return new RoomOpenHelper.ValidationResult(false, "schedule_device_table(com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleEntity).\n"
                  + " Expected:\n" + _info + "\n"
                  + " Found:\n" + _existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The name is the file name the builder received, here plan_database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The shadow-table and view maps are empty, so only direct writes to schedule_device_table
    // notify observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "schedule_device_table");
  }

  @Override
  public void clearAllTables() {
    // This throws if called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs inside a transaction, so the table empties completely or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `schedule_device_table`");
      super.setTransactionSuccessful();
    } finally {
      // The checkpoint flushes the write-ahead log into the main file. VACUUM cannot run inside a
      // transaction, so it is skipped when an outer transaction is still open.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public PlanDao getPlanDao() {
    // The unlocked check serves the common case; the locked recheck makes concurrent first callers
    // share one PlanDao_Impl.
    if (_planDao != null) {
      return _planDao;
    }
    synchronized (this) {
      if (_planDao == null) {
        _planDao = new PlanDao_Impl(this);
      }
      return _planDao;
    }
  }
}

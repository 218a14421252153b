/*
 * Implements the thing database by creating, dropping and validating the single `thing` table
 * through an open-helper delegate, then wiring change tracking and a lazily built DAO to it. On
 * first open the delegate creates the table and writes the identity hash row. On each open it
 * stores the connection and starts the invalidation tracker before running registered callbacks.
 * The tracker watches `thing`, which lets LiveData queries re-run after writes.
 */
package com.galrelia.smarthome.service.database.thing;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ThingDatabase_Impl extends ThingDatabase {
  // Volatile so the unlocked first check in thingsDao sees a fully built DAO that another thread
  // published.
  private volatile ThingsDao _thingsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1; the first hash string passed after the delegate is the same value that
    // createAllTables stores in room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column order and nullability must agree with onValidateSchema and with the bind order in
        // ThingsDao_Impl; only `id` is NOT NULL, and it is the sole primary key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `thing` (`uid` TEXT, `thing_type_uid` TEXT, `id` TEXT NOT NULL, `label` TEXT, `bridge_uid` TEXT, `config_hardwareid` TEXT, `config_ir_type` TEXT, `config_ir_model` TEXT, `config_parent_uid` TEXT, `config_item_name` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6dbe02691505f1b4e20cc3e90a035308')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the `thing` table is dropped, and callbacks learn of the destructive migration
        // after the drop.
        _db.execSQL("DROP TABLE IF EXISTS `thing`");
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
        // The connection is stored and the tracker initialized before user callbacks run, so
        // callbacks that query or observe see a ready database.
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
      protected RoomOpenHelper.ValidationResult onValidateSchema(
          SupportSQLiteDatabase _db) {
        // The expected layout mirrors createAllTables: ten TEXT columns, with `id` alone marked
        // not null at primary-key position 1, and no foreign keys or indices.
        final HashMap<String, TableInfo.Column> _columnsThing = new HashMap<String, TableInfo.Column>(10);
        _columnsThing.put("uid", new TableInfo.Column("uid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThing.put("thing_type_uid", new TableInfo.Column("thing_type_uid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThing.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThing.put("label", new TableInfo.Column("label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThing.put("bridge_uid", new TableInfo.Column("bridge_uid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThing.put("config_hardwareid", new TableInfo.Column("config_hardwareid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThing.put("config_ir_type", new TableInfo.Column("config_ir_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThing.put("config_ir_model", new TableInfo.Column("config_ir_model", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThing.put("config_parent_uid", new TableInfo.Column("config_parent_uid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThing.put("config_item_name", new TableInfo.Column("config_item_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysThing = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesThing = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoThing = new TableInfo("thing", _columnsThing, _foreignKeysThing, _indicesThing);
        final TableInfo _existingThing = TableInfo.read(_db, "thing");
        // Any difference, such as an extra column or `label` becoming NOT NULL, gives a failed
        // result whose message shows both the expected and the found layouts.
        if (! _infoThing.equals(_existingThing)) {
          return new RoomOpenHelper.ValidationResult(false, "thing(com.galrelia.smarthome.service.model.thing.ThingInfo).\n"
                  + " Expected:\n" + _infoThing + "\n"
                  + " Found:\n" + _existingThing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "6dbe02691505f1b4e20cc3e90a035308", "ebcca598b3d9574c35e085f80967f2b9");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only `thing` is tracked, with no shadow or view tables, so every change notification
    // concerns that one table.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "thing");
  }

  @Override
  public void clearAllTables() {
    // Rejects calls from the main thread, since the delete, checkpoint and vacuum below all do
    // disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `thing`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run after the transaction ends, and VACUUM is skipped while an
      // outer transaction is still open because SQLite will not vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ThingsDao thingsDao() {
    // The fast path skips the lock once the DAO exists, and the second check under the lock stops
    // two racing threads from building two instances.
    if (_thingsDao != null) {
      return _thingsDao;
    } else {
      synchronized(this) {
        if(_thingsDao == null) {
          _thingsDao = new ThingsDao_Impl(this);
        }
        return _thingsDao;
      }
    }
  }
}

/*
 * Builds the Room-backed SQLite database that holds the mode_area and favorite_data tables.
 * createOpenHelper wraps a RoomOpenHelper delegate that creates, drops, validates and opens both
 * tables, and passes that callback to the open-helper factory from the configuration. When the
 * database opens, it stores the live handle and starts an invalidation tracker that watches both
 * tables, so observers of those tables can be told of changes. clearAllTables empties both tables
 * in one transaction, then checkpoints and vacuums. The two DAO accessors each build their DAO
 * lazily, once per database instance, and share it across threads.
 */
package com.galrelia.smarthome.service.database.mode;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class ModeDatabase_Impl extends ModeDatabase {
  /**
   * Filled lazily by modeDao(). It is volatile so the unlocked null check in that method sees a
   * fully built instance written by another thread.
   */
  private volatile ModeDao _modeDao;

  /**
   * Filled lazily by favDao(), using the same double-checked pattern as _modeDao.
   */
  private volatile FavouriteDataDao _favouriteDataDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 2 goes to the delegate, and RoomOpenHelper compares it with the version
    // stored in the file to choose between create, migrate or destructive recreate. The two hash
    // strings passed after the delegate are the identity hash and a legacy hash, checked against
    // the one stored in room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // This column list must match onValidateSchema exactly. id is the TEXT primary key, demo
        // and isPending are NOT NULL integers, and every other column is nullable TEXT.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mode_area` (`id` TEXT NOT NULL, `demo` INTEGER NOT NULL, `name` TEXT, `customer_token` TEXT, `home_token` TEXT, `image_url` TEXT, `image_id` TEXT, `background_color` TEXT, `commands` TEXT, `syncId` TEXT, `gatewayId` TEXT, `isPending` INTEGER NOT NULL, `state` TEXT, `coordinator_type` TEXT, `assignment_id_coordinator` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `favorite_data` (`create_at` TEXT, `demo` INTEGER NOT NULL, `customer` TEXT, `id` TEXT NOT NULL, `reference` TEXT, `type` TEXT, `updated_at` TEXT, `ref_id` TEXT, PRIMARY KEY(`id`))");
        // room_master_table keeps a single row keyed 42 that holds the schema identity hash.
        // RoomOpenHelper reads this row on later opens to detect a file whose schema no longer
        // matches this code.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3180d896cfffce9e7479288d02f817a3')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // room_master_table is left in place here, and the INSERT OR REPLACE in createAllTables
        // later overwrites its row.
        _db.execSQL("DROP TABLE IF EXISTS `mode_area`");
        _db.execSQL("DROP TABLE IF EXISTS `favorite_data`");
        // Registered callbacks hear of the data loss only after both tables are gone. mCallbacks
        // is null when no callbacks were added, so it is checked first.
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
        // The handle is stored and the tracker set up before user callbacks run, so a callback
        // that writes either table already has its changes tracked.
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
        // Runs before any migration step and clears full-text-search sync triggers from the file.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Rebuilds the expected layout of mode_area and compares it with what TableInfo.read finds
        // in the file. Any difference in name, type, nullability or primary-key position fails
        // validation, and the message shows both layouts. The initial capacity of 15 matches the
        // column count.
        final HashMap<String, TableInfo.Column> _columnsModeArea = new HashMap<String, TableInfo.Column>(15);
        // The fourth argument is the column's position in the primary key. Here 1 makes id the
        // only key column, and 0 elsewhere means the column is not part of the key.
        _columnsModeArea.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModeArea.put("demo", new TableInfo.Column("demo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModeArea.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModeArea.put("customer_token", new TableInfo.Column("customer_token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModeArea.put("home_token", new TableInfo.Column("home_token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModeArea.put("image_url", new TableInfo.Column("image_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModeArea.put("image_id", new TableInfo.Column("image_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModeArea.put("background_color", new TableInfo.Column("background_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModeArea.put("commands", new TableInfo.Column("commands", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModeArea.put("syncId", new TableInfo.Column("syncId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModeArea.put("gatewayId", new TableInfo.Column("gatewayId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModeArea.put("isPending", new TableInfo.Column("isPending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModeArea.put("state", new TableInfo.Column("state", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModeArea.put("coordinator_type", new TableInfo.Column("coordinator_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModeArea.put("assignment_id_coordinator", new TableInfo.Column("assignment_id_coordinator", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysModeArea = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesModeArea = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoModeArea = new TableInfo("mode_area", _columnsModeArea, _foreignKeysModeArea, _indicesModeArea);
        final TableInfo _existingModeArea = TableInfo.read(_db, "mode_area");
        // Validation stops at the first table that differs, so when mode_area fails, favorite_data
        // is never checked.
        if (! _infoModeArea.equals(_existingModeArea)) {
          return new RoomOpenHelper.ValidationResult(false, "mode_area(com.galrelia.smarthome.service.model.mode.ModeHomeInfo).\n"
                  + " Expected:\n" + _infoModeArea + "\n"
                  + " Found:\n" + _existingModeArea);
        }
        // Runs the same check for favorite_data: 8 columns, id again the single primary-key
        // column, and no foreign keys or indices.
        final HashMap<String, TableInfo.Column> _columnsFavoriteData = new HashMap<String, TableInfo.Column>(8);
        _columnsFavoriteData.put("create_at", new TableInfo.Column("create_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavoriteData.put("demo", new TableInfo.Column("demo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavoriteData.put("customer", new TableInfo.Column("customer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavoriteData.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavoriteData.put("reference", new TableInfo.Column("reference", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavoriteData.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavoriteData.put("updated_at", new TableInfo.Column("updated_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavoriteData.put("ref_id", new TableInfo.Column("ref_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFavoriteData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFavoriteData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFavoriteData = new TableInfo("favorite_data", _columnsFavoriteData, _foreignKeysFavoriteData, _indicesFavoriteData);
        final TableInfo _existingFavoriteData = TableInfo.read(_db, "favorite_data");
        if (! _infoFavoriteData.equals(_existingFavoriteData)) {
          return new RoomOpenHelper.ValidationResult(false, "favorite_data(com.galrelia.smarthome.service.model.mode.FavoriteData).\n"
                  + " Expected:\n" + _infoFavoriteData + "\n"
                  + " Found:\n" + _existingFavoriteData);
        }
        // Reached only when both tables match their expected layouts.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3180d896cfffce9e7479288d02f817a3", "ebfb53f62132bb17882b72d52d053f53");
    // The helper takes the context and database name from the configuration, with the
    // RoomOpenHelper above as its callback, so every create, upgrade and open event passes through
    // the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty, meaning no shadow tables and no views, so only the two named tables
    // feed change notifications to observed queries.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "mode_area","favorite_data");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because deleting, checkpointing and vacuuming all do disk
    // work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs run in one transaction, so either both tables are emptied or, if one
      // statement throws, neither change is kept.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `mode_area`");
      _db.execSQL("DELETE FROM `favorite_data`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This sits in finally, so the write-ahead log is checkpointed even after a failed delete.
      // The cursor is closed at once because only the side effect is wanted. VACUUM is skipped
      // while an outer transaction is still open, since SQLite cannot vacuum inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ModeDao modeDao() {
    // Fast path without locking. The second null check inside the lock stops two threads that both
    // saw null from each building a DAO.
    if (_modeDao != null) {
      return _modeDao;
    } else {
      synchronized(this) {
        if(_modeDao == null) {
          _modeDao = new ModeDao_Impl(this);
        }
        return _modeDao;
      }
    }
  }

  @Override
  public FavouriteDataDao favDao() {
    // Uses the same double-checked creation as modeDao(), locking on the same database instance.
    if (_favouriteDataDao != null) {
      return _favouriteDataDao;
    } else {
      synchronized(this) {
        if(_favouriteDataDao == null) {
          _favouriteDataDao = new FavouriteDataDao_Impl(this);
        }
        return _favouriteDataDao;
      }
    }
  }
}

/*
 * Defines the Room database behind five tables: infrared device types, infrared brands, infrared
 * code sets, icon device types and error messages. createOpenHelper wraps a RoomOpenHelper whose
 * delegate creates, drops and checks those tables and passes lifecycle events on to any registered
 * callbacks; the configured factory then builds the SQLite helper around it.
 * createInvalidationTracker watches the same five tables so observers learn of writes. Each DAO
 * accessor builds its implementation once, on first call, and caches it. clearAllTables empties
 * every table in one transaction, then checkpoints and vacuums. A table name added or changed must
 * be changed alike in the create, drop, validate, tracker and clear steps.
 */
package com.galrelia.smarthome.service.database.infrared;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.galrelia.smarthome.service.database.deviceType.IconDeviceTypeDao;
import com.galrelia.smarthome.service.database.deviceType.IconDeviceTypeDao_Impl;
import com.galrelia.smarthome.service.database.error.ErrorMessageDao;
import com.galrelia.smarthome.service.database.error.ErrorMessageDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Each DAO field starts null and is set at most once, by its accessor, after which every caller
 * shares that instance.
 */
public final class DeviceInfraredDatabase_Impl extends DeviceInfraredDatabase {
  /**
   * The DAO fields are volatile so a thread reading one outside the lock, in the accessor's fast
   * path, sees an instance that was fully built inside the synchronized block.
   */
  private volatile DeviceBrandDao _deviceBrandDao;

  private volatile DeviceCodeSetDao _deviceCodeSetDao;

  private volatile DeviceTypeDao _deviceTypeDao;

  private volatile IconDeviceTypeDao _iconDeviceTypeDao;

  private volatile ErrorMessageDao _errorMessageDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) sets schema version 1. The first string after the delegate is the same literal
    // that createAllTables writes to room_master_table; Room compares the stored value with it
    // when an existing file is opened, so the two must stay identical.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Runs when the file is first created and after dropAllTables. Every column type and NOT
        // NULL flag here must equal its entry in onValidateSchema, or validation fails on the next
        // open. AUTOINCREMENT keeps SQLite from reusing the id of a deleted row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `infrared_type` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `typeName` TEXT, `imageUrl` TEXT, `icon1D` TEXT, `icon2DOff` TEXT, `icon2DOn` TEXT, `icon3DOff` TEXT, `icon3DOn` TEXT, `iconOnOff` TEXT, `typeCode` TEXT, `isDisplayed` INTEGER NOT NULL)");
        // The primary key is the text id declared NOT NULL, so a brand row can't be inserted
        // without an id; an insert with an existing id hits the key constraint.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `infrared_brand` (`brand` TEXT, `brandName` TEXT, `id` TEXT NOT NULL, `type` TEXT, `brandId` TEXT, `isDisplayed` INTEGER NOT NULL, `brandCode` TEXT, `isTrusted` INTEGER NOT NULL, `fromUser` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // code_name is the key here, not id, which is nullable and carries no uniqueness rule.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `infrared_codeset` (`code_name` TEXT NOT NULL, `device_brand_id` TEXT, `id` TEXT, `isTrusted` INTEGER NOT NULL, `isDisplay` INTEGER NOT NULL, `fromUser` INTEGER NOT NULL, `meta_toggle` INTEGER, PRIMARY KEY(`code_name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `icon_device_types` (`deviceTypeToken` TEXT NOT NULL, `token` TEXT, `name` TEXT, `description` TEXT, `parentDeviceTypeToken` TEXT, `imageUrl` TEXT, `icon` TEXT, `icon1D` TEXT, `icon2DOff` TEXT, `icon2DOn` TEXT, `icon3DOff` TEXT, `icon3DOn` TEXT, `iconOnOff` TEXT, `backgroundColor` TEXT, `foregroundColor` TEXT, `borderColor` TEXT, PRIMARY KEY(`deviceTypeToken`))");
        // id is INTEGER PRIMARY KEY without NOT NULL, so in SQLite it aliases the rowid: inserting
        // a null id gets a new value assigned rather than failing.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `error_message` (`id` INTEGER, `project_shortname` TEXT, `group_name` TEXT, `code` INTEGER, `message` TEXT, `created_time` TEXT, `updated_time` TEXT, `created_by` TEXT, `updated_by` TEXT, `status` INTEGER, `endpoint` TEXT, `method` TEXT, `error_code` TEXT, `message_vi` TEXT, `message_en` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps room_master_table to one row for this key, even if this step
        // runs again after a destructive migration.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'df8537f2cbc1f8445470f3ea7d6b079a')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the five entity tables; room_master_table is left in place and rewritten when
        // createAllTables runs.
        _db.execSQL("DROP TABLE IF EXISTS `infrared_type`");
        _db.execSQL("DROP TABLE IF EXISTS `infrared_brand`");
        _db.execSQL("DROP TABLE IF EXISTS `infrared_codeset`");
        _db.execSQL("DROP TABLE IF EXISTS `icon_device_types`");
        _db.execSQL("DROP TABLE IF EXISTS `error_message`");
        // Callbacks hear of the destructive migration only after the drops are done; mCallbacks is
        // null when none were registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Forwards to callbacks once the tables exist, so a callback may insert seed rows here.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored and the invalidation tracker is set up on it before callbacks
        // run, so a callback that queries or writes during onOpen already has change tracking in
        // place.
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
        // DBUtil removes full-text-search sync triggers before migrations run; none of the five
        // tables here is declared as a full-text table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Capacity 11 matches the column count of infrared_type.
        final HashMap<String, TableInfo.Column> _columnsInfraredType = new HashMap<String, TableInfo.Column>(11);
        // id: INTEGER, not null, first primary-key column, matching the NOT NULL AUTOINCREMENT key
        // in createAllTables.
        _columnsInfraredType.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredType.put("typeName", new TableInfo.Column("typeName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredType.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredType.put("icon1D", new TableInfo.Column("icon1D", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredType.put("icon2DOff", new TableInfo.Column("icon2DOff", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredType.put("icon2DOn", new TableInfo.Column("icon2DOn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredType.put("icon3DOff", new TableInfo.Column("icon3DOff", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredType.put("icon3DOn", new TableInfo.Column("icon3DOn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredType.put("iconOnOff", new TableInfo.Column("iconOnOff", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredType.put("typeCode", new TableInfo.Column("typeCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredType.put("isDisplayed", new TableInfo.Column("isDisplayed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys or indices are expected, so an index added to the table in the file
        // alone would make the comparison fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysInfraredType = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesInfraredType = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoInfraredType = new TableInfo("infrared_type", _columnsInfraredType, _foreignKeysInfraredType, _indicesInfraredType);
        // If the table is missing, the TableInfo read back has no columns, which never equals the
        // expected one, so validation reports it rather than throwing.
        final TableInfo _existingInfraredType = TableInfo.read(_db, "infrared_type");
        if (!_infoInfraredType.equals(_existingInfraredType)) {
          return new RoomOpenHelper.ValidationResult(false, "infrared_type(com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType).\n"
                  + " Expected:\n" + _infoInfraredType + "\n"
                  + " Found:\n" + _existingInfraredType);
        }
        // Same check for infrared_brand: nine columns, text id as the only primary-key column.
        final HashMap<String, TableInfo.Column> _columnsInfraredBrand = new HashMap<String, TableInfo.Column>(9);
        _columnsInfraredBrand.put("brand", new TableInfo.Column("brand", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredBrand.put("brandName", new TableInfo.Column("brandName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredBrand.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredBrand.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredBrand.put("brandId", new TableInfo.Column("brandId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredBrand.put("isDisplayed", new TableInfo.Column("isDisplayed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredBrand.put("brandCode", new TableInfo.Column("brandCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredBrand.put("isTrusted", new TableInfo.Column("isTrusted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredBrand.put("fromUser", new TableInfo.Column("fromUser", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInfraredBrand = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesInfraredBrand = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoInfraredBrand = new TableInfo("infrared_brand", _columnsInfraredBrand, _foreignKeysInfraredBrand, _indicesInfraredBrand);
        final TableInfo _existingInfraredBrand = TableInfo.read(_db, "infrared_brand");
        if (!_infoInfraredBrand.equals(_existingInfraredBrand)) {
          return new RoomOpenHelper.ValidationResult(false, "infrared_brand(com.galrelia.smarthome.service.model.device.infrared.InfraredTypeBrand).\n"
                  + " Expected:\n" + _infoInfraredBrand + "\n"
                  + " Found:\n" + _existingInfraredBrand);
        }
        // Same check for infrared_codeset: code_name at primary-key position 1, id a plain
        // nullable column.
        final HashMap<String, TableInfo.Column> _columnsInfraredCodeset = new HashMap<String, TableInfo.Column>(7);
        _columnsInfraredCodeset.put("code_name", new TableInfo.Column("code_name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredCodeset.put("device_brand_id", new TableInfo.Column("device_brand_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredCodeset.put("id", new TableInfo.Column("id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredCodeset.put("isTrusted", new TableInfo.Column("isTrusted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredCodeset.put("isDisplay", new TableInfo.Column("isDisplay", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredCodeset.put("fromUser", new TableInfo.Column("fromUser", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfraredCodeset.put("meta_toggle", new TableInfo.Column("meta_toggle", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInfraredCodeset = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesInfraredCodeset = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoInfraredCodeset = new TableInfo("infrared_codeset", _columnsInfraredCodeset, _foreignKeysInfraredCodeset, _indicesInfraredCodeset);
        final TableInfo _existingInfraredCodeset = TableInfo.read(_db, "infrared_codeset");
        if (!_infoInfraredCodeset.equals(_existingInfraredCodeset)) {
          return new RoomOpenHelper.ValidationResult(false, "infrared_codeset(com.galrelia.smarthome.service.model.device.infrared.InfraredCodeSet).\n"
                  + " Expected:\n" + _infoInfraredCodeset + "\n"
                  + " Found:\n" + _existingInfraredCodeset);
        }
        // Same check for icon_device_types, sixteen columns keyed on deviceTypeToken.
        final HashMap<String, TableInfo.Column> _columnsIconDeviceTypes = new HashMap<String, TableInfo.Column>(16);
        _columnsIconDeviceTypes.put("deviceTypeToken", new TableInfo.Column("deviceTypeToken", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIconDeviceTypes.put("token", new TableInfo.Column("token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIconDeviceTypes.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIconDeviceTypes.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIconDeviceTypes.put("parentDeviceTypeToken", new TableInfo.Column("parentDeviceTypeToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIconDeviceTypes.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIconDeviceTypes.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIconDeviceTypes.put("icon1D", new TableInfo.Column("icon1D", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIconDeviceTypes.put("icon2DOff", new TableInfo.Column("icon2DOff", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIconDeviceTypes.put("icon2DOn", new TableInfo.Column("icon2DOn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIconDeviceTypes.put("icon3DOff", new TableInfo.Column("icon3DOff", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIconDeviceTypes.put("icon3DOn", new TableInfo.Column("icon3DOn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIconDeviceTypes.put("iconOnOff", new TableInfo.Column("iconOnOff", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIconDeviceTypes.put("backgroundColor", new TableInfo.Column("backgroundColor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIconDeviceTypes.put("foregroundColor", new TableInfo.Column("foregroundColor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIconDeviceTypes.put("borderColor", new TableInfo.Column("borderColor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysIconDeviceTypes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesIconDeviceTypes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoIconDeviceTypes = new TableInfo("icon_device_types", _columnsIconDeviceTypes, _foreignKeysIconDeviceTypes, _indicesIconDeviceTypes);
        final TableInfo _existingIconDeviceTypes = TableInfo.read(_db, "icon_device_types");
        if (!_infoIconDeviceTypes.equals(_existingIconDeviceTypes)) {
          return new RoomOpenHelper.ValidationResult(false, "icon_device_types(com.galrelia.smarthome.service.model.device.type.IconDeviceType).\n"
                  + " Expected:\n" + _infoIconDeviceTypes + "\n"
                  + " Found:\n" + _existingIconDeviceTypes);
        }
        // Same check for error_message, fifteen columns.
        final HashMap<String, TableInfo.Column> _columnsErrorMessage = new HashMap<String, TableInfo.Column>(15);
        // not-null false with primary-key position 1, matching the id column that createAllTables
        // declares without NOT NULL; setting true here alone would fail every open.
        _columnsErrorMessage.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorMessage.put("project_shortname", new TableInfo.Column("project_shortname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorMessage.put("group_name", new TableInfo.Column("group_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorMessage.put("code", new TableInfo.Column("code", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorMessage.put("message", new TableInfo.Column("message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorMessage.put("created_time", new TableInfo.Column("created_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorMessage.put("updated_time", new TableInfo.Column("updated_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorMessage.put("created_by", new TableInfo.Column("created_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorMessage.put("updated_by", new TableInfo.Column("updated_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorMessage.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorMessage.put("endpoint", new TableInfo.Column("endpoint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorMessage.put("method", new TableInfo.Column("method", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorMessage.put("error_code", new TableInfo.Column("error_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorMessage.put("message_vi", new TableInfo.Column("message_vi", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorMessage.put("message_en", new TableInfo.Column("message_en", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysErrorMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesErrorMessage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoErrorMessage = new TableInfo("error_message", _columnsErrorMessage, _foreignKeysErrorMessage, _indicesErrorMessage);
        final TableInfo _existingErrorMessage = TableInfo.read(_db, "error_message");
        if (!_infoErrorMessage.equals(_existingErrorMessage)) {
          return new RoomOpenHelper.ValidationResult(false, "error_message(com.galrelia.smarthome.service.model.error.ErrorMessage).\n"
                  + " Expected:\n" + _infoErrorMessage + "\n"
                  + " Found:\n" + _existingErrorMessage);
        }
        // Reached only after all five tables have matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "df8537f2cbc1f8445470f3ea7d6b079a", "afbbdc88ff86fe956a54fe5f8dfc6e08");
    // The database name comes from the Room configuration; SupportSQLiteOpenHelper treats a null
    // name as an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no full-text shadow tables and no views. A table left
    // out of the name list below would change without observers being notified.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "infrared_type","infrared_brand","infrared_codeset","icon_device_types","error_message");
  }

  @Override
  public void clearAllTables() {
    // Rejects calls on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // One transaction, so either all five tables end up empty or, if any DELETE throws, none of
      // them does.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `infrared_type`");
      _db.execSQL("DELETE FROM `infrared_brand`");
      _db.execSQL("DELETE FROM `infrared_codeset`");
      _db.execSQL("DELETE FROM `icon_device_types`");
      _db.execSQL("DELETE FROM `error_message`");
      super.setTransactionSuccessful();
    } finally {
      // In finally so the transaction always ends; if setTransactionSuccessful was not reached,
      // the deletes roll back.
      super.endTransaction();
      // A FULL checkpoint copies pending write-ahead-log pages into the main file before VACUUM
      // rebuilds it. The cursor is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when an outer transaction on
      // this connection is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DeviceTypeDao deviceTypeDao() {
    // Double-checked lazy creation: the unlocked read serves later calls cheaply; when it sees
    // null, the check is repeated under the lock so two racing threads build only one
    // DeviceTypeDao_Impl.
    if (_deviceTypeDao != null) {
      return _deviceTypeDao;
    } else {
      synchronized(this) {
        if(_deviceTypeDao == null) {
          _deviceTypeDao = new DeviceTypeDao_Impl(this);
        }
        return _deviceTypeDao;
      }
    }
  }

  @Override
  public IconDeviceTypeDao iconDeviceTypeDao() {
    // Same lazy pattern as deviceTypeDao; all five accessors lock on this database, so they also
    // wait on each other during creation.
    if (_iconDeviceTypeDao != null) {
      return _iconDeviceTypeDao;
    } else {
      synchronized(this) {
        if(_iconDeviceTypeDao == null) {
          _iconDeviceTypeDao = new IconDeviceTypeDao_Impl(this);
        }
        return _iconDeviceTypeDao;
      }
    }
  }

  @Override
  public ErrorMessageDao errorMessageDao() {
    // Same pattern, creating the ErrorMessageDao_Impl once.
    if (_errorMessageDao != null) {
      return _errorMessageDao;
    } else {
      synchronized(this) {
        if(_errorMessageDao == null) {
          _errorMessageDao = new ErrorMessageDao_Impl(this);
        }
        return _errorMessageDao;
      }
    }
  }

  @Override
  public DeviceBrandDao brandDao() {
    // Same pattern, creating the DeviceBrandDao_Impl once.
    if (_deviceBrandDao != null) {
      return _deviceBrandDao;
    } else {
      synchronized(this) {
        if(_deviceBrandDao == null) {
          _deviceBrandDao = new DeviceBrandDao_Impl(this);
        }
        return _deviceBrandDao;
      }
    }
  }

  @Override
  public DeviceCodeSetDao codeSetDao() {
    // Same pattern, creating the DeviceCodeSetDao_Impl once.
    if (_deviceCodeSetDao != null) {
      return _deviceCodeSetDao;
    } else {
      synchronized(this) {
        if(_deviceCodeSetDao == null) {
          _deviceCodeSetDao = new DeviceCodeSetDao_Impl(this);
        }
        return _deviceCodeSetDao;
      }
    }
  }
}

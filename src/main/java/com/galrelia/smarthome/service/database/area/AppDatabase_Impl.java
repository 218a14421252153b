/*
 * Builds this app's Room database over six tables: it creates them on a new file, drops them when
 * a destructive migration runs, and checks their layout against a fixed expected schema each time
 * the file is opened. createOpenHelper joins a RoomOpenHelper delegate to the configured SQLite
 * helper factory, so RoomOpenHelper decides when to call the create, drop, migrate and validate
 * hooks. The delegate hooks and the clearing code use state inherited from RoomDatabase: the
 * registered callbacks, the open connection and the transaction methods. createInvalidationTracker
 * lists the same six tables so observers hear about writes. Each DAO is built lazily, at most
 * once, under this object's lock.
 */
package com.galrelia.smarthome.service.database.area;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.galrelia.smarthome.service.database.usermanual.FileManualDao;
import com.galrelia.smarthome.service.database.usermanual.FileManualDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * This object is the lock for all six DAO getters, so building one DAO briefly blocks threads
 * asking for any other DAO not yet built.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Null until getAreaDao first runs. It is volatile so the unlocked read in the getter sees a
  // fully built instance that another thread published; the five fields below follow the same
  // rule.
  private volatile AreaDao _areaDao;

  private volatile DeviceDao _deviceDao;

  // Unlike the other five, this DAO's interface and implementation come from the usermanual
  // package, hence the separate imports.
  private volatile FileManualDao _fileManualDao;

  private volatile ProvinceDao _provinceDao;

  private volatile ImageIconDao _imageIconDao;

  // Filled by getValueDao, whose name differs from this field's type.
  private volatile DeviceValueDao _deviceValueDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 2 is handed to RoomOpenHelper. If the file holds another version and no migration
    // path fits, Room either fails the open or, when the builder allows destructive migration,
    // calls dropAllTables and then createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // ID is an INTEGER primary key, so SQLite uses it as the rowid alias. Every other column
        // here is nullable text.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FILE_MANUAL` (`ID` INTEGER NOT NULL, `FILE_NAME` TEXT, `CREATED_BY` TEXT, `STATUS` TEXT, `UPDATED_BY` TEXT, `CREATED_TIME` TEXT, `UPDATED_TIME` TEXT, `LIST_IMAGE` TEXT, PRIMARY KEY(`ID`))");
        // The DeviceDao queries name this table and these columns. Apart from the token primary key
        // and the two flags, every column is nullable; the gateway configuration and the item channel
        // links are kept as JSON. The column list must match the device entries in onValidateSchema
        // one for one.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `device` (`token` TEXT NOT NULL, `demo` INTEGER, `name` TEXT, `thingToken` TEXT, `typeToken` TEXT, `gatewayId` TEXT, `areaToken` TEXT, `homeToken` TEXT, `externalToken` TEXT, `uid` TEXT, `openhabItemName` TEXT, `isDeleted` INTEGER NOT NULL, `isAvailable` INTEGER NOT NULL, `createdDate` TEXT, `updatedTime` TEXT, `status` TEXT, `mStatusRealFromMQTT` TEXT, `valuesFromMQTT` TEXT, `mSubStatus` TEXT, `mSubValue` TEXT, `itemChannelLinkJson` TEXT, `parentThingToken` TEXT, `configurationGatewayJson` TEXT, PRIMARY KEY(`token`))");
        // demo is NOT NULL here, while the demo column of device is nullable. Each
        // table's validation expects its own setting.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `area` (`demo` INTEGER NOT NULL, `token` TEXT NOT NULL, `name` TEXT, `description` TEXT, `imageUrl` TEXT, `bounds` TEXT, `gatewayId` TEXT, `areaTypeId` TEXT, `parentAreaId` TEXT, `cityId` TEXT, `parentAreaToken` TEXT, `metadata_cityId` TEXT, `metadata_password` TEXT, `metadata_siteWhereTopic` TEXT, `metadata_siteWhereCommand` TEXT, `metadata_username` TEXT, PRIMARY KEY(`token`))");
        // longitude and latitude are stored as TEXT, not numbers, so any parsing or range check is
        // left to the code that reads them.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `province` (`id` TEXT NOT NULL, `name` TEXT, `countryCode` TEXT, `zipCode` TEXT, `longitude` TEXT, `latitude` TEXT, `weatherServiceCityIdMap_openWeather` TEXT, PRIMARY KEY(`id`))");
        // Three icon variants share one row keyed by id, and none of the non-key columns is
        // required.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `image_icon` (`id` TEXT NOT NULL, `imageId` TEXT, `imageName` TEXT, `imageType` TEXT, `icon1D` TEXT, `icon2D` TEXT, `icon3D` TEXT, PRIMARY KEY(`id`))");
        // The primary key allows one row per device token, and value may not be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `device_value` (`deviceToken` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`deviceToken`))");
        // On each open, Room reads this table to compare the stored identity hash with the one
        // passed to RoomOpenHelper. A mismatch fails the open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row. The string must equal the first hash argument
        // given to RoomOpenHelper where the delegate ends.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1b4b52cf4916b19a077da873f09ae6b7')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // No table declares foreign keys, so the order of these drops doesn't matter.
        // room_master_table is left in place, and createAllTables rewrites its row.
        _db.execSQL("DROP TABLE IF EXISTS `FILE_MANUAL`");
        _db.execSQL("DROP TABLE IF EXISTS `device`");
        _db.execSQL("DROP TABLE IF EXISTS `area`");
        _db.execSQL("DROP TABLE IF EXISTS `province`");
        _db.execSQL("DROP TABLE IF EXISTS `image_icon`");
        _db.execSQL("DROP TABLE IF EXISTS `device_value`");
        // The null check covers a database built with no callbacks. Each callback hears about the
        // drop after all six tables are gone.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // This only forwards to callbacks. For a new file Room runs createAllTables before this, so
      // the tables already exist when callbacks see the database.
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
        // The connection is stored in RoomDatabase's shared field before the tracker and the
        // callbacks run, so they see the database as open.
        mDatabase = _db;
        // Starts the tracking that tells observers of the six tables in createInvalidationTracker
        // about writes to them.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any full-text sync triggers Room created, before migrations alter the tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Left empty because no table here uses full-text search and createInvalidationTracker
      // declares no views, so nothing needs rebuilding after a migration.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Checks the tables one at a time in a fixed order and stops at the first mismatch,
      // returning a message that holds the expected and found layouts. Room treats false as a
      // failed open or migration. Only a run where all six tables match reaches the final return.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(
          SupportSQLiteDatabase _db) {
        // The capacity of 8 equals the column count. Each Column gives the name, SQL type,
        // not-null flag and 1-based position in the primary key (0 means not a key column), with
        // no default value.
        final HashMap<String, TableInfo.Column> _columnsFILEMANUAL = new HashMap<String, TableInfo.Column>(8);
        // ID is the only key column, so its position is 1, and the not-null flag matches its NOT
        // NULL.
        _columnsFILEMANUAL.put("ID", new TableInfo.Column("ID", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFILEMANUAL.put("FILE_NAME", new TableInfo.Column("FILE_NAME", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFILEMANUAL.put("CREATED_BY", new TableInfo.Column("CREATED_BY", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFILEMANUAL.put("STATUS", new TableInfo.Column("STATUS", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFILEMANUAL.put("UPDATED_BY", new TableInfo.Column("UPDATED_BY", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFILEMANUAL.put("CREATED_TIME", new TableInfo.Column("CREATED_TIME", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFILEMANUAL.put("UPDATED_TIME", new TableInfo.Column("UPDATED_TIME", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFILEMANUAL.put("LIST_IMAGE", new TableInfo.Column("LIST_IMAGE", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets mean the table is expected to have no foreign keys and no declared indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysFILEMANUAL = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFILEMANUAL = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFILEMANUAL = new TableInfo("FILE_MANUAL", _columnsFILEMANUAL, _foreignKeysFILEMANUAL, _indicesFILEMANUAL);
        // TableInfo.read inspects the live table. A missing table gives no columns, so the equals
        // below fails.
        final TableInfo _existingFILEMANUAL = TableInfo.read(_db, "FILE_MANUAL");
        if (! _infoFILEMANUAL.equals(_existingFILEMANUAL)) {
          // The message names the table and its entity class, then prints both layouts so the
          // differing column can be found.
          return new RoomOpenHelper.ValidationResult(false, "FILE_MANUAL(com.galrelia.smarthome.service.model.usermanual.entity.FileManualEntity).\n"
                  + " Expected:\n" + _infoFILEMANUAL + "\n"
                  + " Found:\n" + _existingFILEMANUAL);
        }
        // Adding a column here also needs the same column in the device CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsDeviceEntity = new HashMap<String, TableInfo.Column>(23);
        _columnsDeviceEntity.put("token", new TableInfo.Column("token", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // The not-null flag is false to match the nullable demo column of device. Changing only
        // one side makes every open fail validation.
        _columnsDeviceEntity.put("demo", new TableInfo.Column("demo", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEntity.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEntity.put("thingToken", new TableInfo.Column("thingToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEntity.put("typeToken", new TableInfo.Column("typeToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEntity.put("gatewayId", new TableInfo.Column("gatewayId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEntity.put("areaToken", new TableInfo.Column("areaToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEntity.put("homeToken", new TableInfo.Column("homeToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEntity.put("externalToken", new TableInfo.Column("externalToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEntity.put("uid", new TableInfo.Column("uid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEntity.put("openhabItemName", new TableInfo.Column("openhabItemName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // With the key, these two flags are the only required device columns, so neither can be
        // saved as null.
        _columnsDeviceEntity.put("isDeleted", new TableInfo.Column("isDeleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEntity.put("isAvailable", new TableInfo.Column("isAvailable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEntity.put("createdDate", new TableInfo.Column("createdDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEntity.put("updatedTime", new TableInfo.Column("updatedTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEntity.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEntity.put("mStatusRealFromMQTT", new TableInfo.Column("mStatusRealFromMQTT", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEntity.put("valuesFromMQTT", new TableInfo.Column("valuesFromMQTT", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEntity.put("mSubStatus", new TableInfo.Column("mSubStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEntity.put("mSubValue", new TableInfo.Column("mSubValue", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEntity.put("itemChannelLinkJson", new TableInfo.Column("itemChannelLinkJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEntity.put("parentThingToken", new TableInfo.Column("parentThingToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEntity.put("configurationGatewayJson", new TableInfo.Column("configurationGatewayJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeviceEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeviceEntity = new TableInfo("device", _columnsDeviceEntity, _foreignKeysDeviceEntity, _indicesDeviceEntity);
        final TableInfo _existingDeviceEntity = TableInfo.read(_db, "device");
        // A device table from an older layout, with fewer or differently typed columns, ends here
        // and stops the open unless a migration brought it up to date.
        if (! _infoDeviceEntity.equals(_existingDeviceEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "device(com.galrelia.smarthome.service.model.device.DeviceEntity).\n"
                  + " Expected:\n" + _infoDeviceEntity + "\n"
                  + " Found:\n" + _existingDeviceEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsArea = new HashMap<String, TableInfo.Column>(16);
        _columnsArea.put("demo", new TableInfo.Column("demo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // token is the key even though demo is listed first. The key position, not the map or
        // CREATE order, decides the primary key.
        _columnsArea.put("token", new TableInfo.Column("token", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArea.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArea.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArea.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArea.put("bounds", new TableInfo.Column("bounds", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArea.put("gatewayId", new TableInfo.Column("gatewayId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArea.put("areaTypeId", new TableInfo.Column("areaTypeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArea.put("parentAreaId", new TableInfo.Column("parentAreaId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArea.put("cityId", new TableInfo.Column("cityId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArea.put("parentAreaToken", new TableInfo.Column("parentAreaToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The metadata_ columns live in area itself, not in a table of their own, and must stay in
        // step with the area CREATE statement name for name.
        _columnsArea.put("metadata_cityId", new TableInfo.Column("metadata_cityId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArea.put("metadata_password", new TableInfo.Column("metadata_password", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArea.put("metadata_siteWhereTopic", new TableInfo.Column("metadata_siteWhereTopic", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArea.put("metadata_siteWhereCommand", new TableInfo.Column("metadata_siteWhereCommand", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsArea.put("metadata_username", new TableInfo.Column("metadata_username", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysArea = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesArea = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoArea = new TableInfo("area", _columnsArea, _foreignKeysArea, _indicesArea);
        final TableInfo _existingArea = TableInfo.read(_db, "area");
        if (! _infoArea.equals(_existingArea)) {
          return new RoomOpenHelper.ValidationResult(false, "area(com.galrelia.smarthome.service.model.area.AreaEntity).\n"
                  + " Expected:\n" + _infoArea + "\n"
                  + " Found:\n" + _existingArea);
        }
        // The capacity 7 matches the province columns. id is the only required one.
        final HashMap<String, TableInfo.Column> _columnsProvince = new HashMap<String, TableInfo.Column>(7);
        _columnsProvince.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvince.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvince.put("countryCode", new TableInfo.Column("countryCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvince.put("zipCode", new TableInfo.Column("zipCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvince.put("longitude", new TableInfo.Column("longitude", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvince.put("latitude", new TableInfo.Column("latitude", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The name is compared exactly, so renaming this column on either side alone breaks
        // validation.
        _columnsProvince.put("weatherServiceCityIdMap_openWeather", new TableInfo.Column("weatherServiceCityIdMap_openWeather", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProvince = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProvince = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProvince = new TableInfo("province", _columnsProvince, _foreignKeysProvince, _indicesProvince);
        final TableInfo _existingProvince = TableInfo.read(_db, "province");
        if (! _infoProvince.equals(_existingProvince)) {
          return new RoomOpenHelper.ValidationResult(false, "province(com.galrelia.smarthome.service.model.area.ProvinceCity).\n"
                  + " Expected:\n" + _infoProvince + "\n"
                  + " Found:\n" + _existingProvince);
        }
        // Same pattern for image_icon: text id key at position 1 and six nullable text columns.
        final HashMap<String, TableInfo.Column> _columnsImageIcon = new HashMap<String, TableInfo.Column>(7);
        _columnsImageIcon.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageIcon.put("imageId", new TableInfo.Column("imageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageIcon.put("imageName", new TableInfo.Column("imageName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageIcon.put("imageType", new TableInfo.Column("imageType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageIcon.put("icon1D", new TableInfo.Column("icon1D", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageIcon.put("icon2D", new TableInfo.Column("icon2D", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageIcon.put("icon3D", new TableInfo.Column("icon3D", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysImageIcon = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesImageIcon = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoImageIcon = new TableInfo("image_icon", _columnsImageIcon, _foreignKeysImageIcon, _indicesImageIcon);
        final TableInfo _existingImageIcon = TableInfo.read(_db, "image_icon");
        if (! _infoImageIcon.equals(_existingImageIcon)) {
          return new RoomOpenHelper.ValidationResult(false, "image_icon(com.galrelia.smarthome.service.model.area.ImageIcon).\n"
                  + " Expected:\n" + _infoImageIcon + "\n"
                  + " Found:\n" + _existingImageIcon);
        }
        // value is marked required here. Across all six tables, the only other non-key columns
        // with that flag are device's two flags and area's demo.
        final HashMap<String, TableInfo.Column> _columnsDeviceValue = new HashMap<String, TableInfo.Column>(2);
        _columnsDeviceValue.put("deviceToken", new TableInfo.Column("deviceToken", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceValue.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceValue = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeviceValue = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeviceValue = new TableInfo("device_value", _columnsDeviceValue, _foreignKeysDeviceValue, _indicesDeviceValue);
        final TableInfo _existingDeviceValue = TableInfo.read(_db, "device_value");
        if (! _infoDeviceValue.equals(_existingDeviceValue)) {
          return new RoomOpenHelper.ValidationResult(false, "device_value(com.galrelia.smarthome.service.model.save.DeviceValue).\n"
                  + " Expected:\n" + _infoDeviceValue + "\n"
                  + " Found:\n" + _existingDeviceValue);
        }
        // Reached only when all six tables matched their expected layout.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "1b4b52cf4916b19a077da873f09ae6b7", "efa677fdb60c4636db91d147806ae943");
    // The helper opens the file named in the configuration, and RoomOpenHelper, as its callback,
    // gets to create, migrate and validate it. A null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The configured factory chooses the SQLite implementation. The file is opened only when a
    // readable or writable database is first requested.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views are declared, so both maps are empty and only the six named tables
    // are tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These names must match the tables in createAllTables. A write to a table missing from this
    // list would not notify observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "FILE_MANUAL","device","area","province","image_icon","device_value");
  }

  @Override
  public void clearAllTables() {
    // Fails on the main thread unless the builder allowed main-thread queries, since the deletes,
    // checkpoint and VACUUM below can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The six deletes commit together. If one throws, setTransactionSuccessful is skipped and
      // endTransaction rolls all of them back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `FILE_MANUAL`");
      _db.execSQL("DELETE FROM `device`");
      _db.execSQL("DELETE FROM `area`");
      _db.execSQL("DELETE FROM `province`");
      _db.execSQL("DELETE FROM `image_icon`");
      _db.execSQL("DELETE FROM `device_value`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, whether it succeeded or not. The full checkpoint copies
      // the write-ahead log into the main file before VACUUM shrinks it, and closing the cursor
      // frees it at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when this call was nested in an
      // outer transaction that is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Double-checked locking: once the DAO is built, the unlocked read returns it without locking.
  // The second check under the lock stops two racing threads from each building one.
  @Override
  public AreaDao getAreaDao() {
    if (_areaDao != null) {
      return _areaDao;
    } else {
      synchronized(this) {
        if(_areaDao == null) {
          _areaDao = new AreaDao_Impl(this);
        }
        return _areaDao;
      }
    }
  }

  // Same lazy single-instance pattern as getAreaDao, for the device DAO.
  @Override
  public DeviceDao getDeviceDao() {
    if (_deviceDao != null) {
      return _deviceDao;
    } else {
      synchronized(this) {
        if(_deviceDao == null) {
          _deviceDao = new DeviceDao_Impl(this);
        }
        return _deviceDao;
      }
    }
  }

  // Same lazy pattern, building the implementation from the usermanual package.
  @Override
  public FileManualDao getFileManualDao() {
    if (_fileManualDao != null) {
      return _fileManualDao;
    } else {
      synchronized(this) {
        if(_fileManualDao == null) {
          _fileManualDao = new FileManualDao_Impl(this);
        }
        return _fileManualDao;
      }
    }
  }

  // Same lazy pattern, for the province DAO.
  @Override
  public ProvinceDao getProvinceDao() {
    if (_provinceDao != null) {
      return _provinceDao;
    } else {
      synchronized(this) {
        if(_provinceDao == null) {
          _provinceDao = new ProvinceDao_Impl(this);
        }
        return _provinceDao;
      }
    }
  }

  // Same lazy pattern, for the image icon DAO.
  @Override
  public ImageIconDao getImageIconDao() {
    if (_imageIconDao != null) {
      return _imageIconDao;
    } else {
      synchronized(this) {
        if(_imageIconDao == null) {
          _imageIconDao = new ImageIconDao_Impl(this);
        }
        return _imageIconDao;
      }
    }
  }

  // Same lazy pattern. The getter's name differs from the DeviceValueDao type it returns, so
  // callers look it up by this name.
  @Override
  public DeviceValueDao getValueDao() {
    if (_deviceValueDao != null) {
      return _deviceValueDao;
    } else {
      synchronized(this) {
        if(_deviceValueDao == null) {
          _deviceValueDao = new DeviceValueDao_Impl(this);
        }
        return _deviceValueDao;
      }
    }
  }
}

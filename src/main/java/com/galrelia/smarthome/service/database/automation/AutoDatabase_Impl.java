/*
 * Implements the Room database declared as AutoDatabase for its single `rule` table.
 * createOpenHelper builds an open helper whose delegate creates, drops, opens and validates the
 * schema. createInvalidationTracker names the table whose changes LiveData queries watch, and
 * autoDao hands out one shared DAO per database instance. When an existing file is opened,
 * RoomOpenHelper checks the stored identity hash and, through onValidateSchema, the actual `rule`
 * columns against the expected ones. The delegate version, the CREATE TABLE text and the
 * validation map must all describe the same columns, so a change to RuleModel has to change all
 * three together.
 */
package com.galrelia.smarthome.service.database.automation;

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

@SuppressWarnings({"unchecked", "deprecation"})
public final class AutoDatabase_Impl extends AutoDatabase {
  // Volatile so the unsynchronized null check in autoDao sees a DAO that another thread has fully
  // created.
  private volatile AutomationDao _automationDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 2 must match the @Database version. On a version change, the destructive fallback
    // set in AutoDatabase makes Room drop and recreate the tables. The two hash strings passed
    // after the delegate are compared with the one stored in the file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // uid is the NOT NULL primary key, so a plain insert of a rule whose uid is already stored
        // aborts. triggers, conditions, actions and configDescriptions are TEXT because Converters
        // store those lists as JSON strings. demo, enable, is_choose and is_pending are the only
        // NOT NULL INTEGER columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `rule` (`demo` INTEGER NOT NULL, `gatewayId` TEXT, `triggers` TEXT, `conditions` TEXT, `actions` TEXT, `configDescriptions` TEXT, `template_uid` TEXT, `uid` TEXT NOT NULL, `name` TEXT, `visibility` TEXT, `description` TEXT, `enable` INTEGER NOT NULL, `home_token` TEXT, `id` TEXT, `image_id` TEXT, `image_url` TEXT, `is_choose` INTEGER NOT NULL, `conditionOperator` TEXT, `state` TEXT, `is_pending` INTEGER NOT NULL, `configuration_itemName` TEXT, `configuration_operator` TEXT, `configuration_state` TEXT, `configuration_previousState` TEXT, `configuration_command` TEXT, `configuration_startTime` TEXT, `configuration_endTime` TEXT, `configuration_time` TEXT, `configuration_deviceType` TEXT, `configuration_days` TEXT, `status_status` TEXT, `status_statusDetail` TEXT, PRIMARY KEY(`uid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps exactly one hash row, so reopening the file never
        // duplicates it.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2ed71f4b3f72fd24ef8cfe2fc62f81be')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Dropping `rule` discards every stored rule; createAllTables then rebuilds it empty.
        _db.execSQL("DROP TABLE IF EXISTS `rule`");
        // Registered RoomDatabase callbacks hear about the drop; the list may be null when none
        // were added.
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
        // Keeps the open connection for RoomDatabase, then sets up change tracking so that writes
        // to `rule` refresh observing LiveData.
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
        // Clears full-text-search sync triggers before migrating; this schema creates no FTS
        // tables, so there are none to remove.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected shape of `rule`: one entry per column with its type, NOT NULL flag and
        // primary-key position (1 for uid, 0 for the rest); the capacity of 32 equals the 32
        // columns listed.
        final HashMap<String, TableInfo.Column> _columnsRule = new HashMap<String, TableInfo.Column>(32);
        _columnsRule.put("demo", new TableInfo.Column("demo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("gatewayId", new TableInfo.Column("gatewayId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("triggers", new TableInfo.Column("triggers", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("conditions", new TableInfo.Column("conditions", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("actions", new TableInfo.Column("actions", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("configDescriptions", new TableInfo.Column("configDescriptions", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("template_uid", new TableInfo.Column("template_uid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("uid", new TableInfo.Column("uid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("visibility", new TableInfo.Column("visibility", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("enable", new TableInfo.Column("enable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("home_token", new TableInfo.Column("home_token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("id", new TableInfo.Column("id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("image_id", new TableInfo.Column("image_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("image_url", new TableInfo.Column("image_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("is_choose", new TableInfo.Column("is_choose", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("conditionOperator", new TableInfo.Column("conditionOperator", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("state", new TableInfo.Column("state", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("is_pending", new TableInfo.Column("is_pending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("configuration_itemName", new TableInfo.Column("configuration_itemName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("configuration_operator", new TableInfo.Column("configuration_operator", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("configuration_state", new TableInfo.Column("configuration_state", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("configuration_previousState", new TableInfo.Column("configuration_previousState", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("configuration_command", new TableInfo.Column("configuration_command", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("configuration_startTime", new TableInfo.Column("configuration_startTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("configuration_endTime", new TableInfo.Column("configuration_endTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("configuration_time", new TableInfo.Column("configuration_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("configuration_deviceType", new TableInfo.Column("configuration_deviceType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("configuration_days", new TableInfo.Column("configuration_days", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("status_status", new TableInfo.Column("status_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRule.put("status_statusDetail", new TableInfo.Column("status_statusDetail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRule = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRule = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRule = new TableInfo("rule", _columnsRule, _foreignKeysRule, _indicesRule);
        // Reads the real table from the file; any difference in a column name, type, NOT NULL flag
        // or key position makes the check fail.
        final TableInfo _existingRule = TableInfo.read(_db, "rule");
        if (! _infoRule.equals(_existingRule)) {
          // The message shows the entity with expected and found layouts side by side, to locate
          // the drift.
          return new RoomOpenHelper.ValidationResult(false, "rule(com.galrelia.smarthome.service.model.automation.RuleModel).\n"
                  + " Expected:\n" + _infoRule + "\n"
                  + " Found:\n" + _existingRule);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "2ed71f4b3f72fd24ef8cfe2fc62f81be", "1ee95603c50e164935a927f6e1369a8d");
    // Uses the name chosen by the builder, rule_database or rule_demo_database, so the demo and
    // regular instances open separate files.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables and no views, so `rule` is the only table tracked; getAutosOfArea
    // results re-run when it changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "rule");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, because the delete, checkpoint and VACUUM below block on disk
    // I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs inside a transaction so observers are notified once, when it commits.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `rule`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint writes the WAL back into the main file first. VACUUM then shrinks that
      // file, and the inTransaction check is needed because VACUUM cannot run inside an open
      // transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public AutomationDao autoDao() {
    // Double-checked lazy creation: the lock on this instance is taken only until the first DAO
    // exists.
    if (_automationDao != null) {
      return _automationDao;
    } else {
      synchronized(this) {
        if(_automationDao == null) {
          _automationDao = new AutomationDao_Impl(this);
        }
        return _automationDao;
      }
    }
  }
}

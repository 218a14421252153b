/*
 * Stores automation rules (RuleModel) in the SQLite table `rule` through Room and reads them back.
 * Each RuleModel is flattened into 32 columns: scalar fields map straight across, the trigger,
 * condition, action and config-description lists are turned into strings by the static Converters
 * methods, the Configuration's day list goes through a ListStringConverter, and the Configuration
 * and RuleStatusInfo sub-objects are spread over `configuration_*` and `status_*` columns. Writes
 * run inside explicit transactions on the shared RoomDatabase. Reads rebuild the same objects
 * column by column, either once on the caller's thread or as LiveData that re-queries when the
 * `rule` table changes.
 */
package com.galrelia.smarthome.service.database.automation;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galrelia.smarthome.service.database.area.ListStringConverter;
import com.galrelia.smarthome.service.model.automation.Configuration;
import com.galrelia.smarthome.service.model.automation.RuleModel;
import com.galrelia.smarthome.service.model.thing.sitewhere.automation.RuleStatusInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements AutomationDao on top of one RoomDatabase. Every prepared query, adapter and converter
 * is created once in the constructor and reused by every call, so one instance can serve the whole
 * app's access to `rule`.
 */
public final class AutomationDao_Impl implements AutomationDao {
  /**
   * Shared database handle. Its transactions, invalidation tracker and query method are used by
   * every method below.
   */
  private final RoomDatabase __db;

  /**
   * Writes a whole RuleModel as one row. The 32 placeholders in its SQL are filled by its bind
   * method in column-list order.
   */
  private final EntityInsertionAdapter<RuleModel> __insertionAdapterOfRuleModel;

  /**
   * Removes a single row chosen by the object's uid. No other field of the object is read.
   */
  private final EntityDeletionOrUpdateAdapter<RuleModel> __deletionAdapterOfRuleModel;

  /**
   * Rewrites every column of the row whose uid matches the object. It binds 33 values: the 32
   * columns, then the uid again for the WHERE clause.
   */
  private final EntityDeletionOrUpdateAdapter<RuleModel> __updateAdapterOfRuleModel;

  /**
   * Compiled once and reused. It deletes only rows whose demo flag reads as 0.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Compiled once and reused. It empties the table with no condition.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllDB;

  /**
   * Turns the Configuration's day list into one string column and back. The same instance serves
   * the insert, the update and both reads.
   */
  private final ListStringConverter __listStringConverter = new ListStringConverter();

  /**
   * Builds the adapters and statements against the given database. None of them runs SQL here;
   * they are only compiled and executed on first use by the DAO methods.
   */
  public AutomationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRuleModel = new EntityInsertionAdapter<RuleModel>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row that breaks a uniqueness constraint of the table is replaced
        // rather than making the insert fail. Inserting the same rule twice therefore leaves one
        // row, holding the second call's values.
        return "INSERT OR REPLACE INTO `rule` (`demo`,`gatewayId`,`triggers`,`conditions`,`actions`,`configDescriptions`,`template_uid`,`uid`,`name`,`visibility`,`description`,`enable`,`home_token`,`id`,`image_id`,`image_url`,`is_choose`,`conditionOperator`,`state`,`is_pending`,`configuration_itemName`,`configuration_operator`,`configuration_state`,`configuration_previousState`,`configuration_command`,`configuration_startTime`,`configuration_endTime`,`configuration_time`,`configuration_deviceType`,`configuration_days`,`status_status`,`status_statusDetail`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds by position, so each index must line up with the column named at that place in the
      // INSERT list above. Shifting one index silently writes values into the wrong columns.
      @Override
      public void bind(SupportSQLiteStatement stmt, RuleModel value) {
        // Booleans are stored as the integers 1 and 0. The read paths map any non-zero value back
        // to true.
        stmt.bindLong(1, value.isDemo() ? 1L : 0L);
        if (value.getGatewayId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getGatewayId());
        }
        // Nested lists are stored as single strings built by Converters. When the converter
        // returns null, the column gets SQL NULL instead of a string.
        final String _tmp = Converters.fromListTrigger(value.getTriggers());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1 = Converters.fromListCondition(value.getConditions());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        final String _tmp_2 = Converters.fromListAction(value.getActions());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_2);
        }
        final String _tmp_3 = Converters.fromListConfigDescription(value.getConfigDescriptions());
        if (_tmp_3 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_3);
        }
        if (value.getTemplateUID() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getTemplateUID());
        }
        if (value.getUid() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUid());
        }
        if (value.getName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getName());
        }
        if (value.getVisibility() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getVisibility());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getDescription());
        }
        stmt.bindLong(12, value.isEnable() ? 1L : 0L);
        if (value.getHomeToken() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getHomeToken());
        }
        if (value.getId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getId());
        }
        if (value.getImageId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getImageId());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getImageUrl());
        }
        stmt.bindLong(17, value.isChoose() ? 1L : 0L);
        if (value.getConditionOperator() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getConditionOperator());
        }
        if (value.getState() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getState());
        }
        stmt.bindLong(20, value.isPending() ? 1L : 0L);
        // The Configuration sub-object has no table of its own; its ten fields go into columns 21
        // to 30. When the object is absent, all ten columns are written as NULL (see the else
        // branch).
        final Configuration _tmpConfiguration = value.getConfiguration();
        if (_tmpConfiguration != null) {
          if (_tmpConfiguration.getItemName() == null) {
            stmt.bindNull(21);
          } else {
            stmt.bindString(21, _tmpConfiguration.getItemName());
          }
          if (_tmpConfiguration.getOperator() == null) {
            stmt.bindNull(22);
          } else {
            stmt.bindString(22, _tmpConfiguration.getOperator());
          }
          if (_tmpConfiguration.getState() == null) {
            stmt.bindNull(23);
          } else {
            stmt.bindString(23, _tmpConfiguration.getState());
          }
          if (_tmpConfiguration.getPreviousState() == null) {
            stmt.bindNull(24);
          } else {
            stmt.bindString(24, _tmpConfiguration.getPreviousState());
          }
          if (_tmpConfiguration.getCommand() == null) {
            stmt.bindNull(25);
          } else {
            stmt.bindString(25, _tmpConfiguration.getCommand());
          }
          if (_tmpConfiguration.getStartTime() == null) {
            stmt.bindNull(26);
          } else {
            stmt.bindString(26, _tmpConfiguration.getStartTime());
          }
          if (_tmpConfiguration.getEndTime() == null) {
            stmt.bindNull(27);
          } else {
            stmt.bindString(27, _tmpConfiguration.getEndTime());
          }
          if (_tmpConfiguration.getTime() == null) {
            stmt.bindNull(28);
          } else {
            stmt.bindString(28, _tmpConfiguration.getTime());
          }
          if (_tmpConfiguration.getDeviceType() == null) {
            stmt.bindNull(29);
          } else {
            stmt.bindString(29, _tmpConfiguration.getDeviceType());
          }
          // The day list is the only Configuration field that needs conversion. It goes through
          // the instance converter rather than the static Converters.
          final String _tmp_4 = __listStringConverter.fromArrayList(_tmpConfiguration.getDays());
          if (_tmp_4 == null) {
            stmt.bindNull(30);
          } else {
            stmt.bindString(30, _tmp_4);
          }
        } else {
          // Writing NULL into all ten columns is what lets the read path recognise a missing
          // Configuration. A row is read back with a null Configuration only when all ten of these
          // columns are NULL.
          stmt.bindNull(21);
          stmt.bindNull(22);
          stmt.bindNull(23);
          stmt.bindNull(24);
          stmt.bindNull(25);
          stmt.bindNull(26);
          stmt.bindNull(27);
          stmt.bindNull(28);
          stmt.bindNull(29);
          stmt.bindNull(30);
        }
        // RuleStatusInfo is flattened the same way into columns 31 and 32. A null status writes
        // NULL into both.
        final RuleStatusInfo _tmpStatus = value.getStatus();
        if (_tmpStatus != null) {
          if (_tmpStatus.getStatus() == null) {
            stmt.bindNull(31);
          } else {
            stmt.bindString(31, _tmpStatus.getStatus());
          }
          if (_tmpStatus.getStatusDetail() == null) {
            stmt.bindNull(32);
          } else {
            stmt.bindString(32, _tmpStatus.getStatusDetail());
          }
        } else {
          stmt.bindNull(31);
          stmt.bindNull(32);
        }
      }
    };
    // Only the uid is bound. A uid that matches no row deletes nothing, and a null uid binds NULL,
    // which `uid = ?` never matches, so nothing is deleted.
    this.__deletionAdapterOfRuleModel = new EntityDeletionOrUpdateAdapter<RuleModel>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `rule` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RuleModel value) {
        // A null uid still has to bind something at position 1, so it binds NULL rather than
        // skipping the slot.
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
      }
    };
    // Bindings 1 to 32 mirror the insert adapter exactly. Binding 33 feeds the WHERE clause.
    this.__updateAdapterOfRuleModel = new EntityDeletionOrUpdateAdapter<RuleModel>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR REPLACE: if the new values clash with a uniqueness constraint, the SQLite
        // clash rows are deleted so the update can go ahead. Rows are found by the object's
        // current uid.
        return "UPDATE OR REPLACE `rule` SET `demo` = ?,`gatewayId` = ?,`triggers` = ?,`conditions` = ?,`actions` = ?,`configDescriptions` = ?,`template_uid` = ?,`uid` = ?,`name` = ?,`visibility` = ?,`description` = ?,`enable` = ?,`home_token` = ?,`id` = ?,`image_id` = ?,`image_url` = ?,`is_choose` = ?,`conditionOperator` = ?,`state` = ?,`is_pending` = ?,`configuration_itemName` = ?,`configuration_operator` = ?,`configuration_state` = ?,`configuration_previousState` = ?,`configuration_command` = ?,`configuration_startTime` = ?,`configuration_endTime` = ?,`configuration_time` = ?,`configuration_deviceType` = ?,`configuration_days` = ?,`status_status` = ?,`status_statusDetail` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RuleModel value) {
        stmt.bindLong(1, value.isDemo() ? 1L : 0L);
        if (value.getGatewayId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getGatewayId());
        }
        final String _tmp = Converters.fromListTrigger(value.getTriggers());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1 = Converters.fromListCondition(value.getConditions());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        final String _tmp_2 = Converters.fromListAction(value.getActions());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_2);
        }
        final String _tmp_3 = Converters.fromListConfigDescription(value.getConfigDescriptions());
        if (_tmp_3 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_3);
        }
        if (value.getTemplateUID() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getTemplateUID());
        }
        // The uid is bound here as a column value and again at position 33 as the match key. Both
        // come from the same getter, so this update always writes back the uid it matched on and
        // cannot rename a row's uid.
        if (value.getUid() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUid());
        }
        if (value.getName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getName());
        }
        if (value.getVisibility() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getVisibility());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getDescription());
        }
        stmt.bindLong(12, value.isEnable() ? 1L : 0L);
        if (value.getHomeToken() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getHomeToken());
        }
        if (value.getId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getId());
        }
        if (value.getImageId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getImageId());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getImageUrl());
        }
        stmt.bindLong(17, value.isChoose() ? 1L : 0L);
        if (value.getConditionOperator() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getConditionOperator());
        }
        if (value.getState() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getState());
        }
        stmt.bindLong(20, value.isPending() ? 1L : 0L);
        final Configuration _tmpConfiguration = value.getConfiguration();
        if (_tmpConfiguration != null) {
          if (_tmpConfiguration.getItemName() == null) {
            stmt.bindNull(21);
          } else {
            stmt.bindString(21, _tmpConfiguration.getItemName());
          }
          if (_tmpConfiguration.getOperator() == null) {
            stmt.bindNull(22);
          } else {
            stmt.bindString(22, _tmpConfiguration.getOperator());
          }
          if (_tmpConfiguration.getState() == null) {
            stmt.bindNull(23);
          } else {
            stmt.bindString(23, _tmpConfiguration.getState());
          }
          if (_tmpConfiguration.getPreviousState() == null) {
            stmt.bindNull(24);
          } else {
            stmt.bindString(24, _tmpConfiguration.getPreviousState());
          }
          if (_tmpConfiguration.getCommand() == null) {
            stmt.bindNull(25);
          } else {
            stmt.bindString(25, _tmpConfiguration.getCommand());
          }
          if (_tmpConfiguration.getStartTime() == null) {
            stmt.bindNull(26);
          } else {
            stmt.bindString(26, _tmpConfiguration.getStartTime());
          }
          if (_tmpConfiguration.getEndTime() == null) {
            stmt.bindNull(27);
          } else {
            stmt.bindString(27, _tmpConfiguration.getEndTime());
          }
          if (_tmpConfiguration.getTime() == null) {
            stmt.bindNull(28);
          } else {
            stmt.bindString(28, _tmpConfiguration.getTime());
          }
          if (_tmpConfiguration.getDeviceType() == null) {
            stmt.bindNull(29);
          } else {
            stmt.bindString(29, _tmpConfiguration.getDeviceType());
          }
          final String _tmp_4 = __listStringConverter.fromArrayList(_tmpConfiguration.getDays());
          if (_tmp_4 == null) {
            stmt.bindNull(30);
          } else {
            stmt.bindString(30, _tmp_4);
          }
        } else {
          stmt.bindNull(21);
          stmt.bindNull(22);
          stmt.bindNull(23);
          stmt.bindNull(24);
          stmt.bindNull(25);
          stmt.bindNull(26);
          stmt.bindNull(27);
          stmt.bindNull(28);
          stmt.bindNull(29);
          stmt.bindNull(30);
        }
        final RuleStatusInfo _tmpStatus = value.getStatus();
        if (_tmpStatus != null) {
          if (_tmpStatus.getStatus() == null) {
            stmt.bindNull(31);
          } else {
            stmt.bindString(31, _tmpStatus.getStatus());
          }
          if (_tmpStatus.getStatusDetail() == null) {
            stmt.bindNull(32);
          } else {
            stmt.bindString(32, _tmpStatus.getStatusDetail());
          }
        } else {
          stmt.bindNull(31);
          stmt.bindNull(32);
        }
        // Position 33 is the WHERE `uid` placeholder. For a rule with uid "r1", the statement sets
        // every column of the row whose uid is "r1".
        if (value.getUid() == null) {
          stmt.bindNull(33);
        } else {
          stmt.bindString(33, value.getUid());
        }
      }
    };
    // Statement behind deleteAll. It is acquired and released around each call so the compiled
    // statement can be reused.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The demo column holds 1 or 0, so `demo LIKE 0` compares its text form with "0". It
        // matches rows written with isDemo() false and keeps demo rows.
        final String _query = "DELETE FROM rule WHERE demo LIKE 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllDB = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so demo rows are removed as well.
        final String _query = "DELETE FROM rule";
        return _query;
      }
    };
  }

  /**
   * Inserts or replaces one rule. The insert runs inside its own transaction, so a failure leaves
   * the table unchanged.
   */
  @Override
  public void insertAuto(final RuleModel obj) {
    // Room's check that this blocking call is not made from inside a suspending (coroutine)
    // transaction. It fails before any SQL runs.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRuleModel.insert(obj);
      // Marks the transaction to commit. If insert throws, this line is skipped and the
      // endTransaction in finally rolls the write back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Inserts the whole list in one transaction. Either every rule is written or, if any insert
   * throws, none is. Each element goes through the same INSERT OR REPLACE.
   */
  @Override
  public void insertAutos(final List<RuleModel> listObj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRuleModel.insert(listObj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes the row whose uid matches obj. The number of rows removed is not returned to the
   * caller.
   */
  @Override
  public void deleteAuto(final RuleModel obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfRuleModel.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Rewrites the row whose uid matches obj, using the same transaction pattern as the insert. If
   * no row has that uid, nothing changes and no row is created.
   */
  @Override
  public void updateAuto(final RuleModel obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfRuleModel.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes every row whose demo flag is 0 and keeps demo rules.
   */
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken before the transaction begins and handed back after it ends. Both
    // happen through the finally block, so it is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Returns the compiled statement to the shared holder so the next deleteAll can reuse it.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Clears the whole `rule` table, demo rows included, in one transaction. It uses the same
   * acquire and release pattern as deleteAll.
   */
  @Override
  public void deleteAllDB() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllDB.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllDB.release(_stmt);
    }
  }

  /**
   * Returns observable rules for one home_token. The SQL does not run here; the Callable below
   * runs it whenever the LiveData is active and the `rule` table has changed.
   */
  @Override
  public LiveData<List<RuleModel>> getAutosOfArea(final String homeToken) {
    final String _sql = "SELECT * FROM rule WHERE home_token= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null homeToken binds NULL, and `home_token = NULL` is never true in SQL, so the LiveData
    // would always deliver an empty list.
    if (homeToken == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, homeToken);
    }
    // Observes the `rule` table only. The false flag means each run is not wrapped in a
    // transaction. Any write through the methods above invalidates the table and triggers a fresh
    // run of call().
    return __db.getInvalidationTracker().createLiveData(new String[]{"rule"}, false, new Callable<List<RuleModel>>() {
      @Override
      public List<RuleModel> call() throws Exception {
        // Runs the statement bound above. The same bound statement is reused on every re-run of
        // call(), which is why it is released only in finalize.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // SELECT * gives no fixed column order, so each column's position is looked up by name
          // once before the loop. A missing column throws here, before any row is read.
          final int _cursorIndexOfDemo = CursorUtil.getColumnIndexOrThrow(_cursor, "demo");
          final int _cursorIndexOfGatewayId = CursorUtil.getColumnIndexOrThrow(_cursor, "gatewayId");
          final int _cursorIndexOfTriggers = CursorUtil.getColumnIndexOrThrow(_cursor, "triggers");
          final int _cursorIndexOfConditions = CursorUtil.getColumnIndexOrThrow(_cursor, "conditions");
          final int _cursorIndexOfActions = CursorUtil.getColumnIndexOrThrow(_cursor, "actions");
          final int _cursorIndexOfConfigDescriptions = CursorUtil.getColumnIndexOrThrow(_cursor, "configDescriptions");
          final int _cursorIndexOfTemplateUID = CursorUtil.getColumnIndexOrThrow(_cursor, "template_uid");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "visibility");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "enable");
          final int _cursorIndexOfHomeToken = CursorUtil.getColumnIndexOrThrow(_cursor, "home_token");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfImageId = CursorUtil.getColumnIndexOrThrow(_cursor, "image_id");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "image_url");
          final int _cursorIndexOfIsChoose = CursorUtil.getColumnIndexOrThrow(_cursor, "is_choose");
          final int _cursorIndexOfConditionOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "conditionOperator");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfIsPending = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pending");
          final int _cursorIndexOfItemName = CursorUtil.getColumnIndexOrThrow(_cursor, "configuration_itemName");
          final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "configuration_operator");
          final int _cursorIndexOfState_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "configuration_state");
          final int _cursorIndexOfPreviousState = CursorUtil.getColumnIndexOrThrow(_cursor, "configuration_previousState");
          final int _cursorIndexOfCommand = CursorUtil.getColumnIndexOrThrow(_cursor, "configuration_command");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "configuration_startTime");
          final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "configuration_endTime");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "configuration_time");
          final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "configuration_deviceType");
          final int _cursorIndexOfDays = CursorUtil.getColumnIndexOrThrow(_cursor, "configuration_days");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status_status");
          final int _cursorIndexOfStatusDetail = CursorUtil.getColumnIndexOrThrow(_cursor, "status_statusDetail");
          // Sized to the row count so the list does not grow while rows are added. An empty result
          // returns an empty list, never null.
          final List<RuleModel> _result = new ArrayList<RuleModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Configuration _tmpConfiguration;
            // A Configuration is rebuilt unless all ten configuration columns are NULL. For
            // example, a row with only configuration_time set yields a Configuration whose other
            // fields are null, while a row with all ten NULL yields null.
            if (! (_cursor.isNull(_cursorIndexOfItemName) && _cursor.isNull(_cursorIndexOfOperator) && _cursor.isNull(_cursorIndexOfState_1) && _cursor.isNull(_cursorIndexOfPreviousState) && _cursor.isNull(_cursorIndexOfCommand) && _cursor.isNull(_cursorIndexOfStartTime) && _cursor.isNull(_cursorIndexOfEndTime) && _cursor.isNull(_cursorIndexOfTime) && _cursor.isNull(_cursorIndexOfDeviceType) && _cursor.isNull(_cursorIndexOfDays))) {
              _tmpConfiguration = new Configuration();
              _tmpConfiguration.setItemName(_cursor.getString(_cursorIndexOfItemName));
              _tmpConfiguration.setOperator(_cursor.getString(_cursorIndexOfOperator));
              _tmpConfiguration.setState(_cursor.getString(_cursorIndexOfState_1));
              _tmpConfiguration.setPreviousState(_cursor.getString(_cursorIndexOfPreviousState));
              _tmpConfiguration.setCommand(_cursor.getString(_cursorIndexOfCommand));
              _tmpConfiguration.setStartTime(_cursor.getString(_cursorIndexOfStartTime));
              _tmpConfiguration.setEndTime(_cursor.getString(_cursorIndexOfEndTime));
              _tmpConfiguration.setTime(_cursor.getString(_cursorIndexOfTime));
              _tmpConfiguration.setDeviceType(_cursor.getString(_cursorIndexOfDeviceType));
              final String _tmp;
              _tmp = _cursor.getString(_cursorIndexOfDays);
              _tmpConfiguration.setDays(__listStringConverter.fromString(_tmp));
            } else {
              _tmpConfiguration = null;
            }
            final RuleStatusInfo _tmpStatus;
            // Status follows the same rule with its two columns: if either is non-NULL, a
            // RuleStatusInfo is built; if both are NULL, the status is null.
            if (! (_cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfStatusDetail))) {
              _tmpStatus = new RuleStatusInfo();
              _tmpStatus.setStatus(_cursor.getString(_cursorIndexOfStatus));
              _tmpStatus.setStatusDetail(_cursor.getString(_cursorIndexOfStatusDetail));
            } else {
              _tmpStatus = null;
            }
            final RuleModel _item;
            _item = new RuleModel();
            final boolean _tmpDemo;
            // Integer column back to boolean. 0 gives false; 1 or any other non-zero value gives
            // true.
            _tmpDemo = _cursor.getInt(_cursorIndexOfDemo) != 0;
            _item.setDemo(_tmpDemo);
            final String _tmpGatewayId;
            _tmpGatewayId = _cursor.getString(_cursorIndexOfGatewayId);
            _item.setGatewayId(_tmpGatewayId);
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfTriggers);
            // Each stored list string is turned back into its list by the Converters method that
            // matches the one used when writing.
            _item.setTriggers(Converters.fromStringTriggers(_tmp_1));
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfConditions);
            _item.setConditions(Converters.fromStringConditions(_tmp_2));
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfActions);
            _item.setActions(Converters.fromStringActions(_tmp_3));
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfConfigDescriptions);
            _item.setConfigDescriptions(Converters.fromStringConfigDescriptions(_tmp_4));
            final String _tmpTemplateUID;
            _tmpTemplateUID = _cursor.getString(_cursorIndexOfTemplateUID);
            _item.setTemplateUID(_tmpTemplateUID);
            final String _tmpUid;
            _tmpUid = _cursor.getString(_cursorIndexOfUid);
            _item.setUid(_tmpUid);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpVisibility;
            _tmpVisibility = _cursor.getString(_cursorIndexOfVisibility);
            _item.setVisibility(_tmpVisibility);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            _item.setDescription(_tmpDescription);
            final boolean _tmpEnable;
            _tmpEnable = _cursor.getInt(_cursorIndexOfEnable) != 0;
            _item.setEnable(_tmpEnable);
            final String _tmpHomeToken;
            _tmpHomeToken = _cursor.getString(_cursorIndexOfHomeToken);
            _item.setHomeToken(_tmpHomeToken);
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpImageId;
            _tmpImageId = _cursor.getString(_cursorIndexOfImageId);
            _item.setImageId(_tmpImageId);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            _item.setImageUrl(_tmpImageUrl);
            final boolean _tmpIsChoose;
            _tmpIsChoose = _cursor.getInt(_cursorIndexOfIsChoose) != 0;
            _item.setChoose(_tmpIsChoose);
            final String _tmpConditionOperator;
            _tmpConditionOperator = _cursor.getString(_cursorIndexOfConditionOperator);
            _item.setConditionOperator(_tmpConditionOperator);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            _item.setState(_tmpState);
            final boolean _tmpIsPending;
            _tmpIsPending = _cursor.getInt(_cursorIndexOfIsPending) != 0;
            _item.setPending(_tmpIsPending);
            // The sub-objects are built before the RuleModel but attached last. Either may be
            // null, per the NULL checks above.
            _item.setConfiguration(_tmpConfiguration);
            _item.setStatus(_tmpStatus);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The bound statement lives as long as this Callable, because the LiveData may re-run the
      // query many times. It goes back to Room's shared pool only when the Callable is
      // garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Runs once, synchronously, on the caller's thread. It returns the rules of one home whose id is
   * in the given list, and builds the SQL at call time because the IN list length varies.
   */
  @Override
  public List<RuleModel> getAutosChosen(final String homeToken, final List<String> ids) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM rule WHERE home_token= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND id IN (");
    // One "?" per id. For three ids the SQL becomes "... home_token= ? AND id IN (?,?,?)". A null
    // ids list throws here; an empty one gives "IN ()", which SQLite accepts and which matches no
    // row.
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // One slot for homeToken plus one per id. Three ids give 4 arguments.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (homeToken == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, homeToken);
    }
    // The ids take positions 2 onward in list order. For ids [a, b, c] they bind to 2, 3 and 4. A
    // null entry binds NULL and cannot match any id.
    _argIndex = 2;
    for (String _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Checked before the query because this read blocks the calling thread.
    __db.assertNotSuspendingTransaction();
    // Unlike the LiveData path, the statement is used exactly once here, so it is released
    // together with the cursor in finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDemo = CursorUtil.getColumnIndexOrThrow(_cursor, "demo");
      final int _cursorIndexOfGatewayId = CursorUtil.getColumnIndexOrThrow(_cursor, "gatewayId");
      final int _cursorIndexOfTriggers = CursorUtil.getColumnIndexOrThrow(_cursor, "triggers");
      final int _cursorIndexOfConditions = CursorUtil.getColumnIndexOrThrow(_cursor, "conditions");
      final int _cursorIndexOfActions = CursorUtil.getColumnIndexOrThrow(_cursor, "actions");
      final int _cursorIndexOfConfigDescriptions = CursorUtil.getColumnIndexOrThrow(_cursor, "configDescriptions");
      final int _cursorIndexOfTemplateUID = CursorUtil.getColumnIndexOrThrow(_cursor, "template_uid");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "visibility");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "enable");
      final int _cursorIndexOfHomeToken = CursorUtil.getColumnIndexOrThrow(_cursor, "home_token");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfImageId = CursorUtil.getColumnIndexOrThrow(_cursor, "image_id");
      final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "image_url");
      final int _cursorIndexOfIsChoose = CursorUtil.getColumnIndexOrThrow(_cursor, "is_choose");
      final int _cursorIndexOfConditionOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "conditionOperator");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfIsPending = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pending");
      final int _cursorIndexOfItemName = CursorUtil.getColumnIndexOrThrow(_cursor, "configuration_itemName");
      final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "configuration_operator");
      final int _cursorIndexOfState_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "configuration_state");
      final int _cursorIndexOfPreviousState = CursorUtil.getColumnIndexOrThrow(_cursor, "configuration_previousState");
      final int _cursorIndexOfCommand = CursorUtil.getColumnIndexOrThrow(_cursor, "configuration_command");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "configuration_startTime");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "configuration_endTime");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "configuration_time");
      final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "configuration_deviceType");
      final int _cursorIndexOfDays = CursorUtil.getColumnIndexOrThrow(_cursor, "configuration_days");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status_status");
      final int _cursorIndexOfStatusDetail = CursorUtil.getColumnIndexOrThrow(_cursor, "status_statusDetail");
      final List<RuleModel> _result = new ArrayList<RuleModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Configuration _tmpConfiguration;
        // Same rebuild rule as the LiveData path: the Configuration is null only when all ten
        // configuration columns are NULL.
        if (! (_cursor.isNull(_cursorIndexOfItemName) && _cursor.isNull(_cursorIndexOfOperator) && _cursor.isNull(_cursorIndexOfState_1) && _cursor.isNull(_cursorIndexOfPreviousState) && _cursor.isNull(_cursorIndexOfCommand) && _cursor.isNull(_cursorIndexOfStartTime) && _cursor.isNull(_cursorIndexOfEndTime) && _cursor.isNull(_cursorIndexOfTime) && _cursor.isNull(_cursorIndexOfDeviceType) && _cursor.isNull(_cursorIndexOfDays))) {
          _tmpConfiguration = new Configuration();
          _tmpConfiguration.setItemName(_cursor.getString(_cursorIndexOfItemName));
          _tmpConfiguration.setOperator(_cursor.getString(_cursorIndexOfOperator));
          _tmpConfiguration.setState(_cursor.getString(_cursorIndexOfState_1));
          _tmpConfiguration.setPreviousState(_cursor.getString(_cursorIndexOfPreviousState));
          _tmpConfiguration.setCommand(_cursor.getString(_cursorIndexOfCommand));
          _tmpConfiguration.setStartTime(_cursor.getString(_cursorIndexOfStartTime));
          _tmpConfiguration.setEndTime(_cursor.getString(_cursorIndexOfEndTime));
          _tmpConfiguration.setTime(_cursor.getString(_cursorIndexOfTime));
          _tmpConfiguration.setDeviceType(_cursor.getString(_cursorIndexOfDeviceType));
          final String _tmp;
          _tmp = _cursor.getString(_cursorIndexOfDays);
          _tmpConfiguration.setDays(__listStringConverter.fromString(_tmp));
        } else {
          _tmpConfiguration = null;
        }
        final RuleStatusInfo _tmpStatus;
        // Status is rebuilt unless both status columns are NULL.
        if (! (_cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfStatusDetail))) {
          _tmpStatus = new RuleStatusInfo();
          _tmpStatus.setStatus(_cursor.getString(_cursorIndexOfStatus));
          _tmpStatus.setStatusDetail(_cursor.getString(_cursorIndexOfStatusDetail));
        } else {
          _tmpStatus = null;
        }
        final RuleModel _item_1;
        _item_1 = new RuleModel();
        final boolean _tmpDemo;
        _tmpDemo = _cursor.getInt(_cursorIndexOfDemo) != 0;
        _item_1.setDemo(_tmpDemo);
        final String _tmpGatewayId;
        _tmpGatewayId = _cursor.getString(_cursorIndexOfGatewayId);
        _item_1.setGatewayId(_tmpGatewayId);
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfTriggers);
        _item_1.setTriggers(Converters.fromStringTriggers(_tmp_1));
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfConditions);
        _item_1.setConditions(Converters.fromStringConditions(_tmp_2));
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfActions);
        _item_1.setActions(Converters.fromStringActions(_tmp_3));
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfConfigDescriptions);
        _item_1.setConfigDescriptions(Converters.fromStringConfigDescriptions(_tmp_4));
        final String _tmpTemplateUID;
        _tmpTemplateUID = _cursor.getString(_cursorIndexOfTemplateUID);
        _item_1.setTemplateUID(_tmpTemplateUID);
        final String _tmpUid;
        _tmpUid = _cursor.getString(_cursorIndexOfUid);
        _item_1.setUid(_tmpUid);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item_1.setName(_tmpName);
        final String _tmpVisibility;
        _tmpVisibility = _cursor.getString(_cursorIndexOfVisibility);
        _item_1.setVisibility(_tmpVisibility);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        _item_1.setDescription(_tmpDescription);
        final boolean _tmpEnable;
        _tmpEnable = _cursor.getInt(_cursorIndexOfEnable) != 0;
        _item_1.setEnable(_tmpEnable);
        final String _tmpHomeToken;
        _tmpHomeToken = _cursor.getString(_cursorIndexOfHomeToken);
        _item_1.setHomeToken(_tmpHomeToken);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item_1.setId(_tmpId);
        final String _tmpImageId;
        _tmpImageId = _cursor.getString(_cursorIndexOfImageId);
        _item_1.setImageId(_tmpImageId);
        final String _tmpImageUrl;
        _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
        _item_1.setImageUrl(_tmpImageUrl);
        final boolean _tmpIsChoose;
        _tmpIsChoose = _cursor.getInt(_cursorIndexOfIsChoose) != 0;
        _item_1.setChoose(_tmpIsChoose);
        final String _tmpConditionOperator;
        _tmpConditionOperator = _cursor.getString(_cursorIndexOfConditionOperator);
        _item_1.setConditionOperator(_tmpConditionOperator);
        final String _tmpState;
        _tmpState = _cursor.getString(_cursorIndexOfState);
        _item_1.setState(_tmpState);
        final boolean _tmpIsPending;
        _tmpIsPending = _cursor.getInt(_cursorIndexOfIsPending) != 0;
        _item_1.setPending(_tmpIsPending);
        _item_1.setConfiguration(_tmpConfiguration);
        _item_1.setStatus(_tmpStatus);
        // Rows are added in cursor order. The SQL has no ORDER BY, so that order is not guaranteed
        // to follow the order of the ids argument.
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      // Returns the one-shot statement to Room's pool after the cursor is closed. Both happen even
      // if building a row throws.
      _statement.release();
    }
  }
}

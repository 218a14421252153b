/*
 * The constructor builds one insert, one delete-by-token and one update adapter plus four shared
 * delete statements, all bound through __bindDeviceEntity or __bindString. Reads go through
 * __query or __queryIn, which acquire a bound statement; synchronous reads release it in a finally
 * block, while LiveData reads hand it to __liveList or __liveOne, which keep it for every re-run.
 * Entity writes run an adapter inside __write, and the shared deletes go through __execute. Rows
 * are turned back into DeviceEntity objects by one cursor converter that every read shares.
 */
package com.galrelia.smarthome.service.database.area;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galrelia.smarthome.service.model.device.ConfigurationGateway;
import com.galrelia.smarthome.service.model.device.DeviceEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Data access for the `device` table, with the column names the DeviceDao queries use: name,
 * thingToken and typeToken hold the entity's deviceName, deviceToken and deviceTypeToken; uid and
 * openhabItemName hold the uid and item_name of its gateway configuration; externalToken holds
 * its home token, as the callers that pass a home token for it expect. Rows are removed, never
 * marked, so isDeleted is written 0, and every stored device is available (isAvailable 1). Every
 * write runs in its own transaction, and the LiveData reads re-run whenever the table changes.
 */
@SuppressWarnings("unchecked")
public final class DeviceDao_Impl implements DeviceDao {
  /**
   * Only the device table is watched, so LiveData results here are not re-run by writes to other
   * tables.
   */
  private static final String[] TABLES = new String[]{"device"};

  private final RoomDatabase __db;

  /**
   * One insert adapter serves both single and list inserts; each entity is bound to it in turn.
   */
  private final EntityInsertionAdapter<DeviceEntity> __insertionAdapterOfDeviceEntity;

  private final EntityDeletionOrUpdateAdapter<DeviceEntity> __deletionAdapterOfDeviceEntity;

  private final EntityDeletionOrUpdateAdapter<DeviceEntity> __updateAdapterOfDeviceEntity;

  /**
   * These four statements are reused across calls by __execute instead of being prepared for each
   * one.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteDeviceEntities;

  private final SharedSQLiteStatement __preparedStmtOfDeleteDeviceByToken;

  private final SharedSQLiteStatement __preparedStmtOfDeleteTable;

  public DeviceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceEntity = new EntityInsertionAdapter<DeviceEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE: a new row that clashes with an existing one on a unique or primary key
        // deletes that row first, so storing a device again overwrites it instead of throwing.
        return "INSERT OR REPLACE INTO `device` (`token`,`demo`,`name`,`thingToken`,`typeToken`,`gatewayId`,`areaToken`,`homeToken`,`externalToken`,`uid`,`openhabItemName`,`isDeleted`,`isAvailable`,`createdDate`,`updatedTime`,`status`,`mStatusRealFromMQTT`,`valuesFromMQTT`,`mSubStatus`,`mSubValue`,`itemChannelLinkJson`,`parentThingToken`,`configurationGatewayJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceEntity value) {
        __bindDeviceEntity(stmt, value);
      }
    };
    this.__deletionAdapterOfDeviceEntity = new EntityDeletionOrUpdateAdapter<DeviceEntity>(__db) {
      @Override
      public String createQuery() {
        // Matches on token alone, so deleteDevice removes the row whatever its other columns hold.
        return "DELETE FROM `device` WHERE `token` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceEntity value) {
        __bindString(stmt, 1, value.getToken());
      }
    };
    this.__updateAdapterOfDeviceEntity = new EntityDeletionOrUpdateAdapter<DeviceEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint clash throw; inside __write that skips
        // setTransactionSuccessful, so the whole batch is rolled back. An entity whose token
        // matches no row changes nothing and raises no error.
        return "UPDATE OR ABORT `device` SET `token` = ?,`demo` = ?,`name` = ?,`thingToken` = ?,`typeToken` = ?,`gatewayId` = ?,`areaToken` = ?,`homeToken` = ?,`externalToken` = ?,`uid` = ?,`openhabItemName` = ?,`isDeleted` = ?,`isAvailable` = ?,`createdDate` = ?,`updatedTime` = ?,`status` = ?,`mStatusRealFromMQTT` = ?,`valuesFromMQTT` = ?,`mSubStatus` = ?,`mSubValue` = ?,`itemChannelLinkJson` = ?,`parentThingToken` = ?,`configurationGatewayJson` = ? WHERE `token` = ?";
      }

      // The first 23 binds are the insert's, in the same column order; the 24th is the key.
      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceEntity value) {
        __bindDeviceEntity(stmt, value);
        __bindString(stmt, 24, value.getToken());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM device";
      }
    };
    // Every row written through this class has isDeleted 0, so the isDeleted condition in these
    // deletes excludes none of those rows.
    this.__preparedStmtOfDeleteDeviceEntities = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM device  WHERE isDeleted = 0 AND homeToken = ?";
      }
    };
    this.__preparedStmtOfDeleteDeviceByToken = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM device WHERE isDeleted = 0 AND thingToken = ?";
      }
    };
    this.__preparedStmtOfDeleteTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite table names ignore case, so this removes the same rows as deleteAll.
        return "DELETE FROM DEVICE";
      }
    };
  }

  // Binds all 23 columns, NULL for null values, so nothing from an earlier bind of a reused
  // statement survives.
  private static void __bindDeviceEntity(SupportSQLiteStatement stmt, DeviceEntity value) {
    __bindString(stmt, 1, value.getToken());
    final Boolean _tmpDemo = value.getDemo();
    if (_tmpDemo == null) {
      stmt.bindNull(2);
    } else {
      // A null demo stays NULL, and the cursor converter turns NULL back into null rather than
      // false.
      stmt.bindLong(2, _tmpDemo ? 1 : 0);
    }
    __bindString(stmt, 3, value.getDeviceName());
    __bindString(stmt, 4, value.getDeviceToken());
    __bindString(stmt, 5, value.getDeviceTypeToken());
    __bindString(stmt, 6, value.getGatewayId());
    __bindString(stmt, 7, value.getAreaToken());
    __bindString(stmt, 8, value.getHomeToken());
    __bindString(stmt, 9, value.getHomeToken());
    final ConfigurationGateway _tmpConfiguration = value.getConfigurationGatewayClass();
    // With no gateway configuration, uid and openhabItemName are NULL; an equality, LIKE or IN
    // test against NULL is never true, so the lookups by uid or item name below never return that
    // row.
    __bindString(stmt, 10, _tmpConfiguration == null ? null : _tmpConfiguration.getUid());
    __bindString(stmt, 11, _tmpConfiguration == null ? null : _tmpConfiguration.getItem_name());
    stmt.bindLong(12, 0);
    stmt.bindLong(13, 1);
    __bindString(stmt, 14, value.getCreatedDate());
    __bindString(stmt, 15, value.getUpdatedTime());
    __bindString(stmt, 16, value.getStatus());
    __bindString(stmt, 17, value.getStatusRealFromMQTT());
    __bindString(stmt, 18, value.getValuesFromMQTT());
    __bindString(stmt, 19, value.getSubStatus());
    __bindString(stmt, 20, value.getSubValue());
    __bindString(stmt, 21, value.getItemChannelLinkJson());
    __bindString(stmt, 22, value.getParentThingToken());
    __bindString(stmt, 23, value.getConfigurationGatewayJson());
  }

  private static void __bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  // The token is set first, because setStatus ignores a status while the token is empty. The
  // columns with no field of their own (externalToken, uid, openhabItemName and the two flags)
  // are not read back; uid and item name come again from the configuration JSON.
  private DeviceEntity __entityCursorConverter_comGalreliaSmarthomeServiceModelDeviceDeviceEntity(Cursor cursor) {
    final DeviceEntity _entity = new DeviceEntity();
    _entity.setToken(cursor.getString(cursor.getColumnIndexOrThrow("token")));
    final int _cursorIndexOfDemo = cursor.getColumnIndexOrThrow("demo");
    _entity.setDemo(cursor.isNull(_cursorIndexOfDemo) ? null : cursor.getInt(_cursorIndexOfDemo) != 0);
    // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent; every query
    // here selects *, so all the named columns are present.
    _entity.setDeviceName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
    _entity.setDeviceToken(cursor.getString(cursor.getColumnIndexOrThrow("thingToken")));
    _entity.setDeviceTypeToken(cursor.getString(cursor.getColumnIndexOrThrow("typeToken")));
    _entity.setGatewayId(cursor.getString(cursor.getColumnIndexOrThrow("gatewayId")));
    _entity.setAreaToken(cursor.getString(cursor.getColumnIndexOrThrow("areaToken")));
    _entity.setHomeToken(cursor.getString(cursor.getColumnIndexOrThrow("homeToken")));
    _entity.setCreatedDate(cursor.getString(cursor.getColumnIndexOrThrow("createdDate")));
    _entity.setUpdatedTime(cursor.getString(cursor.getColumnIndexOrThrow("updatedTime")));
    _entity.setStatus(cursor.getString(cursor.getColumnIndexOrThrow("status")));
    _entity.setStatusRealFromMQTT(cursor.getString(cursor.getColumnIndexOrThrow("mStatusRealFromMQTT")));
    _entity.setValuesFromMQTT(cursor.getString(cursor.getColumnIndexOrThrow("valuesFromMQTT")));
    _entity.setSubStatus(cursor.getString(cursor.getColumnIndexOrThrow("mSubStatus")));
    _entity.setSubValue(cursor.getString(cursor.getColumnIndexOrThrow("mSubValue")));
    _entity.setItemChannelLinkJson(cursor.getString(cursor.getColumnIndexOrThrow("itemChannelLinkJson")));
    _entity.setParentThingToken(cursor.getString(cursor.getColumnIndexOrThrow("parentThingToken")));
    _entity.setConfigurationGatewayJson(cursor.getString(cursor.getColumnIndexOrThrow("configurationGatewayJson")));
    return _entity;
  }

  private List<DeviceEntity> __readList(RoomSQLiteQuery _statement) {
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The list is sized from the row count, and rows keep the order the query returns.
      final List<DeviceEntity> _result = new ArrayList<DeviceEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityCursorConverter_comGalreliaSmarthomeServiceModelDeviceDeviceEntity(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  // The first row, or null when nothing matches.
  private DeviceEntity __readOne(RoomSQLiteQuery _statement) {
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // When several rows match, only the first is converted; two rows sharing a thingToken give
      // whichever SQLite returns first.
      return _cursor.moveToFirst() ? __entityCursorConverter_comGalreliaSmarthomeServiceModelDeviceDeviceEntity(_cursor) : null;
    } finally {
      _cursor.close();
    }
  }

  // A @Transaction query reads inside a transaction of its own.
  private <T> T __inTransaction(boolean inTransaction, Callable<T> read) throws Exception {
    // Plain queries read straight from the cursor with no transaction of their own.
    if (!inTransaction) {
      return read.call();
    }
    __db.beginTransaction();
    try {
      final T _result = read.call();
      // Marking success before endTransaction commits rather than rolls back; an exception from
      // the read skips it and ends the transaction as failed.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // The statement is acquired once and reused on every re-run; it is released when the callable
  // is garbage-collected.
  private LiveData<List<DeviceEntity>> __liveList(final RoomSQLiteQuery _statement, final boolean inTransaction) {
    // inTransaction is passed both to the tracker and to __inTransaction, so the same flag decides
    // how each re-run reads.
    return __db.getInvalidationTracker().createLiveData(TABLES, inTransaction, new Callable<List<DeviceEntity>>() {
      @Override
      public List<DeviceEntity> call() throws Exception {
        return __inTransaction(inTransaction, () -> __readList(_statement));
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  private LiveData<DeviceEntity> __liveOne(final RoomSQLiteQuery _statement, final boolean inTransaction) {
    return __db.getInvalidationTracker().createLiveData(TABLES, inTransaction, new Callable<DeviceEntity>() {
      @Override
      public DeviceEntity call() throws Exception {
        return __inTransaction(inTransaction, () -> __readOne(_statement));
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Binds the arguments in order, NULL for null.
  private static RoomSQLiteQuery __query(String _sql, String... args) {
    // The statement comes from Room's shared pool, sized for the argument count; its caller must
    // release it, synchronous reads in finally and LiveData reads in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, args.length);
    for (int _i = 0; _i < args.length; _i++) {
      // Positions start at 1: the first argument binds to the first placeholder.
      if (args[_i] == null) {
        _statement.bindNull(_i + 1);
      } else {
        _statement.bindString(_i + 1, args[_i]);
      }
    }
    return _statement;
  }

  // Expands IN (:listKeywords) into one placeholder per element, then binds the elements and the
  // trailing arguments.
  private static RoomSQLiteQuery __queryIn(String _before, List<String> listKeywords, String _after, String... args) {
    // The IN list is written into the SQL text, so each different list length yields a different
    // statement to compile.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append(_before);
    final int _inputSize = listKeywords.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(_after);
    // For listKeywords ["u1", "u2"] and one trailing argument "h", the SQL holds IN (?,?) followed
    // by = ?, with u1 at 1, u2 at 2 and h at 3.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize + args.length);
    int _argIndex = 1;
    for (String _item : listKeywords) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    for (String _arg : args) {
      if (_arg == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _arg);
      }
      _argIndex++;
    }
    return _statement;
  }

  private void __write(Runnable write) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An exception from the write skips setTransactionSuccessful, so endTransaction rolls every
      // change of this call back.
      write.run();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Binds the arguments, NULL for null. The statement is released even when the delete throws,
  // so the next call can reuse it.
  private void __execute(SharedSQLiteStatement _shared, String... args) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = _shared.acquire();
    for (int _i = 0; _i < args.length; _i++) {
      // Binding happens before the transaction starts; arguments fill positions 1, 2 and so on.
      __bindString(_stmt, _i + 1, args[_i]);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      _shared.release(_stmt);
    }
  }

  @Override
  public LiveData<List<DeviceEntity>> getListDevice() {
    // No isDeleted filter and no ORDER BY: every row, in whatever order SQLite returns.
    return __liveList(__query("SELECT * FROM device"), false);
  }

  @Override
  public LiveData<List<DeviceEntity>> getDeviceRoom(String areaToken) {
    // NOCASE sorts by name ignoring ASCII case: "apple" comes before "Banana", which a plain
    // binary order would reverse.
    return __liveList(__query("SELECT * FROM device WHERE isDeleted = 0 AND areaToken = ? ORDER BY name COLLATE NOCASE ASC", areaToken), false);
  }

  @Override
  public List<DeviceEntity> getDeviceHomeSync(String homeToken) {
    // A one-time read on the calling thread; the statement is released in finally even when the
    // read throws.
    final RoomSQLiteQuery _statement = __query("SELECT * FROM device WHERE isDeleted = 0 AND homeToken = ? ORDER BY name COLLATE NOCASE ASC", homeToken);
    __db.assertNotSuspendingTransaction();
    try {
      return __readList(_statement);
    } finally {
      _statement.release();
    }
  }

  @Override
  public LiveData<List<DeviceEntity>> getDeviceAvailable(String homeToken) {
    // Since every row written here has isAvailable 1, this returns the same rows as getDeviceHome
    // for such rows.
    return __liveList(__query("SELECT * FROM device WHERE isDeleted = 0 AND isAvailable  = 1 AND homeToken = ? ORDER BY name COLLATE NOCASE ASC", homeToken), false);
  }

  @Override
  public LiveData<List<DeviceEntity>> getDeviceHome(String homeToken) {
    return __liveList(__query("SELECT * FROM device WHERE isDeleted = 0 AND  homeToken = ? ORDER BY name COLLATE NOCASE ASC", homeToken), false);
  }

  @Override
  public LiveData<DeviceEntity> getDeviceObserve(String thingToken) {
    // With no matching row, __readOne yields null, so observers receive null.
    return __liveOne(__query("SELECT * FROM device WHERE thingToken = ? AND isDeleted = 0", thingToken), false);
  }

  @Override
  public DeviceEntity getDevice(String thingToken) {
    // Returns null when no undeleted row has this thingToken.
    final RoomSQLiteQuery _statement = __query("SELECT * FROM device WHERE thingToken = ? AND isDeleted = 0", thingToken);
    __db.assertNotSuspendingTransaction();
    try {
      return __readOne(_statement);
    } finally {
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    // Removes every row of every home.
    __execute(__preparedStmtOfDeleteAll);
  }

  @Override
  public void deleteDeviceEntities(String homeToken) {
    // Removes only rows of this home; a null homeToken binds NULL, which matches no row.
    __execute(__preparedStmtOfDeleteDeviceEntities, homeToken);
  }

  @Override
  public LiveData<DeviceEntity> findDeviceByGatewayId(String gatewayId, String homeToken) {
    // The gatewayId argument is compared with the uid column, which holds the gateway
    // configuration's uid, not with the gatewayId column; the read runs in a transaction.
    return __liveOne(__query("SELECT * FROM device WHERE uid = ? AND  externalToken = ?", gatewayId, homeToken), true);
  }

  @Override
  public LiveData<DeviceEntity> findDeviceByItemName(String itemName, String homeToken) {
    return __liveOne(__query("SELECT * FROM device WHERE openhabItemName = ?  AND  externalToken = ?", itemName, homeToken), true);
  }

  @Override
  public LiveData<List<DeviceEntity>> getSearchDevices(String keywords, String homeToken) {
    // The keyword is bound twice: once inside '%' || ? || '%', so "ab" matches the uid "xaby", and
    // once for the NOT IN test, which, when the lowercased keyword is one of the listed names such
    // as "HDPE", is false for every row and gives an empty list.
    return __liveList(__query("SELECT * FROM device WHERE uid like '%' || ? || '%' AND  externalToken = ? AND LOWER(?) NOT IN ("
            + "'hdpe','con_lan_1','con_lan_2','con_lan_3',"
            + "'con_lan_4','hdpe_5m','hdpe_10m','hdpe_20m',"
            + "'cable_5m','cable_10m','cable_15m')", keywords, homeToken, keywords), true);
  }

  @Override
  public LiveData<List<DeviceEntity>> getSearchDevices(String thingName, List<String> listKeywords, String homeToken) {
    // Placeholders follow listKeywords: two entries give uid IN (?,?), with homeToken bound third
    // against externalToken.
    return __liveList(__queryIn("SELECT * FROM device WHERE uid IN (", listKeywords, ") AND  externalToken = ?", homeToken), true);
  }

  @Override
  public List<DeviceEntity> getDeviceChosen(List<String> listKeywords) {
    // Matches uids across all homes, with no home or isDeleted filter, and reads inside a
    // transaction; the statement is released after it ends.
    final RoomSQLiteQuery _statement = __queryIn("SELECT * FROM device WHERE uid IN (", listKeywords, ")");
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final List<DeviceEntity> _result = __readList(_statement);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      _statement.release();
    }
  }

  @Override
  public LiveData<DeviceEntity> getDeviceByUid(String uid) {
    // No isDeleted filter here, and unlike the item-name lookups it reads outside a transaction.
    return __liveOne(__query("SELECT * FROM device WHERE uid = ?", uid), false);
  }

  @Override
  public LiveData<DeviceEntity> getDeviceByItemName(String itemName) {
    // Matches undeleted rows by item name, reading in a transaction; the first matching row is
    // returned.
    return __liveOne(__query("SELECT * FROM device WHERE openhabItemName = ? AND isDeleted = 0", itemName), true);
  }

  @Override
  public LiveData<List<DeviceEntity>> getListDeviceByDeviceTypeToken(String deviceTypeToken, String homeToken) {
    // All undeleted rows of one type in one home, sorted by name ignoring case, read in a
    // transaction.
    return __liveList(__query("SELECT * FROM device WHERE  isDeleted = 0 AND typeToken = ? AND homeToken = ? ORDER BY name COLLATE NOCASE ASC", deviceTypeToken, homeToken), true);
  }

  @Override
  public LiveData<DeviceEntity> getDeviceByDeviceTypeToken(String deviceTypeToken, String homeToken) {
    // LIMIT 1 with no ORDER BY: when several rows share the type, which one comes back is not
    // fixed.
    return __liveOne(__query("SELECT * FROM device WHERE  isDeleted = 0 AND typeToken = ? AND homeToken = ? LIMIT 1", deviceTypeToken, homeToken), true);
  }

  @Override
  public void insertDeviceEntity(DeviceEntity deviceEntity) {
    // A single insert still opens a transaction of its own through __write.
    __write(() -> __insertionAdapterOfDeviceEntity.insert(deviceEntity));
  }

  // The whole list is written in one transaction, so either every row is stored or none is.
  @Override
  public void insertDeviceEntities(List<DeviceEntity> listDevices) {
    __write(() -> __insertionAdapterOfDeviceEntity.insert(listDevices));
  }

  @Override
  public void updateDeviceEntities(List<DeviceEntity> listDevices) {
    // Each entity updates the row with its own token; all of them share one transaction.
    __write(() -> __updateAdapterOfDeviceEntity.handleMultiple(listDevices));
  }

  @Override
  public void deleteDevice(DeviceEntity deviceEntity) {
    // Removes the row whose token equals the entity's; no match deletes nothing.
    __write(() -> __deletionAdapterOfDeviceEntity.handle(deviceEntity));
  }

  @Override
  public void deleteDeviceByToken(String thingToken) {
    // Matches the thingToken column, which holds the entity's deviceToken, not the token key that
    // deleteDevice uses.
    __execute(__preparedStmtOfDeleteDeviceByToken, thingToken);
  }

  @Override
  public void deleteTable() {
    __execute(__preparedStmtOfDeleteTable);
  }
}

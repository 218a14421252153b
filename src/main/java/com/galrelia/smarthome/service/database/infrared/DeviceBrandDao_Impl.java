/*
 * Implements the brand DAO for the infrared_brand table on top of Room. The constructor builds one
 * adapter for each kind of write (insert or replace, delete by id, update by id) and a shared
 * DELETE statement. Each write method wraps its call in a transaction that commits only if the
 * call returns normally. The two read methods return LiveData that reruns its SELECT whenever
 * Room's invalidation tracker sees infrared_brand change, mapping each cursor row to a new
 * InfraredTypeBrand.
 */
package com.galrelia.smarthome.service.database.infrared;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galrelia.smarthome.service.model.device.infrared.InfraredTypeBrand;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class DeviceBrandDao_Impl implements DeviceBrandDao {
  /**
   * Database that owns every statement below and opens and closes their transactions.
   */
  private final RoomDatabase __db;

  /**
   * Shared by insertBrand and insertListBrand; it binds the nine entity fields in column order.
   */
  private final EntityInsertionAdapter<InfraredTypeBrand> __insertionAdapterOfInfraredTypeBrand;

  /**
   * Matches rows by id only, so the other fields of the passed entity play no part in the delete.
   */
  private final EntityDeletionOrUpdateAdapter<InfraredTypeBrand> __deletionAdapterOfInfraredTypeBrand;

  private final EntityDeletionOrUpdateAdapter<InfraredTypeBrand> __updateAdapterOfInfraredTypeBrand;

  /**
   * Compiled once and reused by both deleteAll and deleteTable through acquire and release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public DeviceBrandDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfInfraredTypeBrand = new EntityInsertionAdapter<InfraredTypeBrand>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes bind indexes 1 to 9 in bind below. A row whose key matches
        // an existing row replaces that row instead of failing the insert.
        return "INSERT OR REPLACE INTO `infrared_brand` (`brand`,`brandName`,`id`,`type`,`brandId`,`isDisplayed`,`brandCode`,`isTrusted`,`fromUser`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InfraredTypeBrand value) {
        // Each nullable string is bound with bindNull when it is null, because the platform's
        // bindString rejects a null value.
        if (value.getBrand() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getBrand());
        }
        if (value.getBrandName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getBrandName());
        }
        if (value.getId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getId());
        }
        if (value.getType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getType());
        }
        if (value.getBrandId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getBrandId());
        }
        final int _tmp;
        // Booleans are stored as integers, true as 1 and false as 0; the readers below turn any
        // non-zero value back into true.
        _tmp = value.isDisplayed() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        if (value.getBrandCode() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getBrandCode());
        }
        final int _tmp_1;
        _tmp_1 = value.isTrusted() ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isFromUser() ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
      }
    };
    this.__deletionAdapterOfInfraredTypeBrand = new EntityDeletionOrUpdateAdapter<InfraredTypeBrand>(__db) {
      @Override
      public String createQuery() {
        // Room matches deleted entities by primary key, here id. An entity with a null id binds
        // NULL, and id = NULL matches no row.
        return "DELETE FROM `infrared_brand` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InfraredTypeBrand value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfInfraredTypeBrand = new EntityDeletionOrUpdateAdapter<InfraredTypeBrand>(__db) {
      @Override
      public String createQuery() {
        // There are ten placeholders: the first nine set every column, including id to its own
        // value, and the tenth picks the row by id. OR REPLACE removes another row that would
        // clash on a unique column instead of aborting the update.
        return "UPDATE OR REPLACE `infrared_brand` SET `brand` = ?,`brandName` = ?,`id` = ?,`type` = ?,`brandId` = ?,`isDisplayed` = ?,`brandCode` = ?,`isTrusted` = ?,`fromUser` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InfraredTypeBrand value) {
        if (value.getBrand() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getBrand());
        }
        if (value.getBrandName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getBrandName());
        }
        if (value.getId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getId());
        }
        if (value.getType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getType());
        }
        if (value.getBrandId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getBrandId());
        }
        final int _tmp;
        _tmp = value.isDisplayed() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        if (value.getBrandCode() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getBrandCode());
        }
        final int _tmp_1;
        _tmp_1 = value.isTrusted() ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isFromUser() ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        // Index 10 is the WHERE id value, bound from the same getter as index 3, so the update
        // never moves a row to a new id.
        if (value.getId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM infrared_brand";
        return _query;
      }
    };
  }

  @Override
  public void insertListBrand(List<InfraredTypeBrand> list) {
    // Room's guard against a blocking DAO call made from inside a suspending transaction; it
    // throws instead of running the write.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction. If any row throws, endTransaction rolls
      // back, so no row of the batch is kept.
      __insertionAdapterOfInfraredTypeBrand.insert(list);
      // Reached only when the insert returned normally; without this call endTransaction rolls the
      // work back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs even when an exception is thrown, so the transaction is always closed.
      __db.endTransaction();
    }
  }

  @Override
  public void insertBrand(InfraredTypeBrand deviceConfig) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfInfraredTypeBrand.insert(deviceConfig);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBrand(InfraredTypeBrand deviceConfig) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the DELETE for this one entity. If no row has that id, nothing happens and no error
      // is raised.
      __deletionAdapterOfInfraredTypeBrand.handle(deviceConfig);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateBrand(InfraredTypeBrand deviceConfig) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If no row has this id, nothing changes; the entity is not inserted as a new row.
      __updateAdapterOfInfraredTypeBrand.handle(deviceConfig);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released after it closes. The release
    // sits in finally, so the shared statement goes back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The returned count of removed rows is ignored.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteTable() {
    __db.assertNotSuspendingTransaction();
    // Uses the very same shared statement as deleteAll, so both methods clear the table in the
    // same way.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<InfraredTypeBrand>> getListBrand() {
    final String _sql = "SELECT * FROM infrared_brand";
    // Zero bind arguments. The pooled query object stays held by the callable below until finalize
    // releases it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table list tells the invalidation tracker which changes rerun the query, and false means
    // the query is not wrapped in a transaction. Room runs the callable off the main thread
    // whenever the LiveData is active and the table has been invalidated.
    return __db.getInvalidationTracker().createLiveData(new String[]{"infrared_brand"}, false, new Callable<List<InfraredTypeBrand>>() {
      @Override
      public List<InfraredTypeBrand> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run, not once per row; a missing
          // column throws instead of returning -1.
          final int _cursorIndexOfBrand = CursorUtil.getColumnIndexOrThrow(_cursor, "brand");
          final int _cursorIndexOfBrandName = CursorUtil.getColumnIndexOrThrow(_cursor, "brandName");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfBrandId = CursorUtil.getColumnIndexOrThrow(_cursor, "brandId");
          final int _cursorIndexOfIsDisplayed = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisplayed");
          final int _cursorIndexOfBrandCode = CursorUtil.getColumnIndexOrThrow(_cursor, "brandCode");
          final int _cursorIndexOfIsTrusted = CursorUtil.getColumnIndexOrThrow(_cursor, "isTrusted");
          final int _cursorIndexOfFromUser = CursorUtil.getColumnIndexOrThrow(_cursor, "fromUser");
          // Sized to the row count so the list never regrows. An empty table yields an empty list,
          // not null.
          final List<InfraredTypeBrand> _result = new ArrayList<InfraredTypeBrand>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final InfraredTypeBrand _item;
            // Each row builds a fresh entity through setters, so InfraredTypeBrand needs a public
            // no-argument constructor and a setter for every column.
            _item = new InfraredTypeBrand();
            final String _tmpBrand;
            _tmpBrand = _cursor.getString(_cursorIndexOfBrand);
            _item.setBrand(_tmpBrand);
            final String _tmpBrandName;
            _tmpBrandName = _cursor.getString(_cursorIndexOfBrandName);
            _item.setBrandName(_tmpBrandName);
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            _item.setType(_tmpType);
            final String _tmpBrandId;
            _tmpBrandId = _cursor.getString(_cursorIndexOfBrandId);
            _item.setBrandId(_tmpBrandId);
            final boolean _tmpIsDisplayed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDisplayed);
            // Any non-zero integer reads as true; for example, both 1 and 2 give true, and 0 gives
            // false.
            _tmpIsDisplayed = _tmp != 0;
            _item.setDisplayed(_tmpIsDisplayed);
            final String _tmpBrandCode;
            _tmpBrandCode = _cursor.getString(_cursorIndexOfBrandCode);
            _item.setBrandCode(_tmpBrandCode);
            final boolean _tmpIsTrusted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsTrusted);
            _tmpIsTrusted = _tmp_1 != 0;
            _item.setTrusted(_tmpIsTrusted);
            final boolean _tmpFromUser;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfFromUser);
            _tmpFromUser = _tmp_2 != 0;
            _item.setFromUser(_tmpFromUser);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in finally so the cursor is freed even if mapping a row throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the query object to Room's pool only once the callable is garbage-collected,
        // because the LiveData reruns the same bound query on every invalidation.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<InfraredTypeBrand>> getSearchBrands(String code) {
    // The caller's pattern is passed unchanged, so it must carry its own wildcards. For example,
    // 'Sam%' matches brands that start with Sam, while 'Sam' matches only that exact brand,
    // ignoring ASCII case.
    final String _sql = "SELECT * FROM infrared_brand WHERE brand LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null pattern binds NULL, and LIKE NULL is never true, so the resulting list is empty.
    if (code == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, code);
    }
    // The pattern is bound once, before the LiveData is built, so every rerun uses it. Searching
    // for another pattern needs a new call.
    return __db.getInvalidationTracker().createLiveData(new String[]{"infrared_brand"}, false, new Callable<List<InfraredTypeBrand>>() {
      @Override
      public List<InfraredTypeBrand> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBrand = CursorUtil.getColumnIndexOrThrow(_cursor, "brand");
          final int _cursorIndexOfBrandName = CursorUtil.getColumnIndexOrThrow(_cursor, "brandName");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfBrandId = CursorUtil.getColumnIndexOrThrow(_cursor, "brandId");
          final int _cursorIndexOfIsDisplayed = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisplayed");
          final int _cursorIndexOfBrandCode = CursorUtil.getColumnIndexOrThrow(_cursor, "brandCode");
          final int _cursorIndexOfIsTrusted = CursorUtil.getColumnIndexOrThrow(_cursor, "isTrusted");
          final int _cursorIndexOfFromUser = CursorUtil.getColumnIndexOrThrow(_cursor, "fromUser");
          // Filled the same way as in getListBrand, but only with the rows that match the pattern.
          final List<InfraredTypeBrand> _result = new ArrayList<InfraredTypeBrand>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final InfraredTypeBrand _item;
            _item = new InfraredTypeBrand();
            final String _tmpBrand;
            _tmpBrand = _cursor.getString(_cursorIndexOfBrand);
            _item.setBrand(_tmpBrand);
            final String _tmpBrandName;
            _tmpBrandName = _cursor.getString(_cursorIndexOfBrandName);
            _item.setBrandName(_tmpBrandName);
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            _item.setType(_tmpType);
            final String _tmpBrandId;
            _tmpBrandId = _cursor.getString(_cursorIndexOfBrandId);
            _item.setBrandId(_tmpBrandId);
            final boolean _tmpIsDisplayed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDisplayed);
            _tmpIsDisplayed = _tmp != 0;
            _item.setDisplayed(_tmpIsDisplayed);
            final String _tmpBrandCode;
            _tmpBrandCode = _cursor.getString(_cursorIndexOfBrandCode);
            _item.setBrandCode(_tmpBrandCode);
            final boolean _tmpIsTrusted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsTrusted);
            _tmpIsTrusted = _tmp_1 != 0;
            _item.setTrusted(_tmpIsTrusted);
            final boolean _tmpFromUser;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfFromUser);
            _tmpFromUser = _tmp_2 != 0;
            _item.setFromUser(_tmpFromUser);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}

/*
 * Stores and reads province rows through Room. The constructor builds an insert adapter and a
 * shared delete statement once. Each query method acquires a statement and passes it to read,
 * which maps every row into a ProvinceCity. Writes run inside a transaction that commits only when
 * the statement finishes without throwing. The LiveData queries observe the province table, so
 * Room reruns the same bound query through read after a write changes it.
 */
package com.galrelia.smarthome.service.database.area;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galrelia.smarthome.service.model.area.ProvinceCity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO implementation for the province table of AppDatabase_Impl.
 */
public final class ProvinceDao_Impl implements ProvinceDao {
  private final RoomDatabase __db;

  /**
   * Reused for every insert. Its statement replaces a row with a conflicting key instead of
   * failing, so re-inserting a known province overwrites it.
   */
  private final EntityInsertionAdapter<ProvinceCity> __insertionAdapterOfProvinceCity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ProvinceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProvinceCity = new EntityInsertionAdapter<ProvinceCity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `province` (`id`,`name`,`longitude`,`latitude`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProvinceCity value) {
        // Positions 1 to 4 follow the column order in the query text above. Reordering only one of
        // the two puts values in the wrong columns.
        bindOrNull(stmt, 1, value.getId());
        bindOrNull(stmt, 2, value.getName());
        bindOrNull(stmt, 3, value.getLongitude());
        bindOrNull(stmt, 4, value.getLatitude());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM province";
      }
    };
  }

  /**
   * Maps a null field to SQL NULL and any other string to a text value, so optional fields come
   * back as null.
   */
  private static void bindOrNull(SupportSQLiteProgram stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public void insertProvinces(final List<ProvinceCity> provinceEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in within one transaction. If any row fails, setTransactionSuccessful
      // is skipped and every row of the call rolls back.
      __insertionAdapterOfProvinceCity.insert(provinceEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteProvinceAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, so the shared statement is available to the next
      // caller even when the delete throws.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteTable() {
    deleteProvinceAll();
  }

  @Override
  public List<ProvinceCity> getListProvinces() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM province ORDER BY name", 0);
    __db.assertNotSuspendingTransaction();
    // Runs synchronously on the calling thread. It returns rows sorted by name, or an empty list
    // when the table is empty.
    return read(_statement);
  }

  @Override
  public LiveData<List<ProvinceCity>> getLiveDataProvinces() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM province ORDER BY name", 0);
    // The statement stays bound for the life of the callable and is released only in finalize,
    // because each invalidation of the province table runs it again.
    return __db.getInvalidationTracker().createLiveData(new String[]{"province"}, false, new Callable<List<ProvinceCity>>() {
      @Override
      public List<ProvinceCity> call() {
        return read(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<ProvinceCity> getProvince(final String codename) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM province WHERE name = ? LIMIT 1", 1);
    // A null name binds SQL NULL. Since name = NULL is never true in SQL, the LiveData then emits
    // null.
    if (codename == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, codename);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"province"}, false, new Callable<ProvinceCity>() {
      @Override
      public ProvinceCity call() {
        final List<ProvinceCity> _list = read(_statement);
        // LIMIT 1 caps the list at one row. An empty list, as for an unknown name, becomes null.
        return _list.isEmpty() ? null : _list.get(0);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  private List<ProvinceCity> read(RoomSQLiteQuery _statement) {
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once before the loop. A missing column throws here rather
      // than producing wrong values per row.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final List<ProvinceCity> _result = new ArrayList<ProvinceCity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ProvinceCity _item = new ProvinceCity();
        _item.setId(_cursor.getString(_cursorIndexOfId));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setLongitude(_cursor.getString(_cursorIndexOfLongitude));
        _item.setLatitude(_cursor.getString(_cursorIndexOfLatitude));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing in finally frees the cursor even when a getter or setter throws partway through
      // the rows.
      _cursor.close();
    }
  }
}

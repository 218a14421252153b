/*
 * Implements ImageIconDao against the image_icon table through Room. A reusable insert adapter and
 * a shared delete statement handle writes, and five read methods each wrap a SQL query in LiveData
 * from the database's invalidation tracker. Each write begins and ends its transaction in a
 * try/finally, and commits only if setTransactionSuccessful runs before endTransaction. Each read
 * maps cursor columns to ImageIcon setters by name, and its LiveData re-runs the query whenever
 * image_icon is marked changed, so writes made here reach active observers. The pooled query
 * objects stay with their LiveData and go back to the pool in finalize.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galrelia.smarthome.service.model.area.ImageIcon;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class ImageIconDao_Impl implements ImageIconDao {
  /**
   * Database that owns the transactions, the invalidation tracker and the connection used by every
   * statement here.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused on every insert call; it compiles the INSERT once and
   * rebinds it for each entity.
   */
  private final EntityInsertionAdapter<ImageIcon> __insertionAdapterOfImageIcon;

  /**
   * Pooled DELETE statement; each acquire must be followed by release so the compiled statement
   * can be handed out again.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteImageAll;

  public ImageIconDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfImageIcon = new EntityInsertionAdapter<ImageIcon>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row that conflicts with an existing row's unique key overwrite it
        // instead of failing, so inserting the same icons again updates them. The seven
        // placeholders are filled by bind below in this column order.
        return "INSERT OR REPLACE INTO `image_icon` (`id`,`imageId`,`imageName`,`imageType`,`icon1D`,`icon2D`,`icon3D`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImageIcon value) {
        // Each getter feeds the placeholder at the same position as its column in the INSERT, and
        // a null field takes bindNull instead of bindString. Example: an icon with imageName null
        // and imageType "ROOM" binds NULL at 3 and "ROOM" at 4.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getImageId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getImageId());
        }
        if (value.getImageName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getImageName());
        }
        if (value.getImageType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getImageType());
        }
        if (value.getIcon1D() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIcon1D());
        }
        if (value.getIcon2D() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getIcon2D());
        }
        if (value.getIcon3D() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getIcon3D());
        }
      }
    };
    this.__preparedStmtOfDeleteImageAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause: every row is removed, whatever its imageType.
        final String _query = "DELETE FROM image_icon";
        return _query;
      }
    };
  }

  @Override
  public void insertImageIcons(final List<ImageIcon> imageIcon) {
    // Room's check against running this blocking call inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Binds and executes the statement once per list element; an empty list leaves the table
      // unchanged.
      __insertionAdapterOfImageIcon.insert(imageIcon);
      // Without this mark, endTransaction rolls back, so an exception on any element undoes the
      // inserts made earlier in the same list.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteImageAll() {
    __db.assertNotSuspendingTransaction();
    // The finally block returns this statement to the pool after the transaction ends, whether or
    // not the delete succeeded.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteImageAll.acquire();
    __db.beginTransaction();
    try {
      // The affected-row count this returns is discarded.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteImageAll.release(_stmt);
    }
  }

  /**
   * Observes every row regardless of imageType; when the table is empty the list is empty, not
   * null.
   */
  @Override
  public LiveData<List<ImageIcon>> getImageIconAll() {
    final String _sql = "SELECT * FROM image_icon";
    // Zero arguments because the SQL has no placeholders; the callable keeps this pooled query and
    // reuses it on every re-run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Naming image_icon here makes any committed write to that table re-run call; false means the
    // query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"image_icon"}, false, new Callable<List<ImageIcon>>() {
      @Override
      public List<ImageIcon> call() throws Exception {
        // Runs each time the LiveData is active and invalidated; null means the query has no
        // cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indices are looked up by column name, so the table's column order does not matter, but
          // a missing column throws before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfImageId = CursorUtil.getColumnIndexOrThrow(_cursor, "imageId");
          final int _cursorIndexOfImageName = CursorUtil.getColumnIndexOrThrow(_cursor, "imageName");
          final int _cursorIndexOfImageType = CursorUtil.getColumnIndexOrThrow(_cursor, "imageType");
          final int _cursorIndexOfIcon1D = CursorUtil.getColumnIndexOrThrow(_cursor, "icon1D");
          final int _cursorIndexOfIcon2D = CursorUtil.getColumnIndexOrThrow(_cursor, "icon2D");
          final int _cursorIndexOfIcon3D = CursorUtil.getColumnIndexOrThrow(_cursor, "icon3D");
          // Presized to the row count so adding the items never grows the list.
          final List<ImageIcon> _result = new ArrayList<ImageIcon>(_cursor.getCount());
          // One new ImageIcon per row, filled field by field through its setters.
          while(_cursor.moveToNext()) {
            final ImageIcon _item;
            _item = new ImageIcon();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpImageId;
            _tmpImageId = _cursor.getString(_cursorIndexOfImageId);
            _item.setImageId(_tmpImageId);
            final String _tmpImageName;
            _tmpImageName = _cursor.getString(_cursorIndexOfImageName);
            _item.setImageName(_tmpImageName);
            final String _tmpImageType;
            _tmpImageType = _cursor.getString(_cursorIndexOfImageType);
            _item.setImageType(_tmpImageType);
            final String _tmpIcon1D;
            _tmpIcon1D = _cursor.getString(_cursorIndexOfIcon1D);
            _item.setIcon1D(_tmpIcon1D);
            final String _tmpIcon2D;
            _tmpIcon2D = _cursor.getString(_cursorIndexOfIcon2D);
            _item.setIcon2D(_tmpIcon2D);
            final String _tmpIcon3D;
            _tmpIcon3D = _cursor.getString(_cursorIndexOfIcon3D);
            _item.setIcon3D(_tmpIcon3D);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in finally so the cursor is released even when a column lookup or setter
          // throws.
          _cursor.close();
        }
      }

      // Returns the pooled query once the callable is garbage-collected, which can only happen
      // after the LiveData holding it is unreachable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<ImageIcon>> getImageRoom() {
    // Exact match: SQLite compares text case-sensitively by default, so a row typed 'room' or with
    // a NULL imageType is left out here but still appears in getImageIconAll.
    final String _sql = "SELECT * FROM image_icon where imageType = 'ROOM'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"image_icon"}, false, new Callable<List<ImageIcon>>() {
      @Override
      public List<ImageIcon> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfImageId = CursorUtil.getColumnIndexOrThrow(_cursor, "imageId");
          final int _cursorIndexOfImageName = CursorUtil.getColumnIndexOrThrow(_cursor, "imageName");
          final int _cursorIndexOfImageType = CursorUtil.getColumnIndexOrThrow(_cursor, "imageType");
          final int _cursorIndexOfIcon1D = CursorUtil.getColumnIndexOrThrow(_cursor, "icon1D");
          final int _cursorIndexOfIcon2D = CursorUtil.getColumnIndexOrThrow(_cursor, "icon2D");
          final int _cursorIndexOfIcon3D = CursorUtil.getColumnIndexOrThrow(_cursor, "icon3D");
          final List<ImageIcon> _result = new ArrayList<ImageIcon>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ImageIcon _item;
            _item = new ImageIcon();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpImageId;
            _tmpImageId = _cursor.getString(_cursorIndexOfImageId);
            _item.setImageId(_tmpImageId);
            final String _tmpImageName;
            _tmpImageName = _cursor.getString(_cursorIndexOfImageName);
            _item.setImageName(_tmpImageName);
            final String _tmpImageType;
            _tmpImageType = _cursor.getString(_cursorIndexOfImageType);
            _item.setImageType(_tmpImageType);
            final String _tmpIcon1D;
            _tmpIcon1D = _cursor.getString(_cursorIndexOfIcon1D);
            _item.setIcon1D(_tmpIcon1D);
            final String _tmpIcon2D;
            _tmpIcon2D = _cursor.getString(_cursorIndexOfIcon2D);
            _item.setIcon2D(_tmpIcon2D);
            final String _tmpIcon3D;
            _tmpIcon3D = _cursor.getString(_cursorIndexOfIcon3D);
            _item.setIcon3D(_tmpIcon3D);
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

  @Override
  public LiveData<List<ImageIcon>> getImageScene() {
    // Same mapping as getImageRoom with the literal 'SCENE'; the LiveData watches the whole
    // image_icon table, so any write re-runs it even if no scene row changed.
    final String _sql = "SELECT * FROM image_icon where imageType = 'SCENE'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"image_icon"}, false, new Callable<List<ImageIcon>>() {
      @Override
      public List<ImageIcon> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfImageId = CursorUtil.getColumnIndexOrThrow(_cursor, "imageId");
          final int _cursorIndexOfImageName = CursorUtil.getColumnIndexOrThrow(_cursor, "imageName");
          final int _cursorIndexOfImageType = CursorUtil.getColumnIndexOrThrow(_cursor, "imageType");
          final int _cursorIndexOfIcon1D = CursorUtil.getColumnIndexOrThrow(_cursor, "icon1D");
          final int _cursorIndexOfIcon2D = CursorUtil.getColumnIndexOrThrow(_cursor, "icon2D");
          final int _cursorIndexOfIcon3D = CursorUtil.getColumnIndexOrThrow(_cursor, "icon3D");
          final List<ImageIcon> _result = new ArrayList<ImageIcon>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ImageIcon _item;
            _item = new ImageIcon();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpImageId;
            _tmpImageId = _cursor.getString(_cursorIndexOfImageId);
            _item.setImageId(_tmpImageId);
            final String _tmpImageName;
            _tmpImageName = _cursor.getString(_cursorIndexOfImageName);
            _item.setImageName(_tmpImageName);
            final String _tmpImageType;
            _tmpImageType = _cursor.getString(_cursorIndexOfImageType);
            _item.setImageType(_tmpImageType);
            final String _tmpIcon1D;
            _tmpIcon1D = _cursor.getString(_cursorIndexOfIcon1D);
            _item.setIcon1D(_tmpIcon1D);
            final String _tmpIcon2D;
            _tmpIcon2D = _cursor.getString(_cursorIndexOfIcon2D);
            _item.setIcon2D(_tmpIcon2D);
            final String _tmpIcon3D;
            _tmpIcon3D = _cursor.getString(_cursorIndexOfIcon3D);
            _item.setIcon3D(_tmpIcon3D);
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

  @Override
  public LiveData<List<ImageIcon>> getImageAuto() {
    // Third fixed-type filter; like the others it has no placeholders, so its pooled query needs
    // no binding before the LiveData is created.
    final String _sql = "SELECT * FROM image_icon where imageType = 'AUTO'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"image_icon"}, false, new Callable<List<ImageIcon>>() {
      @Override
      public List<ImageIcon> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfImageId = CursorUtil.getColumnIndexOrThrow(_cursor, "imageId");
          final int _cursorIndexOfImageName = CursorUtil.getColumnIndexOrThrow(_cursor, "imageName");
          final int _cursorIndexOfImageType = CursorUtil.getColumnIndexOrThrow(_cursor, "imageType");
          final int _cursorIndexOfIcon1D = CursorUtil.getColumnIndexOrThrow(_cursor, "icon1D");
          final int _cursorIndexOfIcon2D = CursorUtil.getColumnIndexOrThrow(_cursor, "icon2D");
          final int _cursorIndexOfIcon3D = CursorUtil.getColumnIndexOrThrow(_cursor, "icon3D");
          final List<ImageIcon> _result = new ArrayList<ImageIcon>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ImageIcon _item;
            _item = new ImageIcon();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpImageId;
            _tmpImageId = _cursor.getString(_cursorIndexOfImageId);
            _item.setImageId(_tmpImageId);
            final String _tmpImageName;
            _tmpImageName = _cursor.getString(_cursorIndexOfImageName);
            _item.setImageName(_tmpImageName);
            final String _tmpImageType;
            _tmpImageType = _cursor.getString(_cursorIndexOfImageType);
            _item.setImageType(_tmpImageType);
            final String _tmpIcon1D;
            _tmpIcon1D = _cursor.getString(_cursorIndexOfIcon1D);
            _item.setIcon1D(_tmpIcon1D);
            final String _tmpIcon2D;
            _tmpIcon2D = _cursor.getString(_cursorIndexOfIcon2D);
            _item.setIcon2D(_tmpIcon2D);
            final String _tmpIcon3D;
            _tmpIcon3D = _cursor.getString(_cursorIndexOfIcon3D);
            _item.setIcon3D(_tmpIcon3D);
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

  @Override
  public LiveData<ImageIcon> getImageIcon(final String id) {
    final String _sql = "SELECT * FROM image_icon where id = ?";
    // One placeholder, bound just below before the LiveData captures the query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null id binds SQL NULL, and since id = NULL is never true in SQL, the LiveData then always
    // emits null.
    if (id == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, id);
    }
    // Emits a single ImageIcon instead of a list, queried again whenever image_icon changes.
    return __db.getInvalidationTracker().createLiveData(new String[]{"image_icon"}, false, new Callable<ImageIcon>() {
      @Override
      public ImageIcon call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfImageId = CursorUtil.getColumnIndexOrThrow(_cursor, "imageId");
          final int _cursorIndexOfImageName = CursorUtil.getColumnIndexOrThrow(_cursor, "imageName");
          final int _cursorIndexOfImageType = CursorUtil.getColumnIndexOrThrow(_cursor, "imageType");
          final int _cursorIndexOfIcon1D = CursorUtil.getColumnIndexOrThrow(_cursor, "icon1D");
          final int _cursorIndexOfIcon2D = CursorUtil.getColumnIndexOrThrow(_cursor, "icon2D");
          final int _cursorIndexOfIcon3D = CursorUtil.getColumnIndexOrThrow(_cursor, "icon3D");
          final ImageIcon _result;
          // Only the first matching row is mapped; if several rows share the id, the rest are
          // ignored.
          if(_cursor.moveToFirst()) {
            _result = new ImageIcon();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _result.setId(_tmpId);
            final String _tmpImageId;
            _tmpImageId = _cursor.getString(_cursorIndexOfImageId);
            _result.setImageId(_tmpImageId);
            final String _tmpImageName;
            _tmpImageName = _cursor.getString(_cursorIndexOfImageName);
            _result.setImageName(_tmpImageName);
            final String _tmpImageType;
            _tmpImageType = _cursor.getString(_cursorIndexOfImageType);
            _result.setImageType(_tmpImageType);
            final String _tmpIcon1D;
            _tmpIcon1D = _cursor.getString(_cursorIndexOfIcon1D);
            _result.setIcon1D(_tmpIcon1D);
            final String _tmpIcon2D;
            _tmpIcon2D = _cursor.getString(_cursorIndexOfIcon2D);
            _result.setIcon2D(_tmpIcon2D);
            final String _tmpIcon3D;
            _tmpIcon3D = _cursor.getString(_cursorIndexOfIcon3D);
            _result.setIcon3D(_tmpIcon3D);
          } else {
            // No matching row, for example after deleteImageAll clears the table: observers
            // receive null.
            _result = null;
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

/*
 * Stores and reads area records in the SQLite table `area` through Room, flattening each
 * AreaEntity and its embedded MetaData into sixteen columns and rebuilding them on the way back.
 * Write statements are compiled once in the constructor and reused. Each write method wraps its
 * one statement in its own transaction, so an exception before the commit rolls the change back
 * and leaves the table as it was. Reads come in two forms: a plain list built on the calling
 * thread, or a LiveData whose query runs again whenever the area table is invalidated. Rows with a
 * null parentAreaToken are the top level that the "home" methods select. Rows whose
 * parentAreaToken equals a given token are the children that the "room" methods select.
 */
package com.galrelia.smarthome.service.database.area;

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

import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.area.MetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Holds one database handle and seven reusable write objects. All are final and built in the
 * constructor, so an instance only ever talks to the RoomDatabase it was created with, and every
 * method below shares those objects.
 */
@SuppressWarnings("unchecked")
public final class AreaDao_Impl implements AreaDao {
  /**
   * The database that supplies transactions, cursors and the invalidation tracker behind the
   * LiveData queries. Every method in this class goes through it.
   */
  private final RoomDatabase __db;

  /**
   * Writes a whole entity with INSERT OR REPLACE. When a new row collides with an existing one on
   * a unique or primary key, the old row is replaced instead of the insert failing, so inserting
   * the same area twice leaves one row.
   */
  private final EntityInsertionAdapter<AreaEntity> __insertionAdapterOfAreaEntity;

  /**
   * Deletes by token alone. Every other field of the passed entity is ignored, so a partly filled
   * entity with the right token is enough.
   */
  private final EntityDeletionOrUpdateAdapter<AreaEntity> __deletionAdapterOfAreaEntity;

  /**
   * Rewrites all sixteen columns of the row whose token matches the entity's token.
   */
  private final EntityDeletionOrUpdateAdapter<AreaEntity> __updateAdapterOfAreaEntity;

  /**
   * Prebuilt statement that removes every top-level row. It is acquired and released around each
   * use so the compiled statement can be reused.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteHomeAll;

  /**
   * Prebuilt statement with one parameter that removes all rows under a given parent token.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteRooms;

  /**
   * Prebuilt statement that removes rows whose demo column is 0.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteTable;

  /**
   * Prebuilt statement that empties the table without any condition.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllDB;

  /**
   * Only builds the adapters and statements here. Their SQL is compiled lazily when a statement is
   * first acquired, so constructing the DAO runs no query.
   */
  public AreaDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAreaEntity = new EntityInsertionAdapter<AreaEntity>(__db) {
      @Override
      public String createQuery() {
        // The column list order fixes the bind indexes used in bind() below: demo is 1, token 2,
        // and so on up to metadata_username at 16. Adding or reordering a column means shifting
        // every later index in both this adapter and the update adapter.
        return "INSERT OR REPLACE INTO `area` (`demo`,`token`,`name`,`description`,`imageUrl`,`bounds`,`gatewayId`,`areaTypeId`,`parentAreaId`,`cityId`,`parentAreaToken`,`metadata_cityId`,`metadata_password`,`metadata_siteWhereTopic`,`metadata_siteWhereCommand`,`metadata_username`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AreaEntity value) {
        // SQLite has no boolean type, so demo is stored as the integer 1 for true and 0 for false.
        // The readers turn any nonzero value back into true.
        final int _tmp;
        _tmp = value.isDemo() ? 1 : 0;
        stmt.bindLong(1, _tmp);
        // Each nullable string gets an explicit bindNull, so a null Java field becomes SQL NULL
        // instead of being passed to bindString. The same pattern repeats for indexes 3 through
        // 11.
        if (value.getToken() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getToken());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDescription());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getImageUrl());
        }
        if (value.getBounds() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getBounds());
        }
        if (value.getGatewayId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getGatewayId());
        }
        if (value.getAreaTypeId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAreaTypeId());
        }
        if (value.getParentAreaId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getParentAreaId());
        }
        if (value.getCityId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getCityId());
        }
        if (value.getParentAreaToken() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getParentAreaToken());
        }
        // The embedded MetaData has no table of its own. Its five fields go into the metadata_*
        // columns at indexes 12 to 16 of the same row.
        final MetaData _tmpMetadata = value.getMetadata();
        // When MetaData is present, each of its fields is still null-checked on its own, so a
        // MetaData with only some fields set stores NULL in the rest.
        if (_tmpMetadata != null) {
          if (_tmpMetadata.getCityId() == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, _tmpMetadata.getCityId());
          }
          if (_tmpMetadata.getPassword() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpMetadata.getPassword());
          }
          if (_tmpMetadata.getSiteWhereTopic() == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmpMetadata.getSiteWhereTopic());
          }
          if (_tmpMetadata.getSiteWhereCommand() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpMetadata.getSiteWhereCommand());
          }
          if (_tmpMetadata.getUsername() == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _tmpMetadata.getUsername());
          }
        } else {
          // A missing MetaData is stored as five NULL columns. The readers map that back to a null
          // MetaData, so an entity without metadata survives a round trip. A MetaData whose five
          // fields are all null also reads back as null.
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
        }
      }
    };
    this.__deletionAdapterOfAreaEntity = new EntityDeletionOrUpdateAdapter<AreaEntity>(__db) {
      @Override
      public String createQuery() {
        // Matches on token only. If the entity's token is null, `token = NULL` is never true in
        // SQL, so no row is deleted and no error is raised.
        return "DELETE FROM `area` WHERE `token` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AreaEntity value) {
        // Parameter 1 is the only placeholder, so this bind must stay in step with the single `?`
        // in the DELETE.
        if (value.getToken() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getToken());
        }
      }
    };
    this.__updateAdapterOfAreaEntity = new EntityDeletionOrUpdateAdapter<AreaEntity>(__db) {
      @Override
      public String createQuery() {
        // Sets token as well as the other fields, and uses the old token in the WHERE clause. OR
        // REPLACE resolves any key conflict the new values cause by dropping the conflicting row
        // instead of aborting.
        return "UPDATE OR REPLACE `area` SET `demo` = ?,`token` = ?,`name` = ?,`description` = ?,`imageUrl` = ?,`bounds` = ?,`gatewayId` = ?,`areaTypeId` = ?,`parentAreaId` = ?,`cityId` = ?,`parentAreaToken` = ?,`metadata_cityId` = ?,`metadata_password` = ?,`metadata_siteWhereTopic` = ?,`metadata_siteWhereCommand` = ?,`metadata_username` = ? WHERE `token` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AreaEntity value) {
        // Indexes 1 to 16 are bound exactly as in the insertion adapter so the SET list and the
        // INSERT column list stay interchangeable.
        final int _tmp;
        _tmp = value.isDemo() ? 1 : 0;
        stmt.bindLong(1, _tmp);
        if (value.getToken() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getToken());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDescription());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getImageUrl());
        }
        if (value.getBounds() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getBounds());
        }
        if (value.getGatewayId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getGatewayId());
        }
        if (value.getAreaTypeId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAreaTypeId());
        }
        if (value.getParentAreaId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getParentAreaId());
        }
        if (value.getCityId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getCityId());
        }
        if (value.getParentAreaToken() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getParentAreaToken());
        }
        // Same flattening of MetaData into indexes 12 to 16 as on insert. A null MetaData clears
        // all five metadata columns of the updated row.
        final MetaData _tmpMetadata = value.getMetadata();
        if (_tmpMetadata != null) {
          if (_tmpMetadata.getCityId() == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, _tmpMetadata.getCityId());
          }
          if (_tmpMetadata.getPassword() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpMetadata.getPassword());
          }
          if (_tmpMetadata.getSiteWhereTopic() == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmpMetadata.getSiteWhereTopic());
          }
          if (_tmpMetadata.getSiteWhereCommand() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpMetadata.getSiteWhereCommand());
          }
          if (_tmpMetadata.getUsername() == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _tmpMetadata.getUsername());
          }
        } else {
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
        }
        // Parameter 17 is the WHERE token and is read from the same getter as parameter 2. An
        // update therefore targets the row that already has this token and cannot change a row's
        // token. A null token matches no row, so nothing is updated.
        if (value.getToken() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getToken());
        }
      }
    };
    this.__preparedStmtOfDeleteHomeAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // IS NULL is needed because `= NULL` never matches. This clears exactly the rows the home
        // queries return.
        final String _query = "DELETE FROM area WHERE parentAreaToken IS NULL";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteRooms = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Takes one parameter, the parent token, and clears the rows that getAreaRoom(token)
        // returns for the same token.
        final String _query = "DELETE FROM area WHERE parentAreaToken =?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // LIKE compares the stored integer as text against 0, so rows written with demo false
        // (stored as 0) are removed and rows with demo true (stored as 1) stay.
        final String _query = "DELETE FROM area WHERE demo LIKE 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllDB = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row goes regardless of demo flag or parent.
        final String _query = "DELETE FROM area";
        return _query;
      }
    };
  }

  /**
   * Blocking call. It must run off the main thread unless the database was built to allow
   * main-thread queries.
   */
  @Override
  public void insertArea(AreaEntity entity) {
    // Room's check that this blocking call is not running inside a suspending transaction. Calling
    // it there throws instead of risking a deadlock.
    __db.assertNotSuspendingTransaction();
    // Begin, mark successful, end in finally: if insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAreaEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAreas(List<AreaEntity> areas) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every entity in the list is inserted in the same transaction. One failure undoes the whole
      // batch, and an empty list commits without writing anything.
      __insertionAdapterOfAreaEntity.insert(areas);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAreaEntity(AreaEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle() reports how many rows it deleted, but the count is dropped here. Deleting an area
      // that is not stored completes silently.
      __deletionAdapterOfAreaEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAreaEntity(AreaEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // As with delete, a token that matches no row changes nothing and raises no error.
      __updateAdapterOfAreaEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteHomeAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in the finally block
    // after it ends. Releasing it returns the compiled statement to the shared holder so a later
    // call can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteHomeAll.acquire();
    __db.beginTransaction();
    try {
      // Returns the number of deleted rows, which this method discards. Zero matching rows is not
      // an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteHomeAll.release(_stmt);
    }
  }

  /**
   * Removes only direct children of the given parent token. Rows further down, whose parent is one
   * of those children, are not touched by this call.
   */
  @Override
  public void deleteRooms(String token) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRooms.acquire();
    // The argument is bound into the shared statement before the transaction begins. Because the
    // statement is released only after execution, the binding cannot leak into another caller
    // mid-use.
    int _argIndex = 1;
    if (token == null) {
      // Binding NULL makes the WHERE `parentAreaToken = NULL`, which matches nothing. Top-level
      // rows are cleared by deleteHomeAll instead.
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, token);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteRooms.release(_stmt);
    }
  }

  @Override
  public void deleteTable() {
    __db.assertNotSuspendingTransaction();
    // Same acquire, transaction, release sequence as deleteHomeAll, with no parameters to bind.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTable.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteTable.release(_stmt);
    }
  }

  @Override
  public void deleteAllDB() {
    __db.assertNotSuspendingTransaction();
    // Clears the whole table in one statement inside its own transaction. Every LiveData query
    // below is notified afterwards because all of them watch the area table.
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
   * Returns at once without querying. The list is computed when the LiveData becomes active, and
   * again after each write to the area table.
   */
  @Override
  public LiveData<List<AreaEntity>> getAreaHome() {
    // Selects only top-level rows, the same set deleteHomeAll removes.
    final String _sql = "SELECT * FROM area where parentAreaToken IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table list ties invalidation to `area`: any insert, update or delete above re-runs the
    // callable and pushes a fresh list. The false flag means the query is not wrapped in a
    // transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"area"}, false, new Callable<List<AreaEntity>>() {
      @Override
      public List<AreaEntity> call() throws Exception {
        // Runs on Room's background executor each time the data is recomputed. The same bound
        // statement is reused for every run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name on each run, so the order SELECT * returns does
          // not matter. A missing column throws instead of reading the wrong field.
          final int _cursorIndexOfDemo = CursorUtil.getColumnIndexOrThrow(_cursor, "demo");
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfBounds = CursorUtil.getColumnIndexOrThrow(_cursor, "bounds");
          final int _cursorIndexOfGatewayId = CursorUtil.getColumnIndexOrThrow(_cursor, "gatewayId");
          final int _cursorIndexOfAreaTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaTypeId");
          final int _cursorIndexOfParentAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentAreaId");
          final int _cursorIndexOfCityId = CursorUtil.getColumnIndexOrThrow(_cursor, "cityId");
          final int _cursorIndexOfParentAreaToken = CursorUtil.getColumnIndexOrThrow(_cursor, "parentAreaToken");
          final int _cursorIndexOfMetadataCityId = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_cityId");
          final int _cursorIndexOfMetadataPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_password");
          final int _cursorIndexOfMetadataSiteWhereTopic = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_siteWhereTopic");
          final int _cursorIndexOfMetadataSiteWhereCommand = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_siteWhereCommand");
          final int _cursorIndexOfMetadataUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_username");
          // Presizes the list to the row count. An empty table yields an empty list, never null.
          final List<AreaEntity> _result = new ArrayList<AreaEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MetaData _tmpMetadata;
            // MetaData is rebuilt only if at least one of its five columns is non-NULL. For
            // example, a row with only metadata_username set gets a MetaData with null cityId,
            // password, topic and command. A row with all five NULL gets a null MetaData, matching
            // how the writers store a missing one.
            if (! (_cursor.isNull(_cursorIndexOfMetadataCityId) && _cursor.isNull(_cursorIndexOfMetadataPassword) && _cursor.isNull(_cursorIndexOfMetadataSiteWhereTopic) && _cursor.isNull(_cursorIndexOfMetadataSiteWhereCommand) && _cursor.isNull(_cursorIndexOfMetadataUsername))) {
              _tmpMetadata = new MetaData();
              _tmpMetadata.setCityId(_cursor.getString(_cursorIndexOfMetadataCityId));
              _tmpMetadata.setPassword(_cursor.getString(_cursorIndexOfMetadataPassword));
              _tmpMetadata.setSiteWhereTopic(_cursor.getString(_cursorIndexOfMetadataSiteWhereTopic));
              _tmpMetadata.setSiteWhereCommand(_cursor.getString(_cursorIndexOfMetadataSiteWhereCommand));
              _tmpMetadata.setUsername(_cursor.getString(_cursorIndexOfMetadataUsername));
            } else {
              _tmpMetadata = null;
            }
            final AreaEntity _item;
            _item = new AreaEntity();
            final boolean _tmpDemo;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDemo);
            // Any nonzero integer counts as true, so a demo value of 1 from the writers reads back
            // as true and 0 as false.
            _tmpDemo = _tmp != 0;
            _item.setDemo(_tmpDemo);
            final String _tmpToken;
            _tmpToken = _cursor.getString(_cursorIndexOfToken);
            _item.setToken(_tmpToken);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            _item.setDescription(_tmpDescription);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            _item.setImageUrl(_tmpImageUrl);
            final String _tmpBounds;
            _tmpBounds = _cursor.getString(_cursorIndexOfBounds);
            _item.setBounds(_tmpBounds);
            final String _tmpGatewayId;
            _tmpGatewayId = _cursor.getString(_cursorIndexOfGatewayId);
            _item.setGatewayId(_tmpGatewayId);
            final String _tmpAreaTypeId;
            _tmpAreaTypeId = _cursor.getString(_cursorIndexOfAreaTypeId);
            _item.setAreaTypeId(_tmpAreaTypeId);
            final String _tmpParentAreaId;
            _tmpParentAreaId = _cursor.getString(_cursorIndexOfParentAreaId);
            _item.setParentAreaId(_tmpParentAreaId);
            final String _tmpCityId;
            _tmpCityId = _cursor.getString(_cursorIndexOfCityId);
            _item.setCityId(_tmpCityId);
            final String _tmpParentAreaToken;
            _tmpParentAreaToken = _cursor.getString(_cursorIndexOfParentAreaToken);
            _item.setParentAreaToken(_tmpParentAreaToken);
            _item.setMetadata(_tmpMetadata);
            // Each row becomes a new AreaEntity, so observers never share instances with an
            // earlier emission.
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run. The statement must stay alive because the
          // callable may run again on the next invalidation.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The bound statement is handed back to Room's statement pool only when this callable is
        // garbage collected, after the LiveData can no longer re-run it.
        _statement.release();
      }
    });
  }

  /**
   * Synchronous twin of getAreaHome(): it runs the same query once on the caller's thread and
   * returns the list directly, with no observation.
   */
  @Override
  public List<AreaEntity> getAreaHomeSync() {
    final String _sql = "SELECT * FROM area where parentAreaToken IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Checked before the cursor is opened, so a call from inside a suspending transaction throws
    // without touching the database.
    __db.assertNotSuspendingTransaction();
    // Executes immediately. On an empty table the loop below never runs and an empty list is
    // returned.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDemo = CursorUtil.getColumnIndexOrThrow(_cursor, "demo");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
      final int _cursorIndexOfBounds = CursorUtil.getColumnIndexOrThrow(_cursor, "bounds");
      final int _cursorIndexOfGatewayId = CursorUtil.getColumnIndexOrThrow(_cursor, "gatewayId");
      final int _cursorIndexOfAreaTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaTypeId");
      final int _cursorIndexOfParentAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentAreaId");
      final int _cursorIndexOfCityId = CursorUtil.getColumnIndexOrThrow(_cursor, "cityId");
      final int _cursorIndexOfParentAreaToken = CursorUtil.getColumnIndexOrThrow(_cursor, "parentAreaToken");
      final int _cursorIndexOfMetadataCityId = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_cityId");
      final int _cursorIndexOfMetadataPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_password");
      final int _cursorIndexOfMetadataSiteWhereTopic = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_siteWhereTopic");
      final int _cursorIndexOfMetadataSiteWhereCommand = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_siteWhereCommand");
      final int _cursorIndexOfMetadataUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_username");
      final List<AreaEntity> _result = new ArrayList<AreaEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final MetaData _tmpMetadata;
        // Same all-NULL rule as the LiveData readers, so this list and getAreaHome() build
        // identical entities for the same rows.
        if (! (_cursor.isNull(_cursorIndexOfMetadataCityId) && _cursor.isNull(_cursorIndexOfMetadataPassword) && _cursor.isNull(_cursorIndexOfMetadataSiteWhereTopic) && _cursor.isNull(_cursorIndexOfMetadataSiteWhereCommand) && _cursor.isNull(_cursorIndexOfMetadataUsername))) {
          _tmpMetadata = new MetaData();
          _tmpMetadata.setCityId(_cursor.getString(_cursorIndexOfMetadataCityId));
          _tmpMetadata.setPassword(_cursor.getString(_cursorIndexOfMetadataPassword));
          _tmpMetadata.setSiteWhereTopic(_cursor.getString(_cursorIndexOfMetadataSiteWhereTopic));
          _tmpMetadata.setSiteWhereCommand(_cursor.getString(_cursorIndexOfMetadataSiteWhereCommand));
          _tmpMetadata.setUsername(_cursor.getString(_cursorIndexOfMetadataUsername));
        } else {
          _tmpMetadata = null;
        }
        final AreaEntity _item;
        _item = new AreaEntity();
        final boolean _tmpDemo;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDemo);
        _tmpDemo = _tmp != 0;
        _item.setDemo(_tmpDemo);
        final String _tmpToken;
        _tmpToken = _cursor.getString(_cursorIndexOfToken);
        _item.setToken(_tmpToken);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        _item.setDescription(_tmpDescription);
        final String _tmpImageUrl;
        _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
        _item.setImageUrl(_tmpImageUrl);
        final String _tmpBounds;
        _tmpBounds = _cursor.getString(_cursorIndexOfBounds);
        _item.setBounds(_tmpBounds);
        final String _tmpGatewayId;
        _tmpGatewayId = _cursor.getString(_cursorIndexOfGatewayId);
        _item.setGatewayId(_tmpGatewayId);
        final String _tmpAreaTypeId;
        _tmpAreaTypeId = _cursor.getString(_cursorIndexOfAreaTypeId);
        _item.setAreaTypeId(_tmpAreaTypeId);
        final String _tmpParentAreaId;
        _tmpParentAreaId = _cursor.getString(_cursorIndexOfParentAreaId);
        _item.setParentAreaId(_tmpParentAreaId);
        final String _tmpCityId;
        _tmpCityId = _cursor.getString(_cursorIndexOfCityId);
        _item.setCityId(_tmpCityId);
        final String _tmpParentAreaToken;
        _tmpParentAreaToken = _cursor.getString(_cursorIndexOfParentAreaToken);
        _item.setParentAreaToken(_tmpParentAreaToken);
        _item.setMetadata(_tmpMetadata);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released in finally because this query runs exactly
      // once. An exception while mapping rows still frees both.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Observes the direct children of one parent token.
   */
  @Override
  public LiveData<List<AreaEntity>> getAreaRoom(String token) {
    final String _sql = "SELECT * FROM area where parentAreaToken =?";
    // The statement has one argument slot, which is bound here, once, at creation time. Every
    // later re-run after an invalidation uses the same token, so a different parent needs a new
    // LiveData.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (token == null) {
      // A null token becomes `parentAreaToken = NULL`, which matches nothing, so the LiveData
      // emits an empty list instead of the top-level rows.
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, token);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"area"}, false, new Callable<List<AreaEntity>>() {
      @Override
      public List<AreaEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDemo = CursorUtil.getColumnIndexOrThrow(_cursor, "demo");
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfBounds = CursorUtil.getColumnIndexOrThrow(_cursor, "bounds");
          final int _cursorIndexOfGatewayId = CursorUtil.getColumnIndexOrThrow(_cursor, "gatewayId");
          final int _cursorIndexOfAreaTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaTypeId");
          final int _cursorIndexOfParentAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentAreaId");
          final int _cursorIndexOfCityId = CursorUtil.getColumnIndexOrThrow(_cursor, "cityId");
          final int _cursorIndexOfParentAreaToken = CursorUtil.getColumnIndexOrThrow(_cursor, "parentAreaToken");
          final int _cursorIndexOfMetadataCityId = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_cityId");
          final int _cursorIndexOfMetadataPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_password");
          final int _cursorIndexOfMetadataSiteWhereTopic = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_siteWhereTopic");
          final int _cursorIndexOfMetadataSiteWhereCommand = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_siteWhereCommand");
          final int _cursorIndexOfMetadataUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_username");
          final List<AreaEntity> _result = new ArrayList<AreaEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MetaData _tmpMetadata;
            // Rebuilds MetaData with the same all-NULL test as the other readers.
            if (! (_cursor.isNull(_cursorIndexOfMetadataCityId) && _cursor.isNull(_cursorIndexOfMetadataPassword) && _cursor.isNull(_cursorIndexOfMetadataSiteWhereTopic) && _cursor.isNull(_cursorIndexOfMetadataSiteWhereCommand) && _cursor.isNull(_cursorIndexOfMetadataUsername))) {
              _tmpMetadata = new MetaData();
              _tmpMetadata.setCityId(_cursor.getString(_cursorIndexOfMetadataCityId));
              _tmpMetadata.setPassword(_cursor.getString(_cursorIndexOfMetadataPassword));
              _tmpMetadata.setSiteWhereTopic(_cursor.getString(_cursorIndexOfMetadataSiteWhereTopic));
              _tmpMetadata.setSiteWhereCommand(_cursor.getString(_cursorIndexOfMetadataSiteWhereCommand));
              _tmpMetadata.setUsername(_cursor.getString(_cursorIndexOfMetadataUsername));
            } else {
              _tmpMetadata = null;
            }
            final AreaEntity _item;
            _item = new AreaEntity();
            final boolean _tmpDemo;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDemo);
            _tmpDemo = _tmp != 0;
            _item.setDemo(_tmpDemo);
            final String _tmpToken;
            _tmpToken = _cursor.getString(_cursorIndexOfToken);
            _item.setToken(_tmpToken);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            _item.setDescription(_tmpDescription);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            _item.setImageUrl(_tmpImageUrl);
            final String _tmpBounds;
            _tmpBounds = _cursor.getString(_cursorIndexOfBounds);
            _item.setBounds(_tmpBounds);
            final String _tmpGatewayId;
            _tmpGatewayId = _cursor.getString(_cursorIndexOfGatewayId);
            _item.setGatewayId(_tmpGatewayId);
            final String _tmpAreaTypeId;
            _tmpAreaTypeId = _cursor.getString(_cursorIndexOfAreaTypeId);
            _item.setAreaTypeId(_tmpAreaTypeId);
            final String _tmpParentAreaId;
            _tmpParentAreaId = _cursor.getString(_cursorIndexOfParentAreaId);
            _item.setParentAreaId(_tmpParentAreaId);
            final String _tmpCityId;
            _tmpCityId = _cursor.getString(_cursorIndexOfCityId);
            _item.setCityId(_tmpCityId);
            final String _tmpParentAreaToken;
            _tmpParentAreaToken = _cursor.getString(_cursorIndexOfParentAreaToken);
            _item.setParentAreaToken(_tmpParentAreaToken);
            _item.setMetadata(_tmpMetadata);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closes only the cursor. The statement with its bound token is kept for later re-runs
          // and released in finalize below.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Observes top-level rows filtered by name and description.
   */
  @Override
  public LiveData<List<AreaEntity>> getAreaHome(String name, String description) {
    // lower() is applied to the columns but not to the arguments, so only lowercase arguments can
    // ever match. For example, a stored name "Living Room" matches "living room" but not "Living
    // Room". A row whose name or description is NULL never matches, because the comparison yields
    // NULL.
    final String _sql = "SELECT * FROM area where parentAreaToken IS NULL AND lower(name) =? AND lower(description) =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    // Index 2 is the description slot. Both arguments are fixed for the lifetime of the returned
    // LiveData.
    _argIndex = 2;
    if (description == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, description);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"area"}, false, new Callable<List<AreaEntity>>() {
      @Override
      public List<AreaEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDemo = CursorUtil.getColumnIndexOrThrow(_cursor, "demo");
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfBounds = CursorUtil.getColumnIndexOrThrow(_cursor, "bounds");
          final int _cursorIndexOfGatewayId = CursorUtil.getColumnIndexOrThrow(_cursor, "gatewayId");
          final int _cursorIndexOfAreaTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaTypeId");
          final int _cursorIndexOfParentAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentAreaId");
          final int _cursorIndexOfCityId = CursorUtil.getColumnIndexOrThrow(_cursor, "cityId");
          final int _cursorIndexOfParentAreaToken = CursorUtil.getColumnIndexOrThrow(_cursor, "parentAreaToken");
          final int _cursorIndexOfMetadataCityId = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_cityId");
          final int _cursorIndexOfMetadataPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_password");
          final int _cursorIndexOfMetadataSiteWhereTopic = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_siteWhereTopic");
          final int _cursorIndexOfMetadataSiteWhereCommand = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_siteWhereCommand");
          final int _cursorIndexOfMetadataUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_username");
          final List<AreaEntity> _result = new ArrayList<AreaEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MetaData _tmpMetadata;
            // Same MetaData rule here: it is null only when all five metadata columns are NULL.
            if (! (_cursor.isNull(_cursorIndexOfMetadataCityId) && _cursor.isNull(_cursorIndexOfMetadataPassword) && _cursor.isNull(_cursorIndexOfMetadataSiteWhereTopic) && _cursor.isNull(_cursorIndexOfMetadataSiteWhereCommand) && _cursor.isNull(_cursorIndexOfMetadataUsername))) {
              _tmpMetadata = new MetaData();
              _tmpMetadata.setCityId(_cursor.getString(_cursorIndexOfMetadataCityId));
              _tmpMetadata.setPassword(_cursor.getString(_cursorIndexOfMetadataPassword));
              _tmpMetadata.setSiteWhereTopic(_cursor.getString(_cursorIndexOfMetadataSiteWhereTopic));
              _tmpMetadata.setSiteWhereCommand(_cursor.getString(_cursorIndexOfMetadataSiteWhereCommand));
              _tmpMetadata.setUsername(_cursor.getString(_cursorIndexOfMetadataUsername));
            } else {
              _tmpMetadata = null;
            }
            final AreaEntity _item;
            _item = new AreaEntity();
            final boolean _tmpDemo;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDemo);
            _tmpDemo = _tmp != 0;
            _item.setDemo(_tmpDemo);
            final String _tmpToken;
            _tmpToken = _cursor.getString(_cursorIndexOfToken);
            _item.setToken(_tmpToken);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            _item.setDescription(_tmpDescription);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            _item.setImageUrl(_tmpImageUrl);
            final String _tmpBounds;
            _tmpBounds = _cursor.getString(_cursorIndexOfBounds);
            _item.setBounds(_tmpBounds);
            final String _tmpGatewayId;
            _tmpGatewayId = _cursor.getString(_cursorIndexOfGatewayId);
            _item.setGatewayId(_tmpGatewayId);
            final String _tmpAreaTypeId;
            _tmpAreaTypeId = _cursor.getString(_cursorIndexOfAreaTypeId);
            _item.setAreaTypeId(_tmpAreaTypeId);
            final String _tmpParentAreaId;
            _tmpParentAreaId = _cursor.getString(_cursorIndexOfParentAreaId);
            _item.setParentAreaId(_tmpParentAreaId);
            final String _tmpCityId;
            _tmpCityId = _cursor.getString(_cursorIndexOfCityId);
            _item.setCityId(_tmpCityId);
            final String _tmpParentAreaToken;
            _tmpParentAreaToken = _cursor.getString(_cursorIndexOfParentAreaToken);
            _item.setParentAreaToken(_tmpParentAreaToken);
            _item.setMetadata(_tmpMetadata);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after each run. The two bound arguments stay in the statement
          // until finalize releases it.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Observes children of one parent whose lowercased name equals the given name.
   */
  @Override
  public LiveData<List<AreaEntity>> getAreaRoom(String token, String name) {
    // As with getAreaHome(name, description), the name argument is not lowercased, so it must
    // already be lowercase to match. A null token or null name matches no row.
    final String _sql = "SELECT * FROM area where parentAreaToken =? AND lower(name) =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (token == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, token);
    }
    // Parameter 2 is bound after the token at parameter 1, following the order of the placeholders
    // in the SQL.
    _argIndex = 2;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"area"}, false, new Callable<List<AreaEntity>>() {
      @Override
      public List<AreaEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDemo = CursorUtil.getColumnIndexOrThrow(_cursor, "demo");
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfBounds = CursorUtil.getColumnIndexOrThrow(_cursor, "bounds");
          final int _cursorIndexOfGatewayId = CursorUtil.getColumnIndexOrThrow(_cursor, "gatewayId");
          final int _cursorIndexOfAreaTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaTypeId");
          final int _cursorIndexOfParentAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentAreaId");
          final int _cursorIndexOfCityId = CursorUtil.getColumnIndexOrThrow(_cursor, "cityId");
          final int _cursorIndexOfParentAreaToken = CursorUtil.getColumnIndexOrThrow(_cursor, "parentAreaToken");
          final int _cursorIndexOfMetadataCityId = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_cityId");
          final int _cursorIndexOfMetadataPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_password");
          final int _cursorIndexOfMetadataSiteWhereTopic = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_siteWhereTopic");
          final int _cursorIndexOfMetadataSiteWhereCommand = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_siteWhereCommand");
          final int _cursorIndexOfMetadataUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_username");
          final List<AreaEntity> _result = new ArrayList<AreaEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MetaData _tmpMetadata;
            // Same per-row MetaData reconstruction as the other queries.
            if (! (_cursor.isNull(_cursorIndexOfMetadataCityId) && _cursor.isNull(_cursorIndexOfMetadataPassword) && _cursor.isNull(_cursorIndexOfMetadataSiteWhereTopic) && _cursor.isNull(_cursorIndexOfMetadataSiteWhereCommand) && _cursor.isNull(_cursorIndexOfMetadataUsername))) {
              _tmpMetadata = new MetaData();
              _tmpMetadata.setCityId(_cursor.getString(_cursorIndexOfMetadataCityId));
              _tmpMetadata.setPassword(_cursor.getString(_cursorIndexOfMetadataPassword));
              _tmpMetadata.setSiteWhereTopic(_cursor.getString(_cursorIndexOfMetadataSiteWhereTopic));
              _tmpMetadata.setSiteWhereCommand(_cursor.getString(_cursorIndexOfMetadataSiteWhereCommand));
              _tmpMetadata.setUsername(_cursor.getString(_cursorIndexOfMetadataUsername));
            } else {
              _tmpMetadata = null;
            }
            final AreaEntity _item;
            _item = new AreaEntity();
            final boolean _tmpDemo;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDemo);
            _tmpDemo = _tmp != 0;
            _item.setDemo(_tmpDemo);
            final String _tmpToken;
            _tmpToken = _cursor.getString(_cursorIndexOfToken);
            _item.setToken(_tmpToken);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            _item.setDescription(_tmpDescription);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            _item.setImageUrl(_tmpImageUrl);
            final String _tmpBounds;
            _tmpBounds = _cursor.getString(_cursorIndexOfBounds);
            _item.setBounds(_tmpBounds);
            final String _tmpGatewayId;
            _tmpGatewayId = _cursor.getString(_cursorIndexOfGatewayId);
            _item.setGatewayId(_tmpGatewayId);
            final String _tmpAreaTypeId;
            _tmpAreaTypeId = _cursor.getString(_cursorIndexOfAreaTypeId);
            _item.setAreaTypeId(_tmpAreaTypeId);
            final String _tmpParentAreaId;
            _tmpParentAreaId = _cursor.getString(_cursorIndexOfParentAreaId);
            _item.setParentAreaId(_tmpParentAreaId);
            final String _tmpCityId;
            _tmpCityId = _cursor.getString(_cursorIndexOfCityId);
            _item.setCityId(_tmpCityId);
            final String _tmpParentAreaToken;
            _tmpParentAreaToken = _cursor.getString(_cursorIndexOfParentAreaToken);
            _item.setParentAreaToken(_tmpParentAreaToken);
            _item.setMetadata(_tmpMetadata);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Each re-run opens and closes its own cursor over the same bound statement.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Observes a single row by token. The LiveData emits again after any write to the area table,
   * even one that does not touch this row.
   */
  @Override
  public LiveData<AreaEntity> getArea(String token) {
    final String _sql = "SELECT * FROM area where token = ?";
    // One argument slot, bound once here. A null token compares with `= NULL` and finds nothing,
    // so the LiveData emits null.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (token == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, token);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"area"}, false, new Callable<AreaEntity>() {
      @Override
      public AreaEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDemo = CursorUtil.getColumnIndexOrThrow(_cursor, "demo");
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfBounds = CursorUtil.getColumnIndexOrThrow(_cursor, "bounds");
          final int _cursorIndexOfGatewayId = CursorUtil.getColumnIndexOrThrow(_cursor, "gatewayId");
          final int _cursorIndexOfAreaTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaTypeId");
          final int _cursorIndexOfParentAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentAreaId");
          final int _cursorIndexOfCityId = CursorUtil.getColumnIndexOrThrow(_cursor, "cityId");
          final int _cursorIndexOfParentAreaToken = CursorUtil.getColumnIndexOrThrow(_cursor, "parentAreaToken");
          final int _cursorIndexOfMetadataCityId = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_cityId");
          final int _cursorIndexOfMetadataPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_password");
          final int _cursorIndexOfMetadataSiteWhereTopic = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_siteWhereTopic");
          final int _cursorIndexOfMetadataSiteWhereCommand = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_siteWhereCommand");
          final int _cursorIndexOfMetadataUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_username");
          final AreaEntity _result;
          // Reads at most the first row. If the token matched more than one row, the rest would be
          // ignored, and if it matched none the result is null.
          if(_cursor.moveToFirst()) {
            final MetaData _tmpMetadata;
            // The single row gets the same MetaData treatment as the list queries: all five
            // columns NULL means no MetaData.
            if (! (_cursor.isNull(_cursorIndexOfMetadataCityId) && _cursor.isNull(_cursorIndexOfMetadataPassword) && _cursor.isNull(_cursorIndexOfMetadataSiteWhereTopic) && _cursor.isNull(_cursorIndexOfMetadataSiteWhereCommand) && _cursor.isNull(_cursorIndexOfMetadataUsername))) {
              _tmpMetadata = new MetaData();
              _tmpMetadata.setCityId(_cursor.getString(_cursorIndexOfMetadataCityId));
              _tmpMetadata.setPassword(_cursor.getString(_cursorIndexOfMetadataPassword));
              _tmpMetadata.setSiteWhereTopic(_cursor.getString(_cursorIndexOfMetadataSiteWhereTopic));
              _tmpMetadata.setSiteWhereCommand(_cursor.getString(_cursorIndexOfMetadataSiteWhereCommand));
              _tmpMetadata.setUsername(_cursor.getString(_cursorIndexOfMetadataUsername));
            } else {
              _tmpMetadata = null;
            }
            _result = new AreaEntity();
            final boolean _tmpDemo;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDemo);
            _tmpDemo = _tmp != 0;
            _result.setDemo(_tmpDemo);
            final String _tmpToken;
            _tmpToken = _cursor.getString(_cursorIndexOfToken);
            _result.setToken(_tmpToken);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result.setName(_tmpName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            _result.setDescription(_tmpDescription);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            _result.setImageUrl(_tmpImageUrl);
            final String _tmpBounds;
            _tmpBounds = _cursor.getString(_cursorIndexOfBounds);
            _result.setBounds(_tmpBounds);
            final String _tmpGatewayId;
            _tmpGatewayId = _cursor.getString(_cursorIndexOfGatewayId);
            _result.setGatewayId(_tmpGatewayId);
            final String _tmpAreaTypeId;
            _tmpAreaTypeId = _cursor.getString(_cursorIndexOfAreaTypeId);
            _result.setAreaTypeId(_tmpAreaTypeId);
            final String _tmpParentAreaId;
            _tmpParentAreaId = _cursor.getString(_cursorIndexOfParentAreaId);
            _result.setParentAreaId(_tmpParentAreaId);
            final String _tmpCityId;
            _tmpCityId = _cursor.getString(_cursorIndexOfCityId);
            _result.setCityId(_tmpCityId);
            final String _tmpParentAreaToken;
            _tmpParentAreaToken = _cursor.getString(_cursorIndexOfParentAreaToken);
            _result.setParentAreaToken(_tmpParentAreaToken);
            _result.setMetadata(_tmpMetadata);
          } else {
            // A missing row is reported as a null value on the LiveData, not as an exception, so
            // observers must handle null.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Releases the bound statement once the callable is collected, after no further re-run can
        // use it.
        _statement.release();
      }
    });
  }
}

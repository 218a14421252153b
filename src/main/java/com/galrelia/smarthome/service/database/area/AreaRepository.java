/*
 * Wraps AreaDao for the UI: reads come back as LiveData or through a blocking helper. Writes run
 * as ExecuteAsyncTask jobs on AsyncTask's serial executor, so they execute one after another in
 * submission order. Each write stamps every entity with the current account's demo flag before
 * touching the table. Insert, update and delete pass an optional completion listener to their task
 * through the mOnExecuteCompleteListener field. Sync jobs replace the existing homes, or one
 * home's rooms, with the list they are given.
 */
package com.galrelia.smarthome.service.database.area;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.ExecuteDatabaseType;
import com.galrelia.smarthome.service.database.IDeleteTable;
import com.galrelia.smarthome.service.database.OnExecuteCompleteListener;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.utils.AppTokenManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * AreaRepository for AreaEntity database process
 */

public class AreaRepository implements IDeleteTable {

    private AreaDao areaDao;
    /**
     * Holds only the LiveData from the latest getAreaHome or getAreaRoom call; each call
     * overwrites it.
     */
    private LiveData<List<AreaEntity>> mAllArea;
    /**
     * Set just before a task is built and cleared by that task's constructor, so it is non-null
     * only during that handoff.
     */
    private OnExecuteCompleteListener mOnExecuteCompleteListener;
    /**
     * Tasks and the private insert read this and skip their work when it returns null.
     */
    WeakReference<Context> weakReferenceContext;

    public AreaRepository(Application application) {
        AppDatabase db = AppDatabase.getAppDatabase(application);
        areaDao = db.getAreaDao();
        weakReferenceContext = new WeakReference<>(application.getApplicationContext());
    }

    public LiveData<List<AreaEntity>> getAreaHome() {
        mAllArea = areaDao.getAreaHome();
        return mAllArea;
    }

    /**
     * Blocks the calling thread until the query finishes. Because it runs on the serial executor,
     * it also waits for any writes queued before it. Returns null if the wait is interrupted or
     * the query throws.
     */
    public List<AreaEntity> getAreaHomeSync() {
        try {
            return new GetAsyncTask(areaDao).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR).get();
        } catch (ExecutionException | InterruptedException e) {
            return null;
        }
    }

    public LiveData<List<AreaEntity>> getAreaRoom(String parentAreaToken) {
        mAllArea = areaDao.getAreaRoom(parentAreaToken);
        return mAllArea;
    }

    /**
     * Opens the non-demo file smart-home-db directly, outside Room and even for demo accounts. It
     * counts rows whose parentAreaToken matches and whose parentAreaId is set, that is, the rooms
     * of that home.
     */
    public int getCountListRoom(Context context, String parentAreaToken) {
        String query = "SELECT COUNT(*) FROM area where parentAreaToken = ? AND parentAreaId IS NOT NULL";

        // Tạo SQLiteOpenHelper
        SQLiteOpenHelper dbHelper = new SQLiteOpenHelper(context, "smart-home-db", null, 2) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Không tạo bảng mới ở đây vì bạn đã có bảng tồn tại.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Không cần xử lý onUpgrade ở đây vì bạn không tạo bảng mới.
            }
        };

        // Mở cơ sở dữ liệu
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Thực hiện truy vấn
        Cursor cursor = null;
        try {
            // String.valueOf turns a null token into the text "null", which then matches only rows
            // storing that text.
            cursor = db.rawQuery(query, new String[]{String.valueOf(parentAreaToken)});
            // Đọc giá trị count ở hàng đầu tiên
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (SQLException e) {
            // Xử lý lỗi khi truy vấn
            return 0;
        } finally {
            // Đóng cursor và cơ sở dữ liệu khi không còn sử dụng
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    public LiveData<AreaEntity> getArea(String areaToken) {
        return areaDao.getArea(areaToken);
    }

    /**
     * searchKey must be non-null, since it is lowercased before the LIKE match.
     */
    public LiveData<List<AreaEntity>> getAreaHome(String searchKey, String userId) {

        return areaDao.getAreaHome(searchKey.toLowerCase(),
                TextUtils.isEmpty(userId) ? null : userId.toLowerCase());
    }

    /**
     * Only parentAreaToken is lowercased here, and it must be non-null.
     */
    public LiveData<List<AreaEntity>> getAreaRoom(String searchKey, String parentAreaToken) {
        return areaDao.getAreaRoom(searchKey, parentAreaToken.toLowerCase());
    }

    /**
     * Each task takes the listener set for its call, so calls made before earlier tasks end each
     * get their own completion.
     */
    public void insertAreaEntities(List<AreaEntity> listAreas, OnExecuteCompleteListener onExecuteCompleteListener) {

        mOnExecuteCompleteListener = onExecuteCompleteListener;

        new ExecuteAsyncTask(weakReferenceContext, this, areaDao, ExecuteDatabaseType.INSERT)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, listAreas);
    }

    /**
     * Wrapped in a list because the task takes a list; only the first element is updated.
     */
    public void updateAreaEntity(AreaEntity areaEntity, OnExecuteCompleteListener onExecuteCompleteListener) {

        List<AreaEntity> listAreas = new ArrayList<>();
        listAreas.add(areaEntity);

        mOnExecuteCompleteListener = onExecuteCompleteListener;

        new ExecuteAsyncTask(weakReferenceContext, this, areaDao, ExecuteDatabaseType.UPDATE)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, listAreas);
    }

    public void deleteAreaEntities(List<AreaEntity> listAreas, OnExecuteCompleteListener onExecuteCompleteListener) {

        mOnExecuteCompleteListener = onExecuteCompleteListener;

        new ExecuteAsyncTask(weakReferenceContext, this, areaDao, ExecuteDatabaseType.DELETE)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, listAreas);
    }

    /**
     * Reuses the list path; the task deletes just the list's first entity.
     */
    public void deleteAreaEntity(AreaEntity areaEntity, OnExecuteCompleteListener onExecuteCompleteListener) {

        List<AreaEntity> listAreas = new ArrayList<>();
        listAreas.add(areaEntity);

        deleteAreaEntities(listAreas, onExecuteCompleteListener);
    }

    /**
     * Sync tasks set no listener and fire none.
     */
    public void syncAreaHomes(List<AreaEntity> listAreas) {
        // Replaces all undeleted homes with listAreas in a single queued job.
        new ExecuteAsyncTask(weakReferenceContext, this, areaDao, ExecuteDatabaseType.SYNC_DATA_HOME)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, listAreas);
    }

    public void syncAreaRooms(String homeToken, List<AreaEntity> listAreas) {
        // Deletes the home's rooms and its own row, then inserts listAreas; a null or empty
        // homeToken skips the delete.
        new ExecuteAsyncTask(weakReferenceContext, this, areaDao, ExecuteDatabaseType.SYNC_DATA_ROOM, homeToken)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, listAreas);
    }

    /**
     * Synchronized on this repository. It stamps each entity with the demo flag and inserts with
     * REPLACE, so a row with an existing key is overwritten. Does nothing once the context is
     * gone.
     */
    private synchronized void insertAreaEntities(List<AreaEntity> listAreas) {
        Context context = weakReferenceContext.get();
        if (context != null) {
            boolean isDemoAccount = AppTokenManager.getInstance().isDemoAccount(context);
            for (AreaEntity areaEntity : listAreas) {
                areaEntity.setDemo(isDemoAccount);
            }
            areaDao.insertAreas(listAreas);
        }
    }

    private synchronized void deleteAreaEntities(String homeToken) {
        if (!TextUtils.isEmpty(homeToken)) {
            areaDao.deleteRooms(homeToken);
        }
    }

    @Override
    public void deleteTable() {
        areaDao.deleteTable();
    }

    public void deleteAllDB() {
        areaDao.deleteAllDB();
    }

    /**
     * Runs the synchronous home query on the serial executor for getAreaHomeSync.
     */
    private static class GetAsyncTask extends AsyncTask<Void, Void, List<AreaEntity>> {

        private AreaDao areaDao;

        public GetAsyncTask(AreaDao areaDao) {
            this.areaDao = areaDao;
        }

        @Override
        protected List<AreaEntity> doInBackground(Void... voids) {
            return areaDao.getAreaHomeSync();
        }
    }

    /**
     * One queued write: the list arrives as params[0], and mExecuteType chooses the DAO calls.
     */
    private static class ExecuteAsyncTask extends AsyncTask<List<AreaEntity>, Void, Void> {

        private AreaDao areaDao;
        private ExecuteDatabaseType mExecuteType;
        private String mHomeToken;
        private WeakReference<Context> mWRContext;
        private AreaRepository mAreaRepository;
        private OnExecuteCompleteListener mListener;

        ExecuteAsyncTask(WeakReference<Context> weakReferenceContext,
                         AreaRepository areaRepository,
                         AreaDao dao,
                         ExecuteDatabaseType executeDatabaseType) {
            areaDao = dao;
            mExecuteType = executeDatabaseType;
            mAreaRepository = areaRepository;
            mWRContext = weakReferenceContext;
            // Clearing the field keeps the next task built from picking up this listener.
            mListener = areaRepository.mOnExecuteCompleteListener;
            areaRepository.mOnExecuteCompleteListener = null;
        }
        ExecuteAsyncTask(WeakReference<Context> weakReferenceContext,
                         AreaRepository areaRepository,
                         AreaDao dao,
                         ExecuteDatabaseType executeDatabaseType,
                         String homeToken) {
            // Leaves mListener null and does not touch the repository's listener field.
            areaDao = dao;
            mExecuteType = executeDatabaseType;
            mHomeToken = homeToken;
            mAreaRepository = areaRepository;
            mWRContext = weakReferenceContext;
        }

        @SafeVarargs
        @Override
        protected final synchronized Void doInBackground(List<AreaEntity> ... params) {
            Context context = mWRContext.get();
            // A null list or a collected context ends the job with no write, but onPostExecute
            // still fires any listener.
            if (params[0] == null || context == null) {
                return null;
            }
            // A class-wide lock, so jobs from every AreaRepository instance hold it while writing
            // and never write at the same time.
            synchronized (AreaRepository.class) {
                try {
                    boolean isDemoAccount = false;
                    List<AreaEntity> listEntities = params[0];
                    for (AreaEntity areaEntity : listEntities) {
                        isDemoAccount = AppTokenManager.getInstance().isDemoAccount(context);
                        areaEntity.setDemo(isDemoAccount);
                    }

                    switch (mExecuteType) {
                        case INSERT:
                            mAreaRepository.insertAreaEntities(listEntities);
                            break;
                        case UPDATE:
                            // UPDATE and DELETE act on the first entity only; an empty list throws
                            // here, the exception is caught below, and the listener still fires.
                            areaDao.updateAreaEntity(listEntities.get(0));
                            break;
                        case DELETE:
                            areaDao.deleteAreaEntity(listEntities.get(0));
                            break;

                        case SYNC_DATA_HOME:
                            // Clears every undeleted home before inserting, so homes missing from
                            // listEntities disappear.
                            areaDao.deleteHomeAll();
                            mAreaRepository.insertAreaEntities(listEntities);
                            break;

                        case SYNC_DATA_ROOM:
                            mAreaRepository.deleteAreaEntities(mHomeToken);
                            try {
                                // Pauses this job, and every job queued behind it on the serial
                                // executor, for one second between the delete and the insert.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            mAreaRepository.insertAreaEntities(listEntities);
                            break;

                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (mListener != null) {
                mListener.onExecuteCompleted();
                mListener = null;
            }
        }

    }

}

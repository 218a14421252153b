/*
 * Gives callers one entry point to mode_area data. Reads return Room LiveData straight from
 * ModeDao, while single inserts, bulk inserts, updates and deletes run as AsyncTask background
 * work. Before each insert, bulk insert or update writes, the demo flag on every mode is set from
 * AppTokenManager, using a weakly held application context; if that context is gone, the write is
 * skipped. deleteTable and deleteAllDB call the DAO directly on the caller's thread.
 */
package com.galrelia.smarthome.service.database.mode;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.IDeleteTable;
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo;
import com.galrelia.smarthome.utils.AppTokenManager;

import java.lang.ref.WeakReference;
import java.util.List;

public class ModeRepository implements IDeleteTable {
    /**
     * Taken once from the shared ModeDatabase in the constructor and handed to every task.
     */
    private ModeDao modeDao;
    /**
     * The application context, not the caller's Activity. The tasks hold it only weakly.
     */
    private Context mContext;

    public ModeRepository(Application application) {
        modeDao = ModeDatabase.getDatabase(application).modeDao();
        mContext = application.getApplicationContext();
    }

    // Observed LiveData will notify the observer when the data has changed.
    public LiveData<List<ModeHomeInfo>> getAllModes(String homeToken) {
        return modeDao.getModesOfArea(homeToken);
    }

    public LiveData<ModeHomeInfo> getMode(String token) {
        return modeDao.getMode(token);
    }

    public void insertMode(ModeHomeInfo mode) {
        // Returns at once and the write happens later, so a read made right after this call may
        // not see the row yet.
        new InsertAsyncTask(modeDao, mContext).execute(mode);
    }

    public void insertModes(List<ModeHomeInfo>modeHomeInfos) {
        new InsertAllAsyncTask(modeDao, mContext).execute(modeHomeInfos);
    }

    public void updateMode(ModeHomeInfo mode) {
        new UpdateAsyncTask(modeDao , mContext).execute(mode);
    }

    public void deleteMode(ModeHomeInfo mode) {
        new DeleteAsyncTask(modeDao).execute(mode);
    }

    public void deleteAll(String homeToken) {
        // The home token is captured when the task is built and used later on the background
        // thread.
        new DeleteAllAsyncTask(modeDao, homeToken).execute();
    }

    @Override
    public void deleteTable() {
        // Runs synchronously on the calling thread, unlike the task-based writes above.
        modeDao.deleteTable();
    }

    public void deleteAllDB() {
        modeDao.deleteAllDB();
    }

    private static class InsertAsyncTask extends AsyncTask<ModeHomeInfo, Void, Void> {

        private ModeDao modeDao;
        private WeakReference<Context> mContext;

        InsertAsyncTask(ModeDao modeDao, Context context) {
            this.modeDao = modeDao;
            mContext = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(final ModeHomeInfo... params) {
            // Only the first vararg is used. If the context has been collected or the mode is
            // null, nothing is written.
            if (mContext.get() != null && params[0] != null) {
                ModeHomeInfo modeHomeInfo = params[0];
                // Overwrites any demo value the caller set with what AppTokenManager reports at
                // write time.
                modeHomeInfo.setDemo(AppTokenManager.getInstance().isDemoAccount(mContext.get()));
                modeDao.insertMode(modeHomeInfo);
            }
            return null;
        }
    }

    private static class InsertAllAsyncTask extends AsyncTask<List<ModeHomeInfo>, Void, Void> {

        private ModeDao modeDao;
        private WeakReference<Context> mContext;

        InsertAllAsyncTask(ModeDao modeDao, Context context) {
            this.modeDao = modeDao;
            mContext = new WeakReference<>(context);
        }

        @Override
        @SafeVarargs
        protected final Void doInBackground(final List<ModeHomeInfo>... params) {
            if (mContext.get() != null && params[0] != null) {
                List<ModeHomeInfo> modeHomeInfos = params[0];
                // The caller's objects are changed in place, each stamped with the same lookup. An
                // empty list passes the guard and is handed to insertModes as is.
                for (ModeHomeInfo modeHomeInfo : modeHomeInfos) {
                    modeHomeInfo.setDemo(AppTokenManager.getInstance().isDemoAccount(mContext.get()));
                }
                modeDao.insertModes(modeHomeInfos);
            }
            return null;
        }
    }

    private static class UpdateAsyncTask extends AsyncTask<ModeHomeInfo, Void, Void> {

        private ModeDao modeDao;
        private WeakReference<Context> mContext;

        UpdateAsyncTask(ModeDao modeDao, Context context) {
            this.modeDao = modeDao;
            this.mContext = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(ModeHomeInfo... mode) {
            // Applies the same context and null guard, and the same demo stamping, as
            // InsertAsyncTask before updating.
            if (mContext.get() != null && mode[0] != null) {
                ModeHomeInfo modeHomeInfo = mode[0];
                modeHomeInfo.setDemo(AppTokenManager.getInstance().isDemoAccount(mContext.get()));
                modeDao.updateMode(modeHomeInfo);
            }
            return null;
        }
    }

    private static class DeleteAsyncTask extends AsyncTask<ModeHomeInfo, Void, Void> {

        private ModeDao modeDao;

        DeleteAsyncTask(ModeDao modeDao) {
            this.modeDao = modeDao;
        }

        @Override
        @SafeVarargs
        protected final Void doInBackground(final ModeHomeInfo... params) {
            // Needs no context because no demo flag is stamped on a delete.
            modeDao.deleteMode(params[0]);
            return null;
        }
    }

    private static class DeleteAllAsyncTask extends AsyncTask<Void, Void, Void> {

        private ModeDao modeDao;
        private String mHomeToken;

        DeleteAllAsyncTask(ModeDao modeDao, String homeToken) {
            this.modeDao = modeDao;
            mHomeToken = homeToken;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // Runs off the main thread with the token fixed when the task was created.
            modeDao.deleteAll(mHomeToken);
            return null;
        }
    }
}

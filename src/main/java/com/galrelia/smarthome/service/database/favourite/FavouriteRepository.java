/*
 * Wraps the favourites DAO from `ModeDatabase`. Reads return the DAO's `LiveData` directly. Each
 * write is handed to a new `SyncData` task together with an operation type: a single favourite is
 * wrapped in a one-element list, while sync calls pass the whole list. In the background, the task
 * sets every item's demo flag from the current account before calling the DAO. Scene and device
 * sync each delete the stored favourites of that kind and then insert the new list.
 */
package com.galrelia.smarthome.service.database.favourite;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.ExecuteDatabaseType;
import com.galrelia.smarthome.service.database.IDeleteTable;
import com.galrelia.smarthome.service.database.mode.FavouriteDataDao;
import com.galrelia.smarthome.service.database.mode.ModeDatabase;
import com.galrelia.smarthome.service.model.mode.FavoriteData;
import com.galrelia.smarthome.utils.AppTokenManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FavouriteRepository implements IDeleteTable {
    /**
     * The application context is stored, not the caller's own context, and each task receives it
     * through a weak reference.
     */
    private Context mContext;
    private FavouriteDataDao mFavDataDao;

    /**
     * Every repository instance takes its DAO from the database that `ModeDatabase.getDatabase`
     * returns for the application.
     */
    public FavouriteRepository(Application application) {
        ModeDatabase db = ModeDatabase.getDatabase(application);
        mFavDataDao = db.favDao();
        mContext = application.getApplicationContext();
    }

    public LiveData<List<FavoriteData>> getAllFavScenes() {
        return mFavDataDao.getFavouriteScenes();
    }

    public LiveData<List<FavoriteData>> getAllFavDevices() {
        return mFavDataDao.getFavouriteDevices();
    }

    public LiveData<FavoriteData> getFav(final String gid) { return mFavDataDao.getFav(gid); }

    /**
     * The item is wrapped in a list because `SyncData` accepts lists, and for INSERT and DELETE it
     * uses only element 0.
     */
    public void insertFav(FavoriteData pData) {
        List<FavoriteData> listData = new ArrayList<>();
        listData.add(pData);
        new SyncData(mFavDataDao, ExecuteDatabaseType.INSERT, mContext).execute(listData);
    }

    public void deleteFav(FavoriteData pData) {
        List<FavoriteData> listData = new ArrayList<>();
        listData.add(pData);
        new SyncData(mFavDataDao, ExecuteDatabaseType.DELETE, mContext).execute(listData);
    }

    /**
     * Runs with no arguments; `doInBackground` handles the delete-all types before it checks for a
     * list.
     */
    public void deleteAllDeviceFav() {
        new SyncData(mFavDataDao, ExecuteDatabaseType.DELETE_ALL_DEVICE, mContext).execute();
    }

    public void deleteAllSceneFav() {
        new SyncData(mFavDataDao, ExecuteDatabaseType.DELETE_ALL_SCENE, mContext).execute();
    }

    public void syncData(List<FavoriteData> listData) {
        new SyncData(mFavDataDao, ExecuteDatabaseType.SYNC_FAVOURITE_SCENE, mContext).execute(listData);
    }

    public void syncDataDevices(List<FavoriteData> listData) {
        new SyncData(mFavDataDao, ExecuteDatabaseType.SYNC_FAVOURITE_DEVICE, mContext).execute(listData);
    }

    /**
     * Runs on the caller's thread, unlike the other writes, which all go through `SyncData`.
     */
    @Override
    public void deleteTable() {
        mFavDataDao.deleteTable();
    }

    private static class SyncData extends AsyncTask<List<FavoriteData>, Void, Boolean> {
        private FavouriteDataDao mFavoriteDataDao;
        private ExecuteDatabaseType mExecuteType;
        /**
         * Held weakly so a pending task does not keep the context alive. If the reference has been
         * cleared, every list-based operation returns false without touching the database.
         */
        private WeakReference<Context> mContext;

        SyncData(FavouriteDataDao pFavDataDao, ExecuteDatabaseType pType, Context pContext) {
            mFavoriteDataDao = pFavDataDao;
            mExecuteType = pType;
            mContext = new WeakReference<>(pContext);
        }

        @Override
        protected synchronized Boolean doInBackground(List<FavoriteData>... controllers) {
            // The delete-all types are checked first because they are started without a list.
            if (mExecuteType == ExecuteDatabaseType.DELETE_ALL_DEVICE) {
                mFavoriteDataDao.deleteAllDeviceFav();
                return false;
            }

            if(mExecuteType == ExecuteDatabaseType.DELETE_ALL_SCENE){
                mFavoriteDataDao.deleteAllSceneFav();
                return false;
            }
            // `execute()` with no arguments yields an empty varargs array. For types other than
            // delete-all, this returns true and does no database work.
            if (controllers.length == 0) {
                return true;
            }
            if (controllers[0] == null || mContext.get() == null){
                return false;
            }
            List<FavoriteData> listFav = controllers[0];
            // `isDemoAccount` is asked again for every item, using the context from the weak
            // reference.
            for (FavoriteData item: listFav){
                item.setDemo(AppTokenManager.getInstance().isDemoAccount(mContext.get()));
            }
            switch (mExecuteType) {
                // INSERT and DELETE act only on `listFav.get(0)`; any further items are ignored.
                case INSERT:
                    mFavoriteDataDao.insertFav(listFav.get(0));
                    break;
                case DELETE:
                    mFavoriteDataDao.deleteFav(listFav.get(0));
                    break;
                case SYNC_FAVOURITE_SCENE:
                    // Deletes the stored favourites of this kind, waits 500 ms, then inserts the
                    // whole list. If the thread is interrupted during the sleep, the insert is
                    // skipped while the deletion has already happened.
                    try {
                        mFavoriteDataDao.deleteAllScene();
                        Thread.sleep(500);
                        mFavoriteDataDao.insertFavourites(listFav);
                    } catch (InterruptedException e){
                        e.printStackTrace();
                    }
                    break;
                case SYNC_FAVOURITE_DEVICE:
                    try {
                        mFavoriteDataDao.deleteAllDevice();
                        Thread.sleep(500);
                        mFavoriteDataDao.insertFavourites(listFav);
                    } catch (InterruptedException e){
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }

            // Every path that reaches the switch returns false, whichever operation ran.
            return false;
        }
    }
}

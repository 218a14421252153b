/*
 * Serves image icon data from the shared AppDatabase. Read methods pass the DAO's LiveData
 * straight through, and syncImageIcons replaces the table contents on a background AsyncTask. Each
 * list getter asks the DAO for a new LiveData and keeps only the latest one in mListImageIcon.
 */
package com.galrelia.smarthome.service.database.area;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.ExecuteDatabaseType;
import com.galrelia.smarthome.service.database.IDeleteTable;
import com.galrelia.smarthome.service.model.area.ImageIcon;

import java.util.List;

public class ImageRepository implements IDeleteTable {
    private LiveData<List<ImageIcon>> mListImageIcon;
    private ImageIconDao mImageIconDao;

    public ImageRepository(Application application) {
        AppDatabase db = AppDatabase.getAppDatabase(application);
        mImageIconDao = db.getImageIconDao();
    }

    public LiveData<List<ImageIcon>> getImageIconAll() {
        mListImageIcon = mImageIconDao.getImageIconAll();
        return mListImageIcon;
    }

    public LiveData<List<ImageIcon>> getListImageRoom() {
        mListImageIcon = mImageIconDao.getImageRoom();
        return mListImageIcon;
    }

    public LiveData<List<ImageIcon>> getListImageScene() {
        mListImageIcon = mImageIconDao.getImageScene();
        return mListImageIcon;
    }

    public LiveData<List<ImageIcon>> getListImageAuto() {
        mListImageIcon = mImageIconDao.getImageAuto();
        return mListImageIcon;
    }

    public LiveData<ImageIcon> getImageIcon(String id) {
        return mImageIconDao.getImageIcon(id);
    }

    public void syncImageIcons(List<ImageIcon> listImageIcon) {
        // Returns at once; the delete and insert run later, off the calling thread. This execute
        // type is the only one doInBackground acts on.
        new ExecuteAsyncTask(mImageIconDao, ExecuteDatabaseType.SYNC_DATA_PROVINCE).execute(listImageIcon);
    }

    private static class ExecuteAsyncTask extends AsyncTask<List<ImageIcon>, Void, Void> {
        private ImageIconDao areaDao;
        private ExecuteDatabaseType mExecuteType;

        ExecuteAsyncTask(ImageIconDao dao, ExecuteDatabaseType executeType) {
            areaDao = dao;
            mExecuteType = executeType;
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(final List<ImageIcon>... params) {
            // Sync replaces the whole table with the given list
            if (mExecuteType == ExecuteDatabaseType.SYNC_DATA_PROVINCE) {
                areaDao.deleteImageAll();
                // Only the first list passed to execute is inserted. The delete and the insert are
                // separate transactions, so observers can receive an empty list between them.
                areaDao.insertImageIcons(params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    @Override
    public void deleteTable() {
        // Runs the delete on the calling thread, unlike syncImageIcons.
        mImageIconDao.deleteImageAll();
    }
}

package com.galrelia.smarthome.service.database.usermanual;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.area.AppDatabase;
import com.galrelia.smarthome.service.model.usermanual.entity.FileManualEntity;

import java.util.List;

/**
 * Reads are passed straight through as LiveData. Writes are handed to a background task so they
 * never block the caller.
 */
public class FileUserManualRepository {

    /**
     * Private members variables.
     */
    private FileManualDao mFileManualDao;

    /**
     * The constructor where properties are initialized.
     *
     * @param application The application.
     */
    public FileUserManualRepository(Application application) {

        // Get the file manual DAO from the database.
        AppDatabase appDatabase = AppDatabase.getAppDatabase(application);
        mFileManualDao = appDatabase.getFileManualDao();
    }

    /**
     * No thread switch is needed here, because Room runs the LiveData query off the main thread
     * once it is observed.
     */
    public LiveData<FileManualEntity> getFileManualEntityByNameDocument(String fileName) {
        return mFileManualDao.getFileManualEntityByNameDocument(fileName);
    }

    /**
     * synchronized only guards queueing the task. The insert runs later on AsyncTask's executor,
     * so this method returns before any rows are written.
     */
    public synchronized void insertAll(List<FileManualEntity> entities) {
        new FileUserManualRepository.InsertAllAsync(mFileManualDao).execute(entities);
    }


    /********************************************************  InsertAllAsync Class  ********************************************************/

    /**
     * A static class to handle the insert operation asynchronously in the background.
     */
    private static class InsertAllAsync extends AsyncTask<List<FileManualEntity>, Void, Void> {

        /**
         * Private members variables.
         */
        private FileManualDao fileManualDao;

        /**
         * Constructor to initialize the properties.
         *
         * @param userManualDao The file manual DAO class object.
         */
        public InsertAllAsync(FileManualDao userManualDao) {
            this.fileManualDao = userManualDao;
        }

        /**
         * Only the first list passed to execute is written. Because of the REPLACE strategy,
         * entities whose IDs already exist overwrite their rows.
         */
        @Override
        protected Void doInBackground(List<FileManualEntity>... light) {

            // Insert the file manual entities in the DB.
            this.fileManualDao.insertAll(light[0]);

            return null;
        }
    }

}

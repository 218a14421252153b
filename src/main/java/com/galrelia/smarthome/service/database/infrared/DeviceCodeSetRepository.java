/*
 * Wraps the code-set DAO for callers on the main thread by running each write in its own
 * AsyncTask, so the blocking Room call happens on a background thread. The DAO is fetched once in
 * the constructor, and reads return the DAO's LiveData directly. Each task is a static nested
 * class that holds only the DAO, so it keeps no reference to the repository.
 */
package com.galrelia.smarthome.service.database.infrared;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.IDeleteTable;
import com.galrelia.smarthome.service.model.device.infrared.InfraredCodeSet;

import java.util.List;

public class DeviceCodeSetRepository implements IDeleteTable {

    private DeviceCodeSetDao deviceCodeSetDao;

    /**
     * getDatabase picks the demo or regular database from the account state at this moment, so
     * this repository keeps using that one even if the account later changes.
     */
    public DeviceCodeSetRepository(Application application) {
        DeviceInfraredDatabase db = DeviceInfraredDatabase.getDatabase(application);
        deviceCodeSetDao = db.codeSetDao();
    }

    public LiveData<List<InfraredCodeSet>> getListCodeSet() {
        return deviceCodeSetDao.getListCodeSet();
    }

    public void insertCodeSet(InfraredCodeSet data) {
        // Returns at once and the insert finishes later on the AsyncTask executor, so a read right
        // after this call may not see the row yet; the LiveData from getListCodeSet updates when
        // the row lands.
        new InsertAsyncTask(deviceCodeSetDao).execute(data);
    }

    public void insertListCodeSet(List<InfraredCodeSet> data) {
        new InsertAllAsyncTask(deviceCodeSetDao).execute(data);
    }

    public void deleteCodeSet(InfraredCodeSet data) {
        new DeleteAsyncTask(deviceCodeSetDao).execute(data);
    }

    public void deleteAll() {
        new DeleteAllAsyncTask(deviceCodeSetDao).execute();
    }

    public void syncData(List<InfraredCodeSet> listData) {
        // Hands the list to insertListCodeSet, so existing rows with matching names are replaced
        // and rows absent from the list are left as they are.
        new SyncDataAsyncTask(deviceCodeSetDao).execute(listData);
    }

    @Override
    public void deleteTable() {
        // Unlike the other writes, this calls the DAO on the caller's thread. The database builder
        // does not allow main-thread queries, so Room rejects a call made from the main thread.
        deviceCodeSetDao.deleteTable();
    }

    private static class SyncDataAsyncTask extends AsyncTask<List<InfraredCodeSet>, Void, Void> {

        private DeviceCodeSetDao deviceCodeSetDao;

        SyncDataAsyncTask(DeviceCodeSetDao deviceCodeSetDao) {
            this.deviceCodeSetDao = deviceCodeSetDao;
        }

        @Override
        protected Void doInBackground(List<InfraredCodeSet>... listData) {
            // Only listData[0] is written; any further lists passed to execute are ignored.
            deviceCodeSetDao.insertListCodeSet(listData[0]);
            return null;
        }
    }

    private static class DeleteAllAsyncTask extends AsyncTask<Void, Void, Void> {

        private DeviceCodeSetDao deviceCodeSetDao;

        DeleteAllAsyncTask(DeviceCodeSetDao deviceCodeSetDao) {
            this.deviceCodeSetDao = deviceCodeSetDao;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            deviceCodeSetDao.deleteAll();
            return null;
        }
    }

    private static class DeleteAsyncTask extends AsyncTask<InfraredCodeSet, Void, Void> {

        private DeviceCodeSetDao deviceCodeSetDao;

        DeleteAsyncTask(DeviceCodeSetDao deviceCodeSetDao) {
            this.deviceCodeSetDao = deviceCodeSetDao;
        }

        @Override
        protected Void doInBackground(InfraredCodeSet... infraredCodeSets) {
            deviceCodeSetDao.deleteCodeSet(infraredCodeSets[0]);
            return null;
        }
    }

    private static class InsertAllAsyncTask extends AsyncTask<List<InfraredCodeSet>, Void, Void> {

        private DeviceCodeSetDao deviceCodeSetDao;

        InsertAllAsyncTask(DeviceCodeSetDao deviceCodeSetDao) {
            this.deviceCodeSetDao = deviceCodeSetDao;
        }

        @Override
        protected Void doInBackground(List<InfraredCodeSet>... lists) {
            deviceCodeSetDao.insertListCodeSet(lists[0]);
            return null;
        }
    }

    private static class UpdateAsyncTask extends AsyncTask<InfraredCodeSet, Void, Void> {

        private DeviceCodeSetDao deviceCodeSetDao;

        UpdateAsyncTask(DeviceCodeSetDao deviceCodeSetDao) {
            this.deviceCodeSetDao = deviceCodeSetDao;
        }

        @Override
        protected Void doInBackground(InfraredCodeSet... device_code_set) {
            // updateCodeSet matches the row by the code set's current name.
            deviceCodeSetDao.updateCodeSet(device_code_set[0]);
            return null;
        }
    }

    private static class InsertAsyncTask extends AsyncTask<InfraredCodeSet, Void, Void> {

        private DeviceCodeSetDao deviceCodeSetDao;

        InsertAsyncTask(DeviceCodeSetDao deviceCodeSetDao) {
            this.deviceCodeSetDao = deviceCodeSetDao;
        }

        @Override
        protected Void doInBackground(InfraredCodeSet... device_code_set) {
            deviceCodeSetDao.insertCodeSet(device_code_set[0]);
            return null;
        }
    }
}

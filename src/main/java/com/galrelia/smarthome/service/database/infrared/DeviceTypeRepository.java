/*
 * Gives the rest of the app access to infrared device types through `DeviceTypeDao`, obtained from
 * the `DeviceInfraredDatabase` singleton. Reads come back as LiveData, and each write method
 * starts a new single-use AsyncTask that calls the DAO off the caller's thread and returns at
 * once, with no result or completion signal. `deleteTable` is the only write that runs on the
 * caller's thread.
 */
package com.galrelia.smarthome.service.database.infrared;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.IDeleteTable;
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType;

import java.util.List;

public class DeviceTypeRepository implements IDeleteTable {

    private DeviceTypeDao deviceTypeDao;

    public DeviceTypeRepository(Application application) {
        DeviceInfraredDatabase database = DeviceInfraredDatabase.getDatabase(application);
        deviceTypeDao = database.deviceTypeDao();
    }

    public LiveData<List<InfraredDeviceType>> getListType() {
        return deviceTypeDao.getListType();
    }

    /**
     * Returns before the row is written. A read made straight afterwards may not see it yet.
     */
    public void insertDeviceType(InfraredDeviceType type) {
        InsertAsyncTask task = new InsertAsyncTask(deviceTypeDao);
        task.execute(type);
    }

    public void insertListDeviceType(List<InfraredDeviceType> list) {
        InsertAllAsyncTask task = new InsertAllAsyncTask(deviceTypeDao);
        task.execute(list);
    }

    public void deleteDeviceType(InfraredDeviceType type) {
        DeleteAsyncTask task = new DeleteAsyncTask(deviceTypeDao);
        task.execute(type);
    }

    public void deleteAll() {
        DeleteAllAsyncTask task = new DeleteAllAsyncTask(deviceTypeDao);
        task.execute();
    }

    /**
     * Replaces the table's contents with `list` on a background thread.
     */
    public void syncData(List<InfraredDeviceType> list) {
        SyncDataAsyncTask task = new SyncDataAsyncTask(deviceTypeDao);
        task.execute(list);
    }

    @Override
    public void deleteTable() {
        // Runs at once on the calling thread and blocks it until the delete commits. It does not
        // wait for tasks already queued by the other methods.
        deviceTypeDao.deleteTable();
    }

    /**
     * Static, so a pending task holds only the DAO and not the repository. An AsyncTask instance
     * can run only once, so each call builds a new one.
     */
    private static class InsertAsyncTask extends AsyncTask<InfraredDeviceType, Void, Void> {
        private DeviceTypeDao deviceTypeDao;

        InsertAsyncTask(DeviceTypeDao dao) {
            deviceTypeDao = dao;
        }

        @Override
        protected Void doInBackground(InfraredDeviceType... infraredDeviceTypes) {
            // Only the first vararg is used. The public methods always pass exactly one.
            deviceTypeDao.insertDeviceType(infraredDeviceTypes[0]);
            return null;
        }
    }

    private static class UpdateAsyncTask extends AsyncTask<InfraredDeviceType, Void, Void> {
        private DeviceTypeDao deviceTypeDao;

        UpdateAsyncTask(DeviceTypeDao dao) {
            deviceTypeDao = dao;
        }

        @Override
        protected Void doInBackground(InfraredDeviceType... infraredDeviceTypes) {
            deviceTypeDao.updateDeviceType(infraredDeviceTypes[0]);
            return null;
        }
    }

    private static class InsertAllAsyncTask extends AsyncTask<List<InfraredDeviceType>, Void, Void> {
        private DeviceTypeDao deviceTypeDao;

        InsertAllAsyncTask(DeviceTypeDao dao) {
            deviceTypeDao = dao;
        }

        @Override
        protected Void doInBackground(List<InfraredDeviceType>... lst) {
            // The whole list is passed to the DAO, which inserts it in a single transaction.
            deviceTypeDao.insertListDeviceType(lst[0]);
            return null;
        }
    }

    private static class DeleteAsyncTask extends AsyncTask<InfraredDeviceType, Void, Void> {
        private DeviceTypeDao deviceTypeDao;

        DeleteAsyncTask(DeviceTypeDao dao) {
            deviceTypeDao = dao;
        }

        @Override
        protected Void doInBackground(InfraredDeviceType... infraredDeviceTypes) {
            deviceTypeDao.deleteDeviceType(infraredDeviceTypes[0]);
            return null;
        }
    }

    private static class DeleteAllAsyncTask extends AsyncTask<Void, Void, Void> {
        private DeviceTypeDao deviceTypeDao;

        DeleteAllAsyncTask(DeviceTypeDao dao) {
            deviceTypeDao = dao;
        }


        @Override
        protected Void doInBackground(Void... voids) {
            deviceTypeDao.deleteAll();
            return null;
        }
    }

    private static class SyncDataAsyncTask extends AsyncTask<List<InfraredDeviceType>, Void, Void> {
        private DeviceTypeDao deviceTypeDao;

        SyncDataAsyncTask(DeviceTypeDao dao) {
            deviceTypeDao = dao;
        }


        @Override
        protected Void doInBackground(List<InfraredDeviceType>... lists) {
            // Delete and insert are two separate transactions. Observers can see an empty table
            // between them, and if the insert fails the table stays empty.
            deviceTypeDao.deleteAll();
            deviceTypeDao.insertListDeviceType(lists[0]);
            return null;
        }
    }
}

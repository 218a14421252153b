/*
 * Wraps the icon device type DAO so that main-thread callers can write without blocking. Each
 * write method except deleteTable starts a one-shot AsyncTask that makes one DAO call on a
 * background thread, or two for a sync, and reports no completion back. Reads return the DAO's
 * LiveData directly, and deleteTable runs on the calling thread.
 */
package com.galrelia.smarthome.service.database.deviceType;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.IDeleteTable;
import com.galrelia.smarthome.service.database.infrared.DeviceInfraredDatabase;
import com.galrelia.smarthome.service.model.device.type.IconDeviceType;

import java.util.List;

public class IconDeviceTypeRepository implements IDeleteTable {
    private IconDeviceTypeDao deviceTypeDao;

    /**
     * The DAO comes from the DeviceInfraredDatabase instance obtained for this application and is
     * shared by every task this repository starts.
     */
    public IconDeviceTypeRepository(Application application) {
        DeviceInfraredDatabase database = DeviceInfraredDatabase.getDatabase(application);
        deviceTypeDao = database.iconDeviceTypeDao();
    }

    /**
     * No background task is needed here, because Room's LiveData runs its query off the main
     * thread and pushes results to observers.
     */
    public LiveData<List<IconDeviceType>> getListIconDeviceType() {
        return deviceTypeDao.getListIconDeviceType();
    }

    public void insertDeviceType(IconDeviceType deviceType) {
        new InsertAsyncTask(deviceTypeDao).execute(deviceType);
    }
    public void insertListIconDeviceType(List<IconDeviceType> deviceTypes) {
        new InsertAllAsyncTask(deviceTypeDao).execute(deviceTypes);
    }


    public void deleteDeviceType(IconDeviceType deviceType) {
        new DeleteAsyncTask(deviceTypeDao).execute(deviceType);
    }

    public void deleteAll() {
        new DeleteAllAsyncTask(deviceTypeDao).execute();
    }
    /**
     * Replaces the table contents with the given list, so rows absent from the list are gone
     * afterwards.
     */
    public void syncData(List<IconDeviceType> infraredDevices) {
        new SyncDataAsyncTask(deviceTypeDao).execute(infraredDevices);
    }

    private static class SyncDataAsyncTask extends AsyncTask<List<IconDeviceType>, Void, Void> {
        private IconDeviceTypeDao deviceTypeDao;

        SyncDataAsyncTask(IconDeviceTypeDao deviceTypeDao) {
            this.deviceTypeDao = deviceTypeDao;
        }

        @Override
        protected Void doInBackground(List<IconDeviceType>... params) {
            // Clearing first and inserting second is what drops rows missing from the new list,
            // and each of the two calls commits its own transaction.
            deviceTypeDao.deleteAll();
            // Only the first argument is read, and syncData always passes exactly one list.
            deviceTypeDao.insertListIconDeviceType(params[0]);
            return null;
        }
    }

    private static class UpdateAsyncTask extends AsyncTask<IconDeviceType, Void, Void> {
        private IconDeviceTypeDao deviceTypeDao;

        UpdateAsyncTask(IconDeviceTypeDao deviceTypeDao) {
            this.deviceTypeDao = deviceTypeDao;
        }

        @Override
        protected Void doInBackground(IconDeviceType... deviceType) {
            deviceTypeDao.updateIconDeviceType(deviceType[0]);
            return null;
        }
    }

    private static class DeleteAllAsyncTask extends AsyncTask<Void, Void, Void> {
        private IconDeviceTypeDao deviceTypeDao;

        DeleteAllAsyncTask(IconDeviceTypeDao deviceTypeDao) {
            this.deviceTypeDao = deviceTypeDao;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Same statement as deleteTable, but run off the calling thread.
            deviceTypeDao.deleteAll();
            return null;
        }
    }
    private static class InsertAllAsyncTask extends AsyncTask<List<IconDeviceType>, Void, Void> {
        private IconDeviceTypeDao deviceTypeDao;

        InsertAllAsyncTask(IconDeviceTypeDao deviceTypeDao) {
            this.deviceTypeDao = deviceTypeDao;
        }

        @Override
        protected Void doInBackground(List<IconDeviceType>... deviceTypes) {
            deviceTypeDao.insertListIconDeviceType(deviceTypes[0]);
            return null;
        }
    }
    private static class DeleteAsyncTask extends AsyncTask<IconDeviceType, Void, Void> {
        private IconDeviceTypeDao deviceTypeDao;

        DeleteAsyncTask(IconDeviceTypeDao deviceTypeDao) {
            this.deviceTypeDao = deviceTypeDao;
        }

        @Override
        protected Void doInBackground(IconDeviceType... deviceTypes) {
            // Removal matches on the entity's deviceTypeToken, so a partly filled object with the
            // right token is enough.
            deviceTypeDao.deleteIconDeviceType(deviceTypes[0]);
            return null;
        }
    }

    private static class InsertAsyncTask extends AsyncTask<IconDeviceType, Void, Void> {
        private IconDeviceTypeDao deviceTypeDao;

        InsertAsyncTask(IconDeviceTypeDao deviceTypeDao) {
            this.deviceTypeDao = deviceTypeDao;
        }

        @Override
        protected Void doInBackground(IconDeviceType... deviceTypes) {
            // A device type whose token already exists overwrites the stored row, because the DAO
            // insert replaces on conflict.
            deviceTypeDao.insertIconDeviceType(deviceTypes[0]);
            return null;
        }
    }

    /**
     * Runs synchronously on the caller's thread, so it must not be called from the main thread
     * unless the database allows main-thread queries.
     */
    @Override
    public void deleteTable() {
        deviceTypeDao.deleteTable();
    }
}

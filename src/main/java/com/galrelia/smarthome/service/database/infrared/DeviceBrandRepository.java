/*
 * Wraps the brand DAO for callers. Reads are passed straight through as LiveData, while each write
 * runs on a new AsyncTask so it leaves the calling thread. With AsyncTask's default execute, these
 * tasks run one at a time in the order they were submitted, so an insert queued after a sync lands
 * after the sync's delete and insert. deleteTable is the exception: it runs the DAO call on the
 * calling thread.
 */
package com.galrelia.smarthome.service.database.infrared;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.IDeleteTable;
import com.galrelia.smarthome.service.model.device.infrared.InfraredTypeBrand;

import java.util.List;

public class DeviceBrandRepository implements IDeleteTable {

    private DeviceBrandDao deviceBrandDao;

    /**
     * Takes the DAO from the database returned by DeviceInfraredDatabase.getDatabase; every task
     * below receives this same DAO.
     */
    public DeviceBrandRepository(Application application) {
        DeviceInfraredDatabase db = DeviceInfraredDatabase.getDatabase(application);
        deviceBrandDao = db.brandDao();
    }

    /**
     * Returns the whole brand table as LiveData.
     */
    public LiveData<List<InfraredTypeBrand>> getListType() {
        return deviceBrandDao.getListBrand();
    }

    public LiveData<List<InfraredTypeBrand>> getSearchBrands(String code) {
        return deviceBrandDao.getSearchBrands(code);
    }

    public void insertDeviceType(InfraredTypeBrand deviceType) {
        new InsertAsyncTask(deviceBrandDao).execute(deviceType);
    }

    public void insertListDeviceType(List<InfraredTypeBrand> deviceTypes) {
        new InsertAllAsyncTask(deviceBrandDao).execute(deviceTypes);
    }

    public void deleteDeviceType(InfraredTypeBrand deviceType) {
        new DeleteAsyncTask(deviceBrandDao).execute(deviceType);
    }

    /**
     * Replaces the table's content with the given list: the worker first deletes every row, then
     * inserts the list.
     */
    public void syncData(List<InfraredTypeBrand> deviceTypes) {
        new SyncDataAsyncTask(deviceBrandDao).execute(deviceTypes);
    }

    public void deleteAll() {
        new DeleteAllAsyncTask(deviceBrandDao).execute();
    }

    /**
     * Unlike deleteAll, this blocks the caller until the delete has committed.
     */
    @Override
    public void deleteTable() {
        deviceBrandDao.deleteTable();
    }

    /**
     * The static nested tasks hold only the DAO, not the repository, so a queued task keeps no
     * reference to an outer object.
     */
    private static class InsertAsyncTask extends AsyncTask<InfraredTypeBrand, Void, Void> {

        private DeviceBrandDao deviceBrandDao;

        InsertAsyncTask(DeviceBrandDao brandDao) {
            this.deviceBrandDao = brandDao;
        }

        @Override
        protected Void doInBackground(InfraredTypeBrand... infraredTypes) {
            // Only the first argument is used; the repository always passes exactly one.
            this.deviceBrandDao.insertBrand(infraredTypes[0]);
            return null;
        }
    }

    private static class UpdateAsyncTask extends AsyncTask<InfraredTypeBrand, Void, Void> {

        private DeviceBrandDao deviceBrandDao;

        UpdateAsyncTask(DeviceBrandDao brandDao) {
            this.deviceBrandDao = brandDao;
        }

        @Override
        protected Void doInBackground(InfraredTypeBrand... infraredTypes) {
            this.deviceBrandDao.updateBrand(infraredTypes[0]);
            return null;
        }
    }

    private static class InsertAllAsyncTask extends AsyncTask<List<InfraredTypeBrand>, Void, Void> {

        private DeviceBrandDao deviceBrandDao;

        InsertAllAsyncTask(DeviceBrandDao brandDao) {
            this.deviceBrandDao = brandDao;
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(List<InfraredTypeBrand>... lists) {
            // Inserts the whole list in the DAO's single transaction.
            this.deviceBrandDao.insertListBrand(lists[0]);
            return null;
        }
    }

    private static class DeleteAsyncTask extends AsyncTask<InfraredTypeBrand, Void, Void> {

        private DeviceBrandDao deviceBrandDao;

        DeleteAsyncTask(DeviceBrandDao brandDao) {
            this.deviceBrandDao = brandDao;
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(InfraredTypeBrand... infraredTypes) {
            this.deviceBrandDao.deleteBrand(infraredTypes[0]);
            return null;
        }
    }

    private static class DeleteAllAsyncTask extends AsyncTask<Void, Void, Void> {

        private DeviceBrandDao deviceBrandDao;

        DeleteAllAsyncTask(DeviceBrandDao brandDao) {
            this.deviceBrandDao = brandDao;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            this.deviceBrandDao.deleteAll();
            return null;
        }
    }

    private static class SyncDataAsyncTask extends AsyncTask<List<InfraredTypeBrand>, Void, Void> {

        private DeviceBrandDao deviceTypeDao;

        SyncDataAsyncTask(DeviceBrandDao typeDao) {
            deviceTypeDao = typeDao;
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(final List<InfraredTypeBrand>... params) {
            // The clear and the insert each run in their own transaction, one after the other on
            // this worker thread, so they commit separately.
            deviceTypeDao.deleteAll();

            List<InfraredTypeBrand> list = params[0];
            deviceTypeDao.insertListBrand(list);
            return null;
        }
    }
}

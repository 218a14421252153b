/*
 * Wraps DeviceValueDao for device values keyed by device token. Observed reads return the DAO's
 * LiveData directly. The blocking single read, the insert, the update and the full delete each run
 * as a one-shot AsyncTask started with execute(), so they use AsyncTask's default executor rather
 * than the explicit serial one that DeviceRepository passes. Only the blocking read waits for its
 * task; the writes and the delete return before the database changes.
 */
package com.galrelia.smarthome.service.database.area;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.IDeleteTable;
import com.galrelia.smarthome.service.model.save.DeviceValue;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class DeviceValueRepository implements IDeleteTable {

    /**
     * The DAO for device_value, taken from the shared AppDatabase.
     */
    private DeviceValueDao deviceBrandDao;
    public DeviceValueRepository(Application application) {
        AppDatabase appDatabase = AppDatabase.getAppDatabase(application);
        this.deviceBrandDao = appDatabase.getValueDao();
    }

    public LiveData<List<DeviceValue>> getListValue(){
        return deviceBrandDao.getAllDeviceValue();
    }

    public LiveData<DeviceValue> getDeviceValue(String deviceToken){
        return deviceBrandDao.getDeviceValue(deviceToken);
    }

    /**
     * Waits in get() for the background read and returns null when no row has the token.
     */
    public DeviceValue getDevice(String deviceToken) throws ExecutionException, InterruptedException {
        return new GetDeviceAsync(deviceBrandDao).execute(deviceToken).get();
    }

    /**
     * Not awaited and gives no callback, so a read issued right after may still see the old state.
     */
    public void insertDeviceValue(DeviceValue deviceValue) {
        new DeviceValueRepository.InsertAsyncTask(deviceBrandDao).execute(deviceValue);
    }

    public void updateDeviceValue(DeviceValue deviceEntity){
        new DeviceValueRepository.UpdateAsyncTask(deviceBrandDao).execute(deviceEntity);
    }

    /**
     * Unlike DeviceRepository.deleteTable, this runs in the background and returns before the rows
     * are gone.
     */
    @Override
    public void deleteTable() {
        new DeviceValueRepository.DeleteAllAsyncTask(deviceBrandDao).execute();
    }

    private static class DeleteAllAsyncTask extends AsyncTask<Void, Void, Void> {
        private DeviceValueDao deviceValueDao;

        DeleteAllAsyncTask(DeviceValueDao deviceValueDao) {
            this.deviceValueDao = deviceValueDao;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            deviceValueDao.deleteTable();
            return null;
        }
    }

    private static class InsertAsyncTask extends AsyncTask<DeviceValue, Void, Void> {

        private DeviceValueDao deviceValueDao;

        InsertAsyncTask(DeviceValueDao deviceValueDao) {
            this.deviceValueDao = deviceValueDao;
        }

        @Override
        protected Void doInBackground(DeviceValue... deviceEntities) {
            // Only the first argument is written; any extra ones are ignored.
            deviceValueDao.insertDeviceValue(deviceEntities[0]);
            return null;
        }
    }

    private static class UpdateAsyncTask extends AsyncTask<DeviceValue, Void, Void> {

        private DeviceValueDao deviceValueDao;

        UpdateAsyncTask(DeviceValueDao deviceValueDao) {
            this.deviceValueDao = deviceValueDao;
        }

        @Override
        protected Void doInBackground(DeviceValue... deviceEntities) {
            deviceValueDao.updateDeviceValue(deviceEntities[0]);
            return null;
        }
    }

    private static class GetDeviceAsync extends AsyncTask<String, Void, DeviceValue> {

        private DeviceValueDao dao;

        public GetDeviceAsync(DeviceValueDao dao) {
            this.dao = dao;
        }

        @Override
        protected DeviceValue doInBackground(String... strings) {
            String deviceToken = strings[0];
            return dao.getDeviceValueAsync(deviceToken);
        }
    }
}

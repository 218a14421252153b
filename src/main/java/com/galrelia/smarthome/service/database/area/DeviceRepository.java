/*
 * Gives the app access to stored DeviceEntity rows through a DeviceDao taken from the shared
 * AppDatabase. Most reads return the DAO's LiveData directly. Inserts, updates, syncs, deletes and
 * two blocking reads are queued as AsyncTasks on AsyncTask.SERIAL_EXECUTOR, so they run one at a
 * time in the order submitted. A completion listener travels from insertDeviceEntities,
 * updateDeviceEntities or updateDeviceEntity to ExecuteAsyncTask through the shared
 * mOnExecuteCompleteListener field: the public method sets it, and the task's constructor then
 * takes it and clears it, so those two steps must stay back to back. Before writing,
 * ExecuteAsyncTask stamps each entity in the list with the demo-account flag.
 */
package com.galrelia.smarthome.service.database.area;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.ExecuteDatabaseType;
import com.galrelia.smarthome.service.database.IDeleteTable;
import com.galrelia.smarthome.service.database.OnExecuteCompleteListener;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.utils.AppTokenManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class DeviceRepository implements IDeleteTable {

    /**
     * Kept for the repository's lifetime and also passed into each queued task, which holds its
     * own reference to it.
     */
    private DeviceDao deviceDao;

    /**
     * A hand-off slot, not long-lived state: it holds a listener only between a public write
     * method setting it and the ExecuteAsyncTask constructor copying it and setting it back to
     * null.
     */
    private OnExecuteCompleteListener mOnExecuteCompleteListener;
    /**
     * Each of the four list getters overwrites this with the LiveData it returns.
     */
    private LiveData<List<DeviceEntity>> mDeviceEntities;

    /**
     * The application context, so holding it does not keep an Activity alive; ExecuteAsyncTask
     * needs it for the demo-account check and writes nothing when it is null.
     */
    private Context mContext;

    public DeviceRepository(Application application) {
        AppDatabase appDatabase = AppDatabase.getAppDatabase(application);
        this.deviceDao = appDatabase.getDeviceDao();
        mContext = application.getApplicationContext();
    }

    public LiveData<List<DeviceEntity>> getDeviceHome(String homeToken) {
        mDeviceEntities = deviceDao.getDeviceHome(homeToken);
        return mDeviceEntities;
    }

    public LiveData<List<DeviceEntity>> getListDevice() {
        mDeviceEntities = deviceDao.getListDevice();
        return mDeviceEntities;
    }

    public LiveData<DeviceEntity> getDeviceDetail(String deviceToken) {
        return deviceDao.getDeviceObserve(deviceToken);
    }

    /**
     * Blocks the calling thread in get() until this read and every task queued before it on the
     * serial executor have run, so the result includes writes submitted earlier. An interrupt, or
     * a failure inside the task, surfaces as one of the declared exceptions.
     */
    public List<DeviceEntity> getDeviceHomeSync(String homeToken) throws ExecutionException, InterruptedException {
        return new GetListDeviceAsync(deviceDao).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, homeToken).get();
    }

    /**
     * Both overloads pass their arguments straight to the DAO, which decides how order, the type
     * list and the search key are applied.
     */
    public LiveData<List<DeviceEntity>> getSearchDevices(String order, List<String> listTypes, String keySearch) {
        return  deviceDao.getSearchDevices(order, listTypes, keySearch);
    }

    public LiveData<List<DeviceEntity>> getSearchDevices(String order, String keySearch) {
        return  deviceDao.getSearchDevices(order, keySearch);
    }

    public LiveData<List<DeviceEntity>> getDeviceRoom(String roomToken) {
        mDeviceEntities = deviceDao.getDeviceRoom(roomToken);
        return mDeviceEntities;
    }

    public LiveData<List<DeviceEntity>> getDeviceAvailable(String homeToken) {
        mDeviceEntities = deviceDao.getDeviceAvailable(homeToken);
        return mDeviceEntities;
    }

    /**
     * Each queued insert or update keeps its own completion listener, which fires when that task
     * finishes.
     */
    public void insertDeviceEntities(List<DeviceEntity> deviceEntities, OnExecuteCompleteListener onExecuteCompleteListener) {
        // Must be set right before the task is built, because the two-argument constructor reads
        // this field and clears it, so the listener belongs to this task alone.
        mOnExecuteCompleteListener = onExecuteCompleteListener;
        new ExecuteAsyncTask(deviceDao, ExecuteDatabaseType.INSERT).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, deviceEntities);
    }

    public void updateDeviceEntities(List<DeviceEntity> deviceEntities, OnExecuteCompleteListener onExecuteCompleteListener) {
        mOnExecuteCompleteListener = onExecuteCompleteListener;
        new ExecuteAsyncTask(deviceDao, ExecuteDatabaseType.UPDATE).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, deviceEntities);
    }

    /**
     * Wraps the single entity in a one-element list so it takes the same batch update path, demo
     * flag included.
     */
    public void updateDeviceEntity(DeviceEntity deviceEntities, OnExecuteCompleteListener onExecuteCompleteListener) {
        List<DeviceEntity> list = new ArrayList<DeviceEntity>();
        list.add(deviceEntities);

        mOnExecuteCompleteListener = onExecuteCompleteListener;
        new ExecuteAsyncTask(deviceDao, ExecuteDatabaseType.UPDATE).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, list);
    }

    /**
     * No listener is set here, and none fires when this task completes.
     */
    public void syncDeviceEntities(String homeToken, List<DeviceEntity> deviceEntities) {
        // The delete of the home's rows and the insert of the new list happen inside one queued
        // task, so later tasks on the same executor see the replaced set. The three-argument
        // constructor leaves mOnExecuteCompleteListener as it is.
        new ExecuteAsyncTask(deviceDao, ExecuteDatabaseType.SYNC_DATA_DEVICE, homeToken).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, deviceEntities);
    }

    /**
     * Runs the query on the calling thread, unlike getDevice, which goes through the serial queue.
     */
    public List<DeviceEntity> getDeviceChoose(List<String> listDeviceToken) {
        return deviceDao.getDeviceChosen(listDeviceToken);
    }

    public DeviceEntity getDeviceSync(String deviceToken){
        return deviceDao.getDevice(deviceToken);
    }

    /**
     * Same lookup as getDeviceSync, but queued behind earlier tasks and awaited with get(), so it
     * reflects writes submitted before it; the calling thread blocks meanwhile.
     */
    public DeviceEntity getDevice(String deviceToken) throws ExecutionException, InterruptedException {
        return new GetDeviceAsync(deviceDao).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, deviceToken).get();
    }

    /**
     * Queued and not awaited; no callback reports when the row is gone.
     */
    public void deleteDevice(DeviceEntity deviceEntity){
        new DeleteDeviceAsync(deviceDao).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, deviceEntity);
    }

    public void deleteDeviceByToken(String deviceToken){
        new DeleteDeviceByTokenAsync(deviceDao).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, deviceToken);
    }

    public LiveData<DeviceEntity> getDeviceByUid(String uidDevice) {
        return deviceDao.getDeviceByUid(uidDevice);
    }

    public LiveData<DeviceEntity> getDeviceByItemName(String itemName) {
        return deviceDao.getDeviceByItemName(itemName);
    }

    public LiveData<DeviceEntity> getDeviceByDeviceTypeToken(String itemName, String appliance) {
        return deviceDao.getDeviceByDeviceTypeToken(itemName, appliance);
    }

    public LiveData<List<DeviceEntity>> getListDeviceByDeviceTypeToken(String itemName, String appliance) {
        return deviceDao.getListDeviceByDeviceTypeToken(itemName, appliance);
    }

    /**
     * Runs on the calling thread instead of through the queue, so it does not wait for queued
     * writes.
     */
    @Override
    public void deleteTable() {
        deviceDao.deleteTable();
    }

    public LiveData<DeviceEntity> findDeviceByItemName(String uid, String itemType){
        return deviceDao.findDeviceByItemName(uid, itemType);
    }
    public LiveData<DeviceEntity> findDeviceByGatewayId(String gatewayId, String itemType){
        return deviceDao.findDeviceByGatewayId(gatewayId, itemType);
    }

    /**
     * Also runs directly and does not wait for tasks still in the queue.
     */
    public void deleteAllDB(){
        deviceDao.deleteAll();
    }

    /**
     * Non-static so it can read mContext and take the pending listener from the enclosing
     * repository.
     */
    private class ExecuteAsyncTask extends AsyncTask<List<DeviceEntity>, Void, Void> {

        private DeviceDao deviceDao;
        private ExecuteDatabaseType executeDatabaseType;
        private String mHomeToken;
        /**
         * The listener owned by this task; it is null for sync tasks or when no listener was
         * pending.
         */
        private OnExecuteCompleteListener mListener;

        ExecuteAsyncTask(DeviceDao deviceDao, ExecuteDatabaseType executeDatabaseType) {
            this.deviceDao = deviceDao;
            this.executeDatabaseType = executeDatabaseType;
            this.mListener = mOnExecuteCompleteListener;
            mOnExecuteCompleteListener = null;
        }

        ExecuteAsyncTask(DeviceDao deviceDao, ExecuteDatabaseType executeDatabaseType, String homeToken) {
            this.deviceDao = deviceDao;
            this.executeDatabaseType = executeDatabaseType;
            this.mHomeToken = homeToken;
        }

        @Override
        protected Void doInBackground(List<DeviceEntity>... lists) {

            // With a null list or a null context the switch is skipped entirely, yet onPostExecute
            // still runs and calls the listener.
            if (lists[0] != null && mContext != null) {

                List<DeviceEntity> list = lists[0];

                for (DeviceEntity deviceEntity : list) {
                    // Sets the flag on the caller's own objects, so the passed list is changed in
                    // place; isDemoAccount is queried once per entity.
                    deviceEntity.setDemo(AppTokenManager.getInstance().isDemoAccount(mContext));
                }

                switch (executeDatabaseType) {
                    case INSERT:
                        deviceDao.insertDeviceEntities(list);
                        break;
                    case UPDATE:
                        deviceDao.updateDeviceEntities(list);
                        break;
                    case SYNC_DATA_DEVICE:
                        // A null or empty home token skips the delete, so the sync only inserts.
                        if(!TextUtils.isEmpty(mHomeToken)){
                            deviceDao.deleteDeviceEntities(mHomeToken);
                        }

                        try {
                            // Waits 1000 ms on the background thread between the delete and the
                            // insert, which holds up every later task on the serial executor for
                            // that time. An interrupt is printed and the insert still runs.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // An empty list turns the sync into a pure clear: for home token "H" and
                        // no entities, the DAO's delete for "H" runs and nothing is inserted.
                        if(!list.isEmpty()){
                            deviceDao.insertDeviceEntities(list);
                        }
                        break;
                }
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground; the listener is called once and then
         * dropped, so the task no longer holds a reference to it.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mListener != null) {
                mListener.onExecuteCompleted();
                mListener = null;
            }
        }
    }

    /**
     * Static, so it holds no link to the repository; only the first string passed is used, as the
     * home token.
     */
    private static class GetListDeviceAsync extends AsyncTask<String, Void, List<DeviceEntity>> {

        private DeviceDao dao;

        public GetListDeviceAsync(DeviceDao dao) {
            this.dao = dao;
        }

        @Override
        protected List<DeviceEntity> doInBackground(String... strings) {
            String homeToken = strings[0];
            return dao.getDeviceHomeSync(homeToken);
        }
    }

    /**
     * Deletes only the first entity passed and returns nothing to the caller.
     */
    private static class DeleteDeviceAsync extends AsyncTask<DeviceEntity, Void, Void> {

        private DeviceDao dao;

        public DeleteDeviceAsync(DeviceDao dao) {
            this.dao = dao;
        }

        @Override
        protected Void doInBackground(DeviceEntity... entities) {
            DeviceEntity deviceEntity = entities[0];
            dao.deleteDevice(deviceEntity);
            return null;

        }
    }

    /**
     * Deletes by the first token passed; extra arguments are ignored.
     */
    private static class DeleteDeviceByTokenAsync extends AsyncTask<String, Void, Void> {

        private DeviceDao dao;

        public DeleteDeviceByTokenAsync(DeviceDao dao) {
            this.dao = dao;
        }

        @Override
        protected Void doInBackground(String... entities) {
            String deviceToken = entities[0];
            dao.deleteDeviceByToken(deviceToken);
            return null;

        }
    }

    /**
     * Backs getDevice; the DAO's result, which may be null, is what get() hands back to the
     * caller.
     */
    private static class GetDeviceAsync extends AsyncTask<String, Void, DeviceEntity> {

        private DeviceDao dao;

        public GetDeviceAsync(DeviceDao dao) {
            this.dao = dao;
        }

        @Override
        protected DeviceEntity doInBackground(String... strings) {
            String deviceToken = strings[0];
            return dao.getDevice(deviceToken);
        }
    }
}

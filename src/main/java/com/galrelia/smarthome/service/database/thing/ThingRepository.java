/*
 * Wraps the thing DAO for callers: reads come from one shared LiveData list created at
 * construction, while insert, update and delete each run on a background AsyncTask so the caller's
 * thread is not blocked. deleteTable is the exception and runs directly on the calling thread.
 */
package com.galrelia.smarthome.service.database.thing;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.IDeleteTable;
import com.galrelia.smarthome.service.model.thing.ThingInfo;

import java.util.List;

public class ThingRepository implements IDeleteTable{
    private ThingsDao thingsDao;
    private LiveData<List<ThingInfo>> mAllThings;

    public ThingRepository(Application application) {
        ThingDatabase db = ThingDatabase.getDatabase(application);
        thingsDao = db.thingsDao();
        // The LiveData is created once and reused, and it re-queries whenever the `thing` table
        // changes while observed.
        mAllThings = thingsDao.getListThing();
    }

    public LiveData<List<ThingInfo>> getAllThing() {
        return mAllThings;
    }

    public void insertThing(ThingInfo thingInfo) {
        // The call returns before the row is written, and callers see the change only through the
        // LiveData from getAllThing.
        new ThingRepository.InsertAsyncTask(thingsDao).execute(thingInfo);
    }

    public void updateThing(ThingInfo thingInfo) {
        new ThingRepository.UpdateAsyncTask(thingsDao).execute(thingInfo);
    }

    public void deleteThing(ThingInfo thingInfo) {
        new ThingRepository.DeleteAsyncTask(thingsDao).execute(thingInfo);
    }

    @Override
    public void deleteTable() {
        // Unlike the other writes, this runs synchronously on the calling thread.
        thingsDao.deleteTable();
    }

    private static class InsertAsyncTask extends AsyncTask<ThingInfo, Void, Void> {
        private ThingsDao thingsDao;

        InsertAsyncTask(ThingsDao dao) {
            this.thingsDao = dao;
        }

        @Override
        protected Void doInBackground(final ThingInfo... params) {
            // Only the first argument is used, so extra ThingInfo values passed to execute are
            // ignored.
            thingsDao.insertThing(params[0]);
            return null;
        }
    }

    private static class UpdateAsyncTask extends AsyncTask<ThingInfo, Void, Void> {
        private ThingsDao thingsDao;

        UpdateAsyncTask(ThingsDao dao) {
            this.thingsDao = dao;
        }

        @Override
        protected Void doInBackground(final ThingInfo... params) {
            thingsDao.updateThing(params[0]);
            return null;
        }
    }

    private static class DeleteAsyncTask extends AsyncTask<ThingInfo, Void, Void> {
        private ThingsDao thingsDao;

        DeleteAsyncTask(ThingsDao dao) {
            this.thingsDao = dao;
        }

        @Override
        protected Void doInBackground(final ThingInfo... params) {
            thingsDao.deleteThing(params[0]);
            return null;
        }
    }
}

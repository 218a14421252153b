/*
 * Gives callers province data without touching the DAO directly. Reads pass straight through to
 * it. syncProvinces hands a list to a background AsyncTask, which first deletes every province row
 * and then inserts the list.
 */
package com.galrelia.smarthome.service.database.area;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.IDeleteTable;
import com.galrelia.smarthome.service.model.area.ProvinceCity;

import java.util.List;

/**
 * Wraps ProvinceDao. Reads return LiveData or a list, and sync writes run on an AsyncTask worker
 * thread.
 */
public class ProvinceRepository implements IDeleteTable {
    private ProvinceDao mProvinceDao;

    public ProvinceRepository(Application application) {
        mProvinceDao = AppDatabase.getAppDatabase(application).getProvinceDao();
    }

    public LiveData<ProvinceCity> getProvince(String name) {
        return mProvinceDao.getProvince(name);
    }

    public List<ProvinceCity> getListProvinces() {
        return mProvinceDao.getListProvinces();
    }

    public LiveData<List<ProvinceCity>> getProvincesLive() {
        return mProvinceDao.getLiveDataProvinces();
    }

    // Sync replaces the whole table with the given list
    public void syncProvinces(List<ProvinceCity> provinces) {
        // Returns at once; the table is rewritten later on the task's worker thread.
        new SyncAsyncTask(mProvinceDao).execute(provinces);
    }

    private static class SyncAsyncTask extends AsyncTask<List<ProvinceCity>, Void, Void> {
        private ProvinceDao provinceDao;

        SyncAsyncTask(ProvinceDao dao) {
            provinceDao = dao;
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(final List<ProvinceCity>... params) {
            // Delete and insert run as two separate transactions, in this order. Only the first
            // list passed to execute is used.
            provinceDao.deleteProvinceAll();
            provinceDao.insertProvinces(params[0]);
            return null;
        }
    }

    @Override
    public void deleteTable() {
        mProvinceDao.deleteTable();
    }
}

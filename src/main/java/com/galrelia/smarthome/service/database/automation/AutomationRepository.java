/*
 * Wraps AutomationDao for callers. Reads pass straight through, while insert, update, delete,
 * clear and sync each run on an AsyncTask, away from the calling thread. The DAO is fetched from
 * AutoDatabase.getDatabase when the repository is built, so it stays bound to the demo or regular
 * database chosen for the account at that moment. Before insert, update and sync, each rule's demo
 * flag is set from the current account through AppTokenManager. getAutoChosen, deleteTable and
 * deleteAllDB call the DAO directly, so they must not run on the main thread.
 */
package com.galrelia.smarthome.service.database.automation;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.IDeleteTable;
import com.galrelia.smarthome.service.model.automation.RuleModel;
import com.galrelia.smarthome.utils.AppTokenManager;

import java.lang.ref.WeakReference;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unchecked"})
public class AutomationRepository implements IDeleteTable {

    // to create RoomDatabase connection
    private Context mContext;

    // provides accessible DAO for user automationDao
    private AutomationDao autoDao;

    // The demo-or-regular choice is made once here; to reach the other database after the account
    // changes, create a new repository.
    public AutomationRepository(Application application) {
        AutoDatabase db = AutoDatabase.getDatabase(application);
        autoDao = db.autoDao();
        mContext = application.getApplicationContext();
    }

    // LiveData notifies Observer interface, Room runs query on background thread
    public LiveData<List<RuleModel>> getAllAutos(String gatewayId) {
        // No query runs yet; Room runs it on a background thread once the LiveData is observed,
        // and again after each change to `rule`.
        return autoDao.getAutosOfArea(gatewayId);
    }

    public List<RuleModel> getAutoChosen(String gatewayId, List<String> ruleUIDs) {
        return autoDao.getAutosChosen(gatewayId, ruleUIDs);
    }

    // wrapper insert method, call async so no conflict with main app
    public void insertAuto(RuleModel automation) {
        // Each call makes a new task, because an AsyncTask instance can execute only once.
        new InsertAsyncTask(autoDao, mContext).execute(automation);
    }

    public void insertAutos(List<RuleModel> automations) {
        new InsertAllAsyncTask(autoDao, mContext).execute(automations);
    }

    public void updateAuto(RuleModel automation) {
        new UpdateAsyncTask(autoDao, mContext).execute(automation);
    }

    public void deleteAuto(RuleModel automation) {
        new DeleteAsyncTask(autoDao).execute(automation);
    }

    public void deleteAll() {
        new DeleteAllAsyncTask(autoDao).execute();
    }

    @Override
    public void deleteTable() {
        // Runs on the calling thread, unlike deleteAll, and blocks until the table is empty.
        autoDao.deleteAll();
    }

    public void deleteAllDB() {
        autoDao.deleteAllDB();
    }

    public void syncDataAutos(List<RuleModel> automations) {
        new SyncData(autoDao, mContext).execute(automations);
    }

// create private subclass to operate in background thread
    private static class SyncData extends AsyncTask<List<RuleModel>, Void, Boolean> {

        private AutomationDao automationDao;
        private WeakReference<Context> mContext;

        SyncData(AutomationDao automationDao, Context ctx) {
            this.automationDao = automationDao;
            mContext = new WeakReference<>(ctx);
        }

        @Override
        protected Boolean doInBackground(final List<RuleModel>... params) {
            if (params.length == 0) {
                return true;
            }
            if (params[0] == null || mContext == null) {
                return null;
            }

            List<RuleModel> ruleModels = params[0];
            for (RuleModel ruleModel : ruleModels) {
                boolean isDemoDB = AppTokenManager.getInstance().isDemoAccount(mContext.get());
                ruleModel.setDemo(isDemoDB);
            }

            // Clearing first lets the incoming rules reuse uids of old rows without a primary-key
            // conflict.
            automationDao.deleteAll();
            try {
                // The pause runs on the task's background thread, so it delays only the insert,
                // not the caller.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            automationDao.insertAutos(ruleModels);
            return false;
        }
    }

    // create private subclass to operate in background thread
    private static class InsertAsyncTask extends AsyncTask<RuleModel, Void, Void> {
        private AutomationDao automationDao;
        private WeakReference<Context> mContext;

        InsertAsyncTask(AutomationDao automationDao, Context ctx) {
            this.automationDao = automationDao;
            mContext = new WeakReference<>(ctx);
        }

        @Override
        protected Void doInBackground(final RuleModel... params) {
            // A plain insert aborts when the uid is already stored, so existing rules must go
            // through updateAuto instead.
            if (params[0] != null && mContext != null) {
                RuleModel ruleModel = params[0];
                boolean isDemoDB = AppTokenManager.getInstance().isDemoAccount(mContext.get());
                ruleModel.setDemo(isDemoDB);
                automationDao.insertAuto(ruleModel);
            }
            return null;
        }
    }

    private static class InsertAllAsyncTask extends AsyncTask<List<RuleModel>, Void, Void> {
        private AutomationDao automationDao;
        private WeakReference<Context> mContext;

        InsertAllAsyncTask(AutomationDao automationDao, Context ctx) {
            this.automationDao = automationDao;
            mContext = new WeakReference<>(ctx);
        }

        @Override
        protected Void doInBackground(final List<RuleModel>... params) {
            if (params[0] != null && mContext != null) {
                List<RuleModel> ruleModels = params[0];
                for (RuleModel ruleModel : ruleModels) {
                    boolean isDemoDB = AppTokenManager.getInstance().isDemoAccount(mContext.get());
                    ruleModel.setDemo(isDemoDB);
                }
                // One transaction for the whole list: one conflicting uid means none of the rules
                // are added.
                automationDao.insertAutos(ruleModels);
            }
            return null;
        }
    }

    private static class UpdateAsyncTask extends AsyncTask<RuleModel, Void, Void> {
        private AutomationDao automationDao;
        private WeakReference<Context> mContext;

        UpdateAsyncTask(AutomationDao automationDao, Context ctx) {
            this.automationDao = automationDao;
            mContext = new WeakReference<>(ctx);
        }

        @Override
        protected Void doInBackground(final RuleModel... params) {
            if (params[0] != null && mContext != null) {
                RuleModel ruleModel = params[0];
                boolean isDemoDB = AppTokenManager.getInstance().isDemoAccount(mContext.get());
                ruleModel.setDemo(isDemoDB);
                // @Update matches on uid, the primary key; a rule whose uid is not stored changes
                // nothing.
                automationDao.updateAuto(ruleModel);
            }
            return null;
        }
    }

    private static class DeleteAsyncTask extends AsyncTask<RuleModel, Void, Void> {
        private AutomationDao automationDao;

        DeleteAsyncTask(AutomationDao automationDao) {
            this.automationDao = automationDao;
        }

        @Override
        protected Void doInBackground(final RuleModel... params) {
            // @Delete matches by uid alone; the other field values of the passed rule do not
            // matter.
            automationDao.deleteAuto(params[0]);
            return null;
        }
    }

    private static class DeleteAllAsyncTask extends AsyncTask<Void, Void, Void> {
        private AutomationDao automationDao;

        DeleteAllAsyncTask(AutomationDao automationDao) {
            this.automationDao = automationDao;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // Empties the table for all gateways, on the task's background thread.
            automationDao.deleteAll();
            return null;
        }
    }

}

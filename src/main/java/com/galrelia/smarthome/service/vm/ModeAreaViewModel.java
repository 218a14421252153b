/*
 * Gives screens the modes of a home through one ModeRepository created from the Application. Modes
 * are read as LiveData by home token or by mode token. A sync replaces a home's modes off the
 * calling thread through a nested AsyncTask, which issues a home-scoped delete and then an insert
 * of the new list.
 */
package com.galrelia.smarthome.service.vm;

import android.app.Application;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.mode.ModeRepository;
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo;

import java.util.List;

public class ModeAreaViewModel extends AndroidViewModel {
    private ModeRepository mModeRepository;

    public ModeAreaViewModel(@NonNull Application application) {
        super(application);
        mModeRepository = new ModeRepository(application);
    }

    public LiveData<List<ModeHomeInfo>> getAllModes(String homeToken) {
        return mModeRepository.getAllModes(homeToken);
    }

    public LiveData<ModeHomeInfo> getMode(String tokenId) {
        return mModeRepository.getMode(tokenId);
    }

    public void insertMode(ModeHomeInfo mode) {
        mModeRepository.insertMode(mode);
    }

    public void updateMode(ModeHomeInfo mode) {
        mModeRepository.updateMode(mode);
    }

    public void insertModes(List<ModeHomeInfo> modes) {
        mModeRepository.insertModes(modes);
    }

    public void deleteMode(ModeHomeInfo mode) {
        mModeRepository.deleteMode(mode);
    }

    public void deleteAll(String homeToken) {
        mModeRepository.deleteAll(homeToken);
    }

    public void deleteAllDB() {
        mModeRepository.deleteAllDB();
    }

    /**
     * Starts a new task on each call; the list is passed as the single varargs element, so
     * doInBackground reads it as param[0].
     */
    public void syncData(List<ModeHomeInfo> newData, String homeToken) {
        new SyncData(mModeRepository, homeToken).execute(newData);
    }

    /**
     * Static, so the task holds no reference to the enclosing ViewModel, only to the repository
     * and home token it was given.
     */
    private static class SyncData extends AsyncTask<List<ModeHomeInfo>, Void, Boolean> {
        private ModeRepository modeRepository;
        private String mHomeToken;

        SyncData(ModeRepository modeRepository, String homeToken) {
            this.modeRepository = modeRepository;
            this.mHomeToken = homeToken;
        }

        @Override
        protected Boolean doInBackground(List<ModeHomeInfo>... param) {
            // Returns early when no list was passed, so param[0] is never read from an empty
            // array.
            if (param.length == 0) return true;
            List<ModeHomeInfo> newData = param[0];
            // Clears this home's modes before inserting, so the sync replaces them rather than
            // adding to them.
            modeRepository.deleteAll(mHomeToken);
            modeRepository.insertModes(newData);
            return false;
        }
    }
}

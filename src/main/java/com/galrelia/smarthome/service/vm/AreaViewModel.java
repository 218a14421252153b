/*
 * Exposes area records (homes and the rooms within a home) to the UI by handing every call to one
 * AreaRepository built from the Application. Reads come back as LiveData, except one plain list
 * and one room count; writes, deletes and syncs return nothing here. Single inserts, updates and
 * deletes take an OnExecuteCompleteListener, which is passed on to the repository. The most recent
 * one is also kept in a field until the ViewModel is cleared.
 */
package com.galrelia.smarthome.service.vm;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.OnExecuteCompleteListener;
import com.galrelia.smarthome.service.database.area.AreaRepository;
import com.galrelia.smarthome.service.model.area.AreaEntity;

import java.util.ArrayList;
import java.util.List;

public class AreaViewModel extends AndroidViewModel {
    /**
     * Holds the listener from the latest write call; each new insert, update or delete overwrites
     * it.
     */
    private OnExecuteCompleteListener mListener;
    private AreaRepository mAreaRepository;

    public AreaViewModel(@NonNull Application application) {
        super(application);
        mAreaRepository = new AreaRepository(application);
    }

    public LiveData<List<AreaEntity>> getAreaHome() {
        return mAreaRepository.getAreaHome();
    }

    /**
     * Returns a plain List rather than LiveData, so the caller gets the rows when the call returns
     * instead of observing later updates.
     */
    public List<AreaEntity> getAreaHomeSync() {
        return mAreaRepository.getAreaHomeSync();
    }

    public LiveData<List<AreaEntity>> getAreaRoom(String homeToken) {
        return mAreaRepository.getAreaRoom(homeToken);
    }

    /**
     * Delegates with the caller's Context rather than the Application this ViewModel holds.
     */
    public int getCountListRoom(Context context, String homeToken) {
        return mAreaRepository.getCountListRoom(context, homeToken);
    }

    /**
     * Wraps the single entity in a one-element list and reuses the batch path, so single and batch
     * inserts take the same repository call.
     */
    public void insertAreaEntity(AreaEntity info, OnExecuteCompleteListener listener) {
        mListener = listener;
        List<AreaEntity> list = new ArrayList<>();
        list.add(info);
        insertAreaEntities(list, mListener);
    }

    public void insertAreaEntities(List<AreaEntity> list, OnExecuteCompleteListener listener) {
        mListener = listener;
        mAreaRepository.insertAreaEntities(list, listener);
    }

    public LiveData<AreaEntity> getArea(String tokenId) {
        return mAreaRepository.getArea(tokenId);
    }

    /**
     * Overload of the no-argument getAreaHome that narrows the query by a home and a token.
     */
    public LiveData<List<AreaEntity>> getAreaHome(String home, String token) {
        return mAreaRepository.getAreaHome(home, token);
    }

    public LiveData<List<AreaEntity>> getAreaRoom(String home, String token) {
        return mAreaRepository.getAreaRoom(home, token);
    }

    public void updateAreaEntity(AreaEntity info, OnExecuteCompleteListener listener) {
        mListener = listener;
        mAreaRepository.updateAreaEntity(info, listener);
    }

    public void deleteAreaEntity(AreaEntity info, OnExecuteCompleteListener listener) {
        mListener = listener;
        mAreaRepository.deleteAreaEntity(info, listener);
    }

    public void deleteAllDB() {
        mAreaRepository.deleteAllDB();
    }

    public void syncAreaHomes(List<AreaEntity> newData) {
        mAreaRepository.syncAreaHomes(newData);
    }

    public void syncAreaRooms(String homeToken, List<AreaEntity> newData) {
        mAreaRepository.syncAreaRooms(homeToken, newData);
    }

    /**
     * Drops the reference to the last listener when the ViewModel is cleared, so the listener is
     * not held past this ViewModel's lifetime.
     */
    @Override
    protected void onCleared() {
        if (mListener != null)
            mListener = null;
        super.onCleared();
    }
}

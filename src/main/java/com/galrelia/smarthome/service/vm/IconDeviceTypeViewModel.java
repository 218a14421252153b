/*
 * Gives screens the device-type icon list as LiveData, plus bulk insert and sync, by delegating to
 * one IconDeviceTypeRepository created from the Application. The ViewModel keeps no state beyond
 * that repository.
 */
package com.galrelia.smarthome.service.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.deviceType.IconDeviceTypeRepository;
import com.galrelia.smarthome.service.model.device.type.IconDeviceType;

import java.util.List;

public class IconDeviceTypeViewModel extends AndroidViewModel {
    private IconDeviceTypeRepository mIconDeviceTypeRepository;

    public IconDeviceTypeViewModel(@NonNull Application application) {
        super(application);
        mIconDeviceTypeRepository = new IconDeviceTypeRepository(application);
    }

    public LiveData<List<IconDeviceType>> getListIconDeviceType() {
        return mIconDeviceTypeRepository.getListIconDeviceType();
    }

    public void insertListIconDeviceType(List<IconDeviceType> newData) {
        mIconDeviceTypeRepository.insertListIconDeviceType(newData);
    }

    /**
     * Passes the new list to the repository's syncData.
     */
    public void syncIconDeviceType(List<IconDeviceType> newData) {
        mIconDeviceTypeRepository.syncData(newData);
    }

    /**
     * Overrides only to call the parent, so clearing releases nothing extra.
     */
    @Override
    public void onCleared() {
        super.onCleared();
    }
}

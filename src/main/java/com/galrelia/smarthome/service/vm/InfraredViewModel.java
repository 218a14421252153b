/*
 * Gives screens infrared remote data from three repositories created together from the
 * Application: device types, brands and code sets. Each repository gets the same trio of calls:
 * read as LiveData, bulk insert and sync. Brands also have a text search. The repositories are
 * used independently of one another and share no state in this class.
 */
package com.galrelia.smarthome.service.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.infrared.DeviceBrandRepository;
import com.galrelia.smarthome.service.database.infrared.DeviceCodeSetRepository;
import com.galrelia.smarthome.service.database.infrared.DeviceTypeRepository;
import com.galrelia.smarthome.service.model.device.infrared.InfraredCodeSet;
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType;
import com.galrelia.smarthome.service.model.device.infrared.InfraredTypeBrand;

import java.util.List;

/**
 * Each field is set once in the constructor and used only by its own group of methods.
 */
public class InfraredViewModel extends AndroidViewModel {
    private DeviceTypeRepository mDeviceTypeRepository;
    private DeviceBrandRepository mDeviceBrandRepository;
    private DeviceCodeSetRepository mDeviceCodeSetRepository;

    public InfraredViewModel(@NonNull Application application) {
        super(application);
        mDeviceTypeRepository = new DeviceTypeRepository(application);
        mDeviceBrandRepository = new DeviceBrandRepository(application);
        mDeviceCodeSetRepository = new DeviceCodeSetRepository(application);
    }

    public LiveData<List<InfraredDeviceType>> getListDeviceType() {
        return mDeviceTypeRepository.getListType();
    }

    public void insertListDeviceType(List<InfraredDeviceType> newData) {
        mDeviceTypeRepository.insertListDeviceType(newData);
    }

    public void syncDeviceType(List<InfraredDeviceType> newData) {
        mDeviceTypeRepository.syncData(newData);
    }

    public LiveData<List<InfraredTypeBrand>> getListTypeBrand() {
        return mDeviceBrandRepository.getListType();
    }

    /**
     * Filters brands by the given text and returns the matches as LiveData.
     */
    public LiveData<List<InfraredTypeBrand>> getSearchBrands(String text) {
        return mDeviceBrandRepository.getSearchBrands(text);
    }

    /**
     * Goes to the brand repository; that repository's insert method is named insertListDeviceType.
     */
    public void insertListBrand(List<InfraredTypeBrand> newData) {
        mDeviceBrandRepository.insertListDeviceType(newData);
    }

    public void syncListBrand(List<InfraredTypeBrand> newData) {
        mDeviceBrandRepository.syncData(newData);
    }

    public LiveData<List<InfraredCodeSet>> getListCodeSet() {
        return mDeviceCodeSetRepository.getListCodeSet();
    }

    public void insertListCodeSet(List<InfraredCodeSet> newData) {
        mDeviceCodeSetRepository.insertListCodeSet(newData);
    }

    public void syncListCodeSet(List<InfraredCodeSet> newData) {
        mDeviceCodeSetRepository.syncData(newData);
    }

    /**
     * Overrides only to call the parent; the three repositories are left as they are.
     */
    @Override
    public void onCleared() {
        super.onCleared();
    }
}

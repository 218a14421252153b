/*
 * Gives screens province and city records through one ProvinceRepository created from the
 * Application. Records can be read one at a time by name, as a plain list, or as LiveData. The
 * only write is a bulk sync.
 */
package com.galrelia.smarthome.service.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.area.ProvinceRepository;
import com.galrelia.smarthome.service.model.area.ProvinceCity;

import java.util.List;

public class ProvinceViewModel extends AndroidViewModel {
    private ProvinceRepository mProvinceRepository;
    public ProvinceViewModel(@NonNull Application application) {
        super(application);
        mProvinceRepository = new ProvinceRepository(application);
    }

    public LiveData<ProvinceCity> getProvince(String name) {
        return mProvinceRepository.getProvince(name);
    }

    /**
     * Returns a plain List when the call returns, unlike getListProvincesLive, which returns
     * LiveData.
     */
    public List<ProvinceCity> getListProvinces() {
        return mProvinceRepository.getListProvinces();
    }

    public LiveData<List<ProvinceCity>> getListProvincesLive() {
        return mProvinceRepository.getProvincesLive();
    }

    public void syncProvinces(List<ProvinceCity> newData) {
        mProvinceRepository.syncProvinces(newData);
    }
}

/*
 * Declares the operations on ProvinceCity records: bulk insert, two delete calls, and reads as a
 * plain list, as observable LiveData, or as one record found by codename.
 */
package com.galrelia.smarthome.service.database.area;

import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.model.area.ProvinceCity;

import java.util.List;

public interface ProvinceDao {
    void insertProvinces(List<ProvinceCity> provinceEntity);

    void deleteProvinceAll();

    void deleteTable();

    List<ProvinceCity> getListProvinces();

    LiveData<List<ProvinceCity>> getLiveDataProvinces();

    LiveData<ProvinceCity> getProvince(String codename);
}

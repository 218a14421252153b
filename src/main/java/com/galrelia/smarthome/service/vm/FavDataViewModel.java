/*
 * Gives screens access to favourites, kept as FavoriteData and split into scene and device
 * favourites, through one FavouriteRepository created from the Application. Lists and single
 * favourites are read as LiveData, and writes return nothing. Deletes and syncs come in pairs, one
 * per kind, so callers must pick the method matching the kind they change.
 */
package com.galrelia.smarthome.service.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.favourite.FavouriteRepository;
import com.galrelia.smarthome.service.model.mode.FavoriteData;

import java.util.List;

public class FavDataViewModel extends AndroidViewModel {
    private FavouriteRepository mFavRepository;

    public FavDataViewModel(@NonNull Application application) {
        super(application);
        mFavRepository = new FavouriteRepository(application);
    }

    public LiveData<List<FavoriteData>> getAllFavScenes() {
        return mFavRepository.getAllFavScenes();
    }

    public LiveData<List<FavoriteData>> getAllFavDevices() {
        return mFavRepository.getAllFavDevices();
    }

    /**
     * Looks up one favourite by device id.
     */
    public LiveData<FavoriteData> getFav(String deviceId) {
        return mFavRepository.getFav(deviceId);
    }

    public void insertFav(FavoriteData favourite) {
        mFavRepository.insertFav(favourite);
    }

    public void deleteFav(FavoriteData favourite) {
        mFavRepository.deleteFav(favourite);
    }

    public void deleteAllDeviceFav() {
        mFavRepository.deleteAllDeviceFav();
    }

    public void deleteAllSceneFav() {
        mFavRepository.deleteAllSceneFav();
    }

    /**
     * Plain sync; syncDataDevices below is the device-side counterpart.
     */
    public void syncData(List<FavoriteData> newData) {
        mFavRepository.syncData(newData);
    }

    public void syncDataDevices(List<FavoriteData> newData) {
        mFavRepository.syncDataDevices(newData);
    }
}

/*
 * Gives screens the thing list through one ThingRepository created from the Application. The
 * LiveData for all things is fetched once when the ViewModel is built and is then shared. Single
 * inserts, updates and deletes go straight to the repository and return nothing.
 */
package com.galrelia.smarthome.service.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.database.thing.ThingRepository;
import com.galrelia.smarthome.service.model.thing.ThingInfo;

import java.util.List;

public class ThingViewModel extends AndroidViewModel {
    private ThingRepository mThingRepository;
    /**
     * Set once in the constructor; every getAllThing call returns this same LiveData, so all
     * observers share it.
     */
    private LiveData<List<ThingInfo>> mAllDeviceThing;

    public ThingViewModel(@NonNull Application application) {
        super(application);
        mThingRepository = new ThingRepository(application);
        // Fetched after the repository is created, because it comes from that repository.
        mAllDeviceThing = mThingRepository.getAllThing();
    }

    public LiveData<List<ThingInfo>> getAllThing() { return mAllDeviceThing; }
    public void insertThing(ThingInfo thingInfo) {
        mThingRepository.insertThing(thingInfo);
    }
    public void updateThing(ThingInfo thingInfo) {
        mThingRepository.updateThing(thingInfo);
    }
    public void deleteThing(ThingInfo thingInfo) {
        mThingRepository.deleteThing(thingInfo);
    }
}

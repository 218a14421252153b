/*
 * Declares the thing table operations: three single-entity writes, a clear-all delete and an
 * observable list of every row.
 */
package com.galrelia.smarthome.service.database.thing;

import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.model.thing.ThingInfo;

import java.util.List;

public interface ThingsDao {
    void insertThing(ThingInfo thing);
    void deleteThing(ThingInfo thing);
    void updateThing(ThingInfo thing);
    void deleteTable();
    LiveData<List<ThingInfo>> getListThing();
}

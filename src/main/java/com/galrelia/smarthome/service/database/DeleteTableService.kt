/*
 * Clears the local tables in the background. deleteAllTable returns at once, and a GlobalScope
 * coroutine switches to Dispatchers.IO. There it builds one repository per table over the given
 * Application and calls each one's deleteTable in turn through the shared IDeleteTable interface.
 */
package com.galrelia.smarthome.service.database

import android.app.Application

import com.galrelia.smarthome.service.database.area.AreaRepository
import com.galrelia.smarthome.service.database.area.DeviceRepository
import com.galrelia.smarthome.service.database.area.DeviceValueRepository
import com.galrelia.smarthome.service.database.area.ProvinceRepository
import com.galrelia.smarthome.service.database.automation.AutomationRepository
import com.galrelia.smarthome.service.database.error.ErrorMessageRepository
import com.galrelia.smarthome.service.database.favourite.FavouriteRepository
import com.galrelia.smarthome.service.database.infrared.DeviceBrandRepository
import com.galrelia.smarthome.service.database.infrared.DeviceCodeSetRepository
import com.galrelia.smarthome.service.database.mode.ModeRepository
import com.galrelia.smarthome.service.database.thing.ThingRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A stateless singleton: each call builds fresh repositories, so two calls run as separate,
 * concurrent coroutines.
 */
object DeleteTableService {
    /**
     * The caller gets no signal when clearing finishes, so a table read right after this call may
     * still return old rows.
     */
    fun deleteAllTable(app: Application) {
        GlobalScope.launch {
            //other thread
            withContext(Dispatchers.IO) {
                // Tables are cleared one after another in the order added here. If any deleteTable
                // throws, the loop stops and the later tables keep their rows.
                val listTable = arrayListOf<IDeleteTable>()
                listTable.add(AreaRepository(app))
                listTable.add(DeviceRepository(app))
                listTable.add(ProvinceRepository(app))

                listTable.add(AutomationRepository(app))

                listTable.add(DeviceBrandRepository(app))
                listTable.add(DeviceCodeSetRepository(app))

                listTable.add(ModeRepository(app))
                listTable.add(ThingRepository(app))
                listTable.add(DeviceValueRepository(app))

                listTable.add(FavouriteRepository(app))

                listTable.add(ErrorMessageRepository(app))

                for (table in listTable) {
                    table.deleteTable()
                }
            }
            cancel()
        }
    }
}

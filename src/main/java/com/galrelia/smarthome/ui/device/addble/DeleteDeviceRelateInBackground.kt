/*
 * An extension on AddGatewayBleFragment that, on the Default dispatcher, picks the fragment's
 * area-status and coordinator devices from mListDevices and calls callApiDelete once for each of
 * them.
 */
package com.galrelia.smarthome.ui.device.addble

import com.galrelia.smarthome.service.model.ThingType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AddGatewayBleFragment.deleteDeviceRelateInBackground() {
    // Returns before switching threads when the device list is null or empty.
    if (mListDevices.isNullOrEmpty()) return
    withContext(Dispatchers.Default) {
        // Devices bound to the gateway: area status and coordinators
        val subDevices = mListDevices?.filter {
            it.deviceTypeToken == ThingType.AreaStatus.type
                    || it.deviceTypeToken == ThingType.Coordinator.type
                    || it.deviceTypeToken == ThingType.CoordinatorEmber.type
        }
        if (!subDevices.isNullOrEmpty()) {
            subDevices.forEach {
                // Each matching device gets its own delete call, all with the same false argument.
                callApiDelete(it, false)
            }
        }
    }
}

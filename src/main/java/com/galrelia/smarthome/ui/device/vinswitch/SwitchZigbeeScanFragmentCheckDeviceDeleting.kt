/*
 * Before adding a scanned Zigbee device, shows a progress dialog, then searches the fragment's
 * device list for an entry whose gateway hardwareId equals the scanned device's Zigbee MAC
 * address. If that entry is still deleting, an error is shown; otherwise goToAddDevice continues.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.thing.openhab.ZigbeeDevice
import com.galrelia.smarthome.utils.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// CLASS: SwitchZigbeeScanFragment
internal suspend fun SwitchZigbeeScanFragment.checkDeviceDeleting(device: ZigbeeDevice) {
    withContext(Dispatchers.Main) {
        showProcessDialog()
    }
    withContext(Dispatchers.Default) {
        val deviceEntity = mListDevice?.find { deviceEntity ->
            val hardwareId =
                AppUtils.getValueFromKey(deviceEntity.configurationGatewayHashMap, "hardwareId")
                    ?: ""
            val macANdChannel =
                device.properties?.zigbee_macaddress ?: ""
            hardwareId == macANdChannel
        }
        // A null device list or no match leaves deviceEntity null, so the device is added.
        if (deviceEntity != null && deviceEntity.status == "deleting") {
            withContext(Dispatchers.Main) {
                showError(getString(R.string.cannot_add_device_deleting))
            }
            // Leaves only the Default block, skipping goToAddDevice.
            return@withContext
        }
        goToAddDevice(device)
    }
}

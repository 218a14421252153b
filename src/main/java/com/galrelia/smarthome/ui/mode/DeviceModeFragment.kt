package com.galrelia.smarthome.ui.mode

import com.galrelia.smarthome.service.model.LearnType
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.device.DeviceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class DeviceModeFragment : DeviceFragment() {

    private suspend fun getValidDevice() {
        coroutineScope {
            withContext(Dispatchers.IO) {
                // Works on a copy; mDeviceEntities is only replaced once filtering is done.
                val deviceEntities = ArrayList(mDeviceEntities)
                val validDevices = ArrayList<DeviceEntity>()
                // Devices that can act as master for other devices
                val validMasterToken = deviceEntities
                    .filter {
                        // Master candidates come from the full list, even from devices later
                        // dropped below.
                        it.getDeviceTypeToken() == ThingType.VinsmartSwitch1.getType() ||
                                it.getDeviceTypeToken() == ThingType.VinsmartSwitch2.getType() ||
                                it.getDeviceTypeToken() == ThingType.VinsmartSwitch2OneWire.getType() ||
                                it.getDeviceTypeToken() == ThingType.VinsmartSwitch1OneWire.getType() ||
                                it.getDeviceTypeToken() == ThingType.VinsmartSwitch3.getType() ||
                                it.getDeviceTypeToken() == ThingType.VinsmartSwitch4.getType() ||
                                it.getDeviceTypeToken() == ThingType.IrController2.getType() ||
                                it.getDeviceTypeToken() == ThingType.SmartPlug.getType() ||
                                it.getDeviceTypeToken() == ThingType.VsmartPlug.getType()
                    }
                    .toMutableList()
                for (deviceEntity in deviceEntities) {
                    var token = deviceEntity.getDeviceTypeToken()
                    // A null type token is treated as empty, so that device is always dropped.
                    if (token == null) {
                        token = ""
                    }
                    // Kept only when the type is a valid scene device and a master exists among
                    // the candidates above.
                    if (token.isNotEmpty() && DeviceUtils.isValidSceneDevice(token) && DeviceUtils.isHasMasterDevice(
                            deviceEntity,
                            validMasterToken
                        )
                    ) {
                        validDevices.add(deviceEntity)
                    }
                }
                // IR devices are kept only when they are air conditioners
                mDeviceEntities = validDevices.filter {
                    // A null gateway configuration yields null, which never equals the
                    // air-conditioner type, so the device is dropped.
                    if (it.getDeviceTypeToken().equals(ThingType.IrDevice.getType())) {
                        return@filter LearnType.AirConditioner.getType() == it.getConfigurationGatewayClass()
                                ?.getIr_type()
                    }
                    return@filter true
                }
                    .toMutableList()
            }
            // UI work is switched to Main once the IO filtering has finished.
            withContext(Dispatchers.Main) {
                swipeLayout?.isRefreshing = false
                // The refresh indicator stops before the filtered list is handled.
                handleResponse()
            }
        }
    }
}

package com.galrelia.smarthome.service.device

import com.galrelia.smarthome.service.model.device.DeviceEntity

object CoordinatorStore {

    @Volatile
    private var mCoordinatorDevice: DeviceEntity? = null

    var device: DeviceEntity?
        get() {
            return mCoordinatorDevice
        }
        set(value) {
            mCoordinatorDevice = value
        }
}

/*
 * Holds one process-wide coordinator DeviceEntity in a volatile field, so a write on one thread is
 * seen by readers on other threads. The property and the function forms all read and write that
 * same field.
 */
package com.galrelia.smarthome.service.device

import com.galrelia.smarthome.service.model.device.DeviceEntity

object CoordinatorStore {

    @Volatile
    private var mCoordinatorDevice: DeviceEntity? = null

    @get:JvmName("deviceValue") @set:JvmName("deviceUpdate")
    var device: DeviceEntity?
        get() {
            return mCoordinatorDevice
        }
        set(value) {
            mCoordinatorDevice = value
        }

    /**
     * Function forms of [device], which Kotlin callers use too.
     */
    fun getDevice(): DeviceEntity? = device

    fun setDevice(value: DeviceEntity?) {
        device = value
    }
}

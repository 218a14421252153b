package com.galrelia.smarthome.service.model.device.camera

import com.galrelia.smarthome.service.model.device.DeviceEntity

/**
 * What the app sends a camera on its access point to onboard it: where the camera listens, the
 * Wi-Fi it is to join, and the device whose cloud settings go along.
 */
data class CameraConfig(
    val ip: String,
    val port: Int,
    val ssid: String,
    val password: String,
    val security: String,
    val sn: String,
    val device: DeviceEntity?
) {
    var host: String = ip
    val nameOfWifi: String
        get() = ssid
    val deviceEntity: DeviceEntity?
        get() = device
}

package com.galrelia.smarthome.service.model.device.status

import com.galrelia.smarthome.service.model.save.BaseSave

/**
 * Response model mapping với phản hồi của API kiểm tra thông tin thiết bị
 */
data class CheckDeviceStatusResponse(
    var thing_token : String? = null,
    var status : String? = null,
    var deviceTokens : List<String>? = null,
    var type : Int? = null,
    var values : Map<String, String>? = null
) {
    /** The device's token, sent as thing_token. */
    val deviceToken: String?
        get() = thing_token

    /**
     * The state saved for the device: disconnected when OFFLINE or empty, as the MQTT handlers
     * judge it. The answer carries no switch state, so isActive stays unset.
     */
    fun getLightState(): BaseSave = BaseSave(
        isActive = null,
        isDisconnect = status == "OFFLINE" || status.isNullOrEmpty()
    ).also { it.statusRealFromMQTT = status ?: "OFFLINE" }
}

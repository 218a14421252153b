package com.galrelia.smarthome.service.event.device

/**
 * Posted after a device was renamed: the new name and the token of the device.
 */
data class MsgUpdateDeviceName(val name: String?, val deviceToken: String?)

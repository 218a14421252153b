package com.galrelia.smarthome.service.model

import java.io.Serializable

/**
 * A device as a template screen shows it: its name and its on/off status.
 */
data class DeviceInfo(val deviceName: String?, val deviceStatus: Int) : Serializable

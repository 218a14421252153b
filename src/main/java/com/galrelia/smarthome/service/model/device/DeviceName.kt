/*
 * Immutable pairing of a DeviceNameType, a name string and an integer resIcon.
 */
package com.galrelia.smarthome.service.model.device

import com.galrelia.smarthome.service.model.DeviceNameType

data class DeviceName(val type: DeviceNameType, val name: String, val resIcon: Int)

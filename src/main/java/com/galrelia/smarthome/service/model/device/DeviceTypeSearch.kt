/*
 * Pairs a display device type with a name; equality compares both.
 */
package com.galrelia.smarthome.service.model.device

import com.galrelia.smarthome.ui.device.DeviceUtils

data class DeviceTypeSearch(val type: DeviceUtils.DisplayDeviceType, val name: String)

/*
 * Holds an optional list of status responses, which is null when constructed without arguments.
 */
package com.galrelia.smarthome.service.event.device

import com.galrelia.smarthome.service.model.device.status.CheckDeviceStatusResponse

data class MsgGetDeviceStateNoGw(val lstState: List<CheckDeviceStatusResponse>? = null)

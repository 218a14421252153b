/*
 * Pairs an integer id and a display name with an AirService swing mode.
 */
package com.galrelia.smarthome.service.model.device.air

import com.galrelia.smarthome.service.device.AirService

data class SwingAircondInfo(val id: Int, val mode: AirService.SwingMode, val name: String)

/*
 * Acts as an AirService supplier, returning AirService.getInstance() on each call.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

import com.galrelia.smarthome.service.device.AirService

object AirServiceProvider : () -> AirService {
    override fun invoke() = AirService.getInstance()
}

/*
 * Declares no members; BaseIrCommandImpl receives the CommandValues and device list unchanged.
 */
package com.galrelia.smarthome.service.device.command

import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.CommandValues

class IrTemplateCommandImpl(oldCommand: CommandValues, devices: MutableList<DeviceEntity>) : BaseIrCommandImpl(oldCommand, devices) {

}

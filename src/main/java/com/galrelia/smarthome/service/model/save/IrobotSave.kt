/*
 * Holds a state code that starts as the code of DeviceUtils.IrobotState.Unknown.
 */
package com.galrelia.smarthome.service.model.save

import com.galrelia.smarthome.ui.device.DeviceUtils

data class IrobotSave(
    var code: Int = DeviceUtils.IrobotState.Unknown.code,
) : GeneralSave() {}

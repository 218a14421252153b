/*
 * Saved cleaning state code, which defaults to the code of DeviceUtils.XiaomiCleanState.Unknown.
 */
package com.galrelia.smarthome.service.model.save

import com.galrelia.smarthome.ui.device.DeviceUtils

data class XiaomiCleanSave (
    var code: Int = DeviceUtils.XiaomiCleanState.Unknown.code
):GeneralSave()

/*
 * Mutable holder pairing an LED config type, Day by default, with title and time strings.
 */
package com.galrelia.smarthome.service.model.setting

import com.galrelia.smarthome.service.model.ConfigLedType

data class TimeSetting(
    var type: ConfigLedType = ConfigLedType.Day,
    var title: String = "",
    var time: String = ""
)

/*
 * Holds a titled option whose active and shown flags can be reassigned.
 */
package com.galrelia.smarthome.service.model.device.sensor

data class EnvSetting(
    val id: Int,
    val title: String = "",
    var isActive: Boolean = false,
    var isShow: Boolean = true
)

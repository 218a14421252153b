/*
 * Holds a titled setting with two float values and optional std and operator strings.
 */
package com.galrelia.smarthome.service.model.device.sensor

data class EnvParamSetting(
    val id: Int,
    val title: String = "",
    val value1: Float,
    val value2: Float,
    val std: String = "",
    var isActive: Boolean = false,
    var paramTitle: String = "",
    val isShowSelect: Boolean = true,
    val operator: String? = null
)

/*
 * Mutable sensor detail record, typed by ParamsConstant.Sensor, with its value kept as text.
 */
package com.galrelia.smarthome.service.model

import com.galrelia.smarthome.service.model.constant.ParamsConstant

data class SensorDetailInfo(
    var id: Int,
    var name: String,
    var resid: Int,
    var type: ParamsConstant.Sensor,
    var value: String,
    var description: String
)

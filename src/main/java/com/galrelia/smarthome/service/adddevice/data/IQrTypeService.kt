/*
 * Lookup contract mapping a thing type string to its SensorTypeInfo, or null.
 */
package com.galrelia.smarthome.service.adddevice.data

import com.galrelia.smarthome.service.model.SensorTypeInfo

interface IQrTypeService {
    fun getSensorType(thingType: String): SensorTypeInfo?
}

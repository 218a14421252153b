/*
 * Request body that lists devices to move between areas.
 */
package com.galrelia.smarthome.service.model.area

data class DeviceAreaRequest (
    val movingDeviceList: List<UpdateDeviceArea>
)

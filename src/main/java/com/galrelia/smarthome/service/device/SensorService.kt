/*
 * Adds only a private API name constant to CurtainService.
 */
package com.galrelia.smarthome.service.device

class SensorService : CurtainService() {
    companion object {
        private const val API_NAME_EXECUTE_DEVICE_SW = "ExecuteDeviceSW"
    }
}

/*
 * Treats a device as active when its value parses as an integer of zero or more. A null value
 * becomes -1, and non-numeric text is caught; both give false.
 */
package com.galrelia.smarthome.service.device

class GoogleHomeService : BaseService() {
    override fun isActive(value: String?): Boolean {
        return try {
            value?.toInt()?:-1 >= 0
        } catch (e: NumberFormatException) {
            false
        }
    }

    companion object {
        private const val API_NAME_EXECUTE_DEVICE_SW = "ExecuteDeviceSW"
    }
}

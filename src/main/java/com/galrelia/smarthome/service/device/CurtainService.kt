package com.galrelia.smarthome.service.device

open class CurtainService : BaseService() {

    override fun isActive(currentCommand: String?): Boolean {
        // A position above zero counts as active and "0" does not. A non-numeric value such as
        // CURTAIN_PAUSE counts as not active.
        return currentCommand != null && (currentCommand.toIntOrNull() ?: 0) > 0
    }

    companion object {
        const val CURTAIN_OPEN = "100"
        const val CURTAIN_CLOSE = "0"
        const val CURTAIN_PAUSE = "STOP"
        private const val API_NAME_EXECUTE_DEVICE_SW = "ExecuteDeviceSW"
    }
}

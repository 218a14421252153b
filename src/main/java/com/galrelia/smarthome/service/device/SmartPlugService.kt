package com.galrelia.smarthome.service.device

/**
 * Class for smarthome smart plug
 *
 */
class SmartPlugService : BaseService() {
    /**
     * Substring match, so any value containing "ON" counts as active, for example "ON" or "POWER
     * ON". Null is inactive.
     */
    override fun isActive(value: String?): Boolean {
        return value != null && value.contains("ON")
    }
}

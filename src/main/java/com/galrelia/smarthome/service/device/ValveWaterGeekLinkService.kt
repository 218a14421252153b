package com.galrelia.smarthome.service.device

/**
 * Class for smarthome water valve
 *
 */
class ValveWaterGeekLinkService: BaseService() {
    /**
     * Substring match, so any value containing "ON" counts as open. Null is inactive.
     */
    override fun isActive(value: String?): Boolean {
        return value != null && value.contains("ON")
    }
}

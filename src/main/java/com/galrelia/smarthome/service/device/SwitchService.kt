/*
 * Reports a switch as active when its state value contains "ON".
 */
package com.galrelia.smarthome.service.device

/**
 * Class for smarthome switch
 */
class SwitchService : BaseService() {
    override fun isActive(value: String?): Boolean {
        return value != null && value.contains("ON")
    }
}

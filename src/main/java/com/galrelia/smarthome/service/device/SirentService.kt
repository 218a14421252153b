/*
 * A value is active only when it contains upper-case "ON". Null and "on" are inactive.
 */
package com.galrelia.smarthome.service.device

class SirentService : BaseService() {
    override fun isActive(value: String?): Boolean {
        return value?.contains("ON") == true
    }
}

/*
 * Treats a device as active whenever its value contains ON.
 */
package com.galrelia.smarthome.service.device

class XiaomiGenericService : BaseService() {

    override fun isActive(value: String?): Boolean {
        return value != null && value.contains("ON")
    }
}

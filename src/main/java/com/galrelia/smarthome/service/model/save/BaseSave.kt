/*
 * Holds the state every device save inherits: active and disconnect flags, plus MQTT status
 * strings starting as "OFFLINE" and empty.
 */
package com.galrelia.smarthome.service.model.save

open class BaseSave(
    var isActive: Boolean? = false,
    var isDisconnect: Boolean? = false
) {
    var statusRealFromMQTT: String = "OFFLINE"
    var subValueForTypeRefreshAll = ""
    var subStatusForTypeOther = ""

    /** isActive and isDisconnect under the names the MQTT handlers use. */
    var active: Boolean?
        get() = isActive
        /**
         * JvmName avoids a clash, since isActive's own setter already compiles to setActive on the
         * JVM.
         */
        @JvmName("setActiveValue") set(value) { isActive = value }
    var disconnect: Boolean?
        get() = isDisconnect
        @JvmName("setDisconnectValue") set(value) { isDisconnect = value }
}

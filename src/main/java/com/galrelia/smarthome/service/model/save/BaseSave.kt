package com.galrelia.smarthome.service.model.save

open class BaseSave(
    var isActive: Boolean? = false,
    var isDisconnect: Boolean? = false
) {
    /**
     * Never null; it holds "OFFLINE" until something assigns another value.
     */
    var statusRealFromMQTT: String = "OFFLINE"
    var subValueForTypeRefreshAll = ""
    var subStatusForTypeOther = ""
}

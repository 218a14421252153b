package com.galrelia.smarthome.service.event.mqtt

/**
 * The request broadcast on the local network to find the gateway: sent as JSON with this
 * phone's IP address.
 */
data class MsgGetIp(val id: Int, val ip: String?, val cmd: String)

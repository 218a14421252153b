/*
 * Pairs two independent connection flags; neither has a default, so both are required.
 */
package com.galrelia.smarthome.service.event.network

data class NetworkDiscovery(val isConnectNet: Boolean, val isConnectedOpenhab: Boolean)

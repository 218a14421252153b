/*
 * Carries a single name string, which is empty when none is given.
 */
package com.galrelia.smarthome.service.event.network

data class SwitchNetworkEvent(val name: String = "")

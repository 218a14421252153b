/*
 * Carries one gateway liveness flag, which defaults to true when omitted.
 */
package com.galrelia.smarthome.service.event.mqtt

data class MsgStateGateway(val isAlive: Boolean = true)

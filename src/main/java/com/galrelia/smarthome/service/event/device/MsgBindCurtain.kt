/*
 * Holds one required MAC string, and instances compare equal by value as a data class.
 */
package com.galrelia.smarthome.service.event.device

data class MsgBindCurtain(val macBind: String)

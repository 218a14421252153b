/*
 * Holds one required token string, and instances compare equal by value as a data class.
 */
package com.galrelia.smarthome.service.event.device

data class MsgReplaceDevice(val deviceToken: String)

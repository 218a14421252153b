/*
 * Carries one connection result flag, which reports false when constructed without arguments.
 */
package com.galrelia.smarthome.service.event.device

data class MsgCheckConnectGw(val isConnectSuccess : Boolean = false)

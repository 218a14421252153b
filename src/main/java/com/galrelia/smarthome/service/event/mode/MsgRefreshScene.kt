package com.galrelia.smarthome.service.event.mode

/**
 * Asks the screen of class toClass to reload its scenes; fromClass is the screen that asks.
 */
data class MsgRefreshScene(val fromClass: Class<*>, val toClass: Class<*>)

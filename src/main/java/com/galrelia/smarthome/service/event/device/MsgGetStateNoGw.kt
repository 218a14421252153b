/*
 * Carries a single completion flag, which is false when no argument is passed.
 */
package com.galrelia.smarthome.service.event.device

data class MsgGetStateNoGw(val isDone: Boolean = false)

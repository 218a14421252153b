package com.galrelia.smarthome.service.event

/**
 * Posted when the owner of the open camera changes, so its screens close.
 */
data class MsgOwnerChange(val isChanged: Boolean)

package com.galrelia.smarthome.service.event.mode

/**
 * Posted after a scene was deleted on the server.
 */
data class MsgDeleteMode(val isDeleted: Boolean)

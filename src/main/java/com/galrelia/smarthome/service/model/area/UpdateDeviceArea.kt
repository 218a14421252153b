package com.galrelia.smarthome.service.model.area

/**
 * A device to move into or out of a room: its assignment token and its device token.
 */
data class UpdateDeviceArea(val assignmentToken: String?, val deviceToken: String?)

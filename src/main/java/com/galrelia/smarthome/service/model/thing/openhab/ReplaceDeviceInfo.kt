/*
 * Pairs the old and new uids with their old and new assignment tokens.
 */
package com.galrelia.smarthome.service.model.thing.openhab

data class ReplaceDeviceInfo(
    val oldUid: String,
    val newUid: String,
    val oldAssignmentToken: String,
    val newAssignmentToken: String
)

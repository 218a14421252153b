/*
 * Describes inviting an invitee to an area with a role; owner defaults to null.
 */
package com.galrelia.smarthome.service.model.invitation

/**
 * The three allowed lists have no default, so callers must pass them, even as null.
 */
data class InviteRequest(
    var allowedAreas: ArrayList<String>?,
    var allowedDevices: ArrayList<String>?,
    var allowedScenes: ArrayList<String>?,
    var area: String,
    var invitee: String,
    var owner: String? = null,
    var role: String
)

/*
 * Carries an invitation notice: the owner's and invitee's names, ids and profile image URLs, plus
 * area name, home token, role and type.
 */
package com.galrelia.smarthome.service.model.invitation

/**
 * All properties are mutable and start as null.
 */
class InviteNotification {
    var areaName: String? = null
    var homeToken: String? = null
    var invitationRole: String? = null
    var inviteeFirstName: String? = null
    var inviteeId: String? = null
    var inviteeProfileImageUrl: String? = null
    var inviteeUsername: String? = null
    var ownerFirstName: String? = null
    var ownerId: String? = null
    var ownerLastName: String? = null
    var ownerProfileImageUrl: String? = null
    var ownerUsername: String? = null
    var type: String? = null
}

package com.galrelia.smarthome.service.event.notification

/**
 * A push notification handed on to the open screens: its message, type, title and invite id.
 */
class MsgNotification(val message: String?) {
    var type: String? = null
    var title: String? = null
    var inviteId: String? = null
}

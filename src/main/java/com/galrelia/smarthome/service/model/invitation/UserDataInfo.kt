/*
 * Holds a user's profile fields, which start as null; outside code can reassign only role, since
 * the other fields have private setters and username is read-only.
 */
package com.galrelia.smarthome.service.model.invitation

class UserDataInfo() {

    var firstName: String? = null
        private set

    val username: String = ""

    var lastName: String? = null
        private set

    var sub: String? = null
        private set

    var phone: String? = null
        private set

    var photos: String? = null
        private set

    var role: String? = null

    var email: String? = null
        private set
}

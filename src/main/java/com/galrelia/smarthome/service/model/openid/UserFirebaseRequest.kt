/*
 * Holds a username together with a device type for one request.
 */
package com.galrelia.smarthome.service.model.openid

data class UserFirebaseRequest(
    val username: String,
    val deviceType: String
)

/*
 * Builds a password-grant login body. Only username and firebaseToken lack defaults, and
 * firebaseToken may be null.
 */
package com.galrelia.smarthome.service.model.openid

data class Oauth2LoginRequest(
    val username: String,
    var password: String? = null,
    val firebaseToken: String?,
    var grant_type: String? = "password",
    var client_secret: String? = "YOUR_CLIENT_SECRET",
    var client_id: String? = "YOUR_CLIENT_ID",
    val deviceType: String = "ANDROID",
    var lang: String = "vi",
)

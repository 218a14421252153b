/*
 * Holds the body of a logout call. The token type hint, the client fields and the device type all
 * fall back to fixed defaults.
 */
package com.galrelia.smarthome.service.model.openid

data class LogoutRequest(
    var token: String,
    var firebaseToken: String?,
    val token_type_hint: String = "REFRESH_TOKEN",
    val client_id: String = "YOUR_CLIENT_ID",
    val client_secret: String = "YOUR_CLIENT_SECRET",
    val deviceType: String = "ANDROID",
) {

    /**
     * Takes a refresh token as token and needs a non-null firebaseToken.
     */
    constructor(
        refreshToken: String,
        firebaseToken: String,
        deviceType: String
    ) : this(
        token = refreshToken,
        firebaseToken = firebaseToken,
        deviceType = deviceType
    )
}

/*
 * Carries sign-up fields. Every field except client_id must be given.
 */
package com.galrelia.smarthome.service.model.openid

data class Oauth2RegisterRequest(
    val email: String,
    val phone_number: String,
    val password: String,
    val username: String,
    val client_id: String = "YOUR_CLIENT_ID"
)

/*
 * Receives the token response of an OAuth2 login. Gson maps each snake_case key to a nullable
 * field, and Serializable lets the whole object pass through Java serialization.
 */
package com.galrelia.smarthome.service.model.openid

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * expiresIn is a String, so Gson stores a numeric expires_in as its text, and callers must parse
 * it before doing arithmetic. roles stays null when the key is absent.
 */
class Oauth2LoginData(
    @SerializedName("access_token")
    @Expose
    val accessToken: String? = null,
    @SerializedName("token_type")
    @Expose
    val tokenType: String? = null,
    @SerializedName("expires_in")
    @Expose
    val expiresIn: String? = null,
    @SerializedName("scope")
    @Expose
    val scope: String? = null,
    @SerializedName("refresh_token")
    @Expose
    val refreshToken: String? = null,
    @SerializedName("id_token")
    @Expose
    val idToken: String? = null,
    @SerializedName("roles")
    @Expose
    val roles: List<String>? = null
) : Serializable

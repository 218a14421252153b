/*
 * Maps a registration response. Gson leaves any missing key null, and redirectUri is Any? so any
 * JSON type is kept.
 */
package com.galrelia.smarthome.service.model.openid

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Oauth2RegisterData(
    @SerializedName("user")
    @Expose
    val user: Oauth2User? = null,
    @SerializedName("redirectUri")
    @Expose
    val redirectUri: Any? = null,
    @SerializedName("autoLogin")
    @Expose
    val autoLogin: Boolean? = null,
)

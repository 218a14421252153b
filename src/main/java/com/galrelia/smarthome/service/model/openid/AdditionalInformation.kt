/*
 * Maps the user-profile claims of an OpenID response. Gson fills each property from its snake_case
 * key and leaves it null when the key is absent.
 */
package com.galrelia.smarthome.service.model.openid

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * sub is typed Any?, so Gson keeps a JSON string as a String but turns a number into a Double.
 */
data class AdditionalInformation(
    @SerializedName("sub")
    @Expose
    private val sub: Any? = null,
    @SerializedName("preferred_username")
    @Expose
    private val preferredUsername: String? = null,
    @SerializedName("given_name")
    @Expose
    private val givenName: String? = null,
    @SerializedName("family_name")
    @Expose
    private val familyName: String? = null,
    @SerializedName("email")
    @Expose
    private val email: String? = null,
)

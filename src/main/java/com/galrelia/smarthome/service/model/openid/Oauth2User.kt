/*
 * Maps a JSON user record to and from a Kotlin object with Gson, one nullable property per JSON
 * key. Every property defaults to null, so a key missing from the JSON leaves its property null
 * rather than failing. The nested additionalInformation object is read into AdditionalInformation,
 * and the loosely typed Any? properties take whatever structure Gson builds for them.
 */
package com.galrelia.smarthome.service.model.openid

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Oauth2User (

  @Expose
  @SerializedName("id")
  val id: String? = null,

  @Expose
  @SerializedName("externalId")
  val externalId: String? = null,

  @Expose
  @SerializedName("username")
  val username: String? = null,

  @Expose
  @SerializedName("password")
  val password: String? = null,

  @Expose
  @SerializedName("email")
  val email: String? = null,

  @Expose
  @SerializedName("displayName")
  val displayName: String? = null,

  @Expose
  @SerializedName("nickName")
  val nickName: String? = null,

  @Expose
  @SerializedName("firstName")
  val firstName: String? = null,

  @Expose
  @SerializedName("lastName")
  val lastName: String? = null,

  @Expose
  @SerializedName("title")
  val title: String? = null,

  @Expose
  @SerializedName("type")
  val type: String? = null,

  @Expose
  @SerializedName("preferredLanguage")
  val preferredLanguage: String? = null,

  @Expose
  @SerializedName("emails")
  val emails: String? = null,

  @Expose
  @SerializedName("ims")
  val ims: Any? = null,

  @Expose
  @SerializedName("photos")
  val photos: Any? = null,

  @Expose
  @SerializedName("entitlements")
  val entitlements: Any? = null,

  @Expose
  @SerializedName("addresses")
  val addresses: Any? = null,

  @Expose
  @SerializedName("roles")
  val roles: Any? = null,

  @Expose
  @SerializedName("rolesPermissions")
  val rolesPermissions: Any? = null,

  @Expose
  @SerializedName("x509Certificates")
  val x509Certificates: Any? = null,

  @Expose
  @SerializedName("accountNonExpired")
  val accountNonExpired: Boolean? = null,

  @Expose
  @SerializedName("accountNonLocked")
  val accountNonLocked: Boolean? = null,

  @Expose
  @SerializedName("accountLockedAt")
  val accountLockedAt: Any? = null,

  @Expose
  @SerializedName("accountLockedUntil")
  val accountLockedUntil: Any? = null,

  @Expose
  @SerializedName("credentialsNonExpired")
  val credentialsNonExpired: Boolean? = null,

  @Expose
  @SerializedName("enabled")
  val enabled: Boolean? = null,

  @Expose
  @SerializedName("internal")
  val internal: Boolean? = null,

  @Expose
  @SerializedName("preRegistration")
  val preRegistration: Boolean? = null,

  @Expose
  @SerializedName("registrationCompleted")
  val registrationCompleted: Boolean? = null,

  @Expose
  @SerializedName("domain")
  val domain: String? = null,

  @Expose
  @SerializedName("source")
  val source: String? = null,

  @Expose
  @SerializedName("client")
  val client: String? = null,

  @Expose
  @SerializedName("loginsCount")
  val loginsCount: Int? = null,

  @Expose
  @SerializedName("additionalInformation")
  val additionalInformation: AdditionalInformation? = null,

  @Expose
  @SerializedName("inactive")
  val inactive: Boolean? = null

)

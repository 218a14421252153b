/*
 * Carries a single non-null Oauth2User.
 */
package com.galrelia.smarthome.service.model.user

import com.galrelia.smarthome.service.model.openid.Oauth2User

data class ChangePasswordResponse(
    val user: Oauth2User
)

/*
 * Holds an invitation's sub and role as two required, non-null strings.
 */
package com.galrelia.smarthome.service.model.invitation

import androidx.annotation.Keep

@Keep
data class UserInvite(
    val sub: String,
    val role: String
)

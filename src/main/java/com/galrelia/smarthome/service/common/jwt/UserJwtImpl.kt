/*
 * Reads the user id and a per-home role from a JWT access token using the auth0 JWT decoder; the
 * role comes from a comma-separated "authorities" claim matched against the current home token.
 */
package com.galrelia.smarthome.service.common.jwt

import com.auth0.android.jwt.DecodeException
import com.auth0.android.jwt.JWT
import com.galrelia.smarthome.utils.LogUtils

class UserJwtImpl : IUserJwtService {
    companion object {
        const val ADMIN = "ADMIN"
        const val USER_ID = "sub"
        const val ROLE = "authorities"
    }

    override fun getUerId(accessToken: String?): String {
        val jwt = JWT(accessToken!!)
        val userId = try {
            // A missing or non-string "sub" claim makes asString return null, the !! throws, and
            // the catch turns that into an empty id.
            jwt.getClaim(USER_ID).asString()!!
        } catch (e: NullPointerException) {
            ""
        }

        return userId
    }

    override fun getUserRole(accessToken: String?, homeToken: String?): Role {
        if (accessToken.isNullOrEmpty()) {
            return Role.MEMBER
        }
        try {
            val jwt = JWT(accessToken)
            val roles: String = jwt.getClaim(ROLE).asString() ?: return Role.MEMBER
            val listRole = roles.split(",").toMutableList()
            LogUtils.d("Role: $listRole")
            for (role in listRole) {
                // Each entry splits into at most three parts, so "R_abc_ADMIN" with homeToken
                // "abc" yields ADMIN; the first entry whose middle part matches decides, and extra
                // underscores stay in the third part.
                val roleList = role.split("_", limit = 3)
                if (roleList.size < 3) {
                    continue
                }
                if (roleList[1] == homeToken) {
                    if (roleList[2] == ADMIN) {
                        return Role.ADMIN
                    } else {
                        return Role.MEMBER
                    }
                }
            }

            return Role.MEMBER
        } catch (e: DecodeException) {
            return Role.MEMBER
        }
    }
}

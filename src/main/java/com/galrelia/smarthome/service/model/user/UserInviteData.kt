/*
 * Immutable user profile whose fields are all non-null, with activated stored as a String.
 * Serializable allows Java serialization as long as the runtime list implementations are
 * serializable too.
 */
package com.galrelia.smarthome.service.model.user

import java.io.Serializable

data class UserInviteData(
    val id:String,
    val username:String,
    val email:String,
    val phone:String,
    val firstName:String,
    val lastName:String,
    val address:String,
    val profileImageUrl:String,
    val activated:String,
    val firebaseTokens:List<String>,
    val roles:List<String>,
    val permissions:List<String>
):Serializable {

}

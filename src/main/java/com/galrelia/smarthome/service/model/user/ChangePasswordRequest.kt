package com.galrelia.smarthome.service.model.user

/**
 * A password change of a user: the old password and the new one.
 */
data class ChangePasswordRequest(val userId: String?, val oldPassword: String?, val newPassword: String?)

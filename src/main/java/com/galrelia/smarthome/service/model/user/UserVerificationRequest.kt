package com.galrelia.smarthome.service.model.user

/**
 * An email or phone number to verify, with the code the user received and the device's
 * Firebase token once the code is known.
 */
data class UserVerificationRequest(
    val username: String?,
    val verificationCode: String? = null,
    val firebaseToken: String? = null
)

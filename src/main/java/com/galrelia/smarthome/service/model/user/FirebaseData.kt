/*
 * Pairs a non-null Firebase token with a device type string.
 */
package com.galrelia.smarthome.service.model.user

data class FirebaseData(
    val firebaseToken: String,
    val deviceType: String
)

package com.galrelia.smarthome.service.model.constant

/**
 * Keys of values the app keeps in its preferences.
 */
object AppConstant {
    const val KEY_HASH_GATEWAY_PASSWORD = "hash_gateway_password"
}

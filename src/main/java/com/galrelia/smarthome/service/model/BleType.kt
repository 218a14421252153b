/*
 * Maps BLE device kinds to short codes; JvmName keeps getType() from clashing.
 */
package com.galrelia.smarthome.service.model

enum class BleType(@get:JvmName("type") val type: String) {
    Environment("env"),
    Ir("ir"),
    Gateway("gw");
    fun getType() = type
}

/*
 * Maps the normal, learn and create setup modes to strings.
 */
package com.galrelia.smarthome.service.model

enum class SetupType(@get:JvmName("type") val type: String) {
    Normal("normal"),
    Learn("learn"),
    Create("create");
    fun getType() = type
}

/*
 * Maps day, evening and night LED periods to string values.
 */
package com.galrelia.smarthome.service.model

enum class ConfigLedType(@get:JvmName("value") val value: String) {
    Day("day"),
    Evening("evening"),
    Night("night");
    fun getValue() = value
}

/*
 * Maps each LED brightness level to its short string value.
 */
package com.galrelia.smarthome.service.model

enum class ConfigLedLevel(val value: String) {
    Low("low"),
    Medium("med"),
    High("high")
}

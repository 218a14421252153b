package com.galrelia.smarthome.service.model

/**
 * Values are the lowercase entry names.
 */
enum class SetupType(val type: String) {
    Normal("normal"),
    Learn("learn"),
    Create("create")
}

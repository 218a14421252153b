package com.galrelia.smarthome.service.model

/**
 * Each `type` is a short code rather than the entry name, so string lookups must compare against
 * `type`.
 */
enum class BleType(val type: String) {
    Environment("env"),
    Ir("ir"),
    Gateway("gw")
}

/*
 * Maps smart plug models to type strings; VSMART_PLUG's string differs from its name.
 */
package com.galrelia.smarthome.service.model

enum class SmartPlugType(@get:JvmName("type") val type: String) {
    SMART_PLUG_V1("SMART_PLUG_V1"),
    XIAOMI_PLUG("XIAOMI_PLUG"),
    VSMART_PLUG("HS-PLP100ZB-VNM");
    fun getType() = type
}

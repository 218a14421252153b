package com.galrelia.smarthome.service.model

/**
 * One kind of device a user can add: its mode (the switch type code), its name, and the icon and
 * colour it is listed with.
 */
class SensorTypeInfo(
    val id: Long,
    val type: SensorType,
    val mode: String,
    val name: String?,
    val resId: Int,
    val color: Int
) {
    var thingType: String? = null

    enum class SensorType {
        Vinsmart
    }
}

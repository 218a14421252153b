/*
 * Lists device categories, from All through Other, without string values.
 */
package com.galrelia.smarthome.service.model

enum class DeviceNameType {
    All,
    Televison,
    AirConditioner,
    Lamp,
    Curtain,
    Switch,
    Sensor,
    Other
}

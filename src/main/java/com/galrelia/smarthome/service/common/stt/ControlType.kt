/*
 * Names the two control targets: a scene or a device.
 */
package com.galrelia.smarthome.service.common.stt

enum class ControlType {
    Scene,
    Device
}

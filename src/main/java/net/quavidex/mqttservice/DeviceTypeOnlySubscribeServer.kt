/*
 * Maps each device type to its string code; only vsm_camera is listed.
 */
package net.quavidex.mqttservice

enum class DeviceTypeOnlySubscribeServer(val type: String) {
    VsmCamera("vsm_camera")
}

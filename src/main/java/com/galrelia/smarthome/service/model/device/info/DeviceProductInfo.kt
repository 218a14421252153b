/*
 * Bundles a device's detail record, version properties, battery and signal readings and
 * advanced-setting flag with its name, online state and power consumption.
 */
package com.galrelia.smarthome.service.model.device.info

/**
 * Only deviceInfo and properties lack defaults, so each constructor call must pass them, even as
 * null.
 */
data class DeviceProductInfo(
    val deviceInfo: DeviceDetail?,
    val properties: DeviceProperties?,
    val dp_content: DpContent? = null,
    val online: Boolean? = null,
    val name: String? = null,
    val dev_setting: DevSetting? = null,
    val power_consumption: String? = null,
)

data class DpContent(val battery_percentage: Int? = null, val wifi_signal: Int? = null)

data class DevSetting(val is_advanced: Boolean? = null)

/*
 * Wraps a nullable device, and data class equality compares the wrapped DeviceEntity values.
 */
package com.galrelia.smarthome.service.event.device

import com.galrelia.smarthome.service.model.device.DeviceEntity

data class MsgUpdateDevice(val deviceEntity: DeviceEntity?)

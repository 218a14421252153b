/*
 * Is a plain class wrapping a nullable device, so it has no copy() and compares by reference.
 */
package com.galrelia.smarthome.service.event.device

import com.galrelia.smarthome.service.model.device.DeviceEntity

class MsgUpdateDeviceSuccess(val deviceEntity: DeviceEntity?)

/*
 * Saves a new camera resolution on the device, persists the device through the view model, then
 * refreshes the resolution views.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

fun updateResolution(owner: OnMessageEventStep, newResolution: Int?) {
    owner.outer.mDevice.configCamera?.bitrateConfig?.run {
        // A null argument keeps the old resolution, and nothing is set if configCamera or
        // bitrateConfig is null.
        resolution = newResolution ?: resolution
    }
    owner.outer.mDeviceViewModel?.updateDeviceEntity(owner.outer.mDevice, null)
    owner.outer.updateUIViewResolution()
}

/*
 * Binds a mutable property reference to one NewCameraFragment instance, so that get and set read
 * and write its mDialogOptionResolution field directly.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import kotlin.jvm.internal.MutablePropertyReference0Impl

class OnDetachPropertyReference(fragment: NewCameraFragment) :
    MutablePropertyReference0Impl(
        fragment,
        NewCameraFragment::class.java,
        "mDialogOptionResolution",
        "getMDialogOptionResolution()Lcom/galrelia/smarthome/ui/device/camera/janus/stream/OptionResolutionCameraBottomSheet;",
        0
    ) {
    override fun get(): Any? {
        return (receiver as NewCameraFragment).mDialogOptionResolution
    }

    /**
     * The cast fails if the value is neither null nor an OptionResolutionCameraBottomSheet.
     */
    override fun set(value: Any?) {
        (receiver as NewCameraFragment).mDialogOptionResolution = value as OptionResolutionCameraBottomSheet?
    }
}

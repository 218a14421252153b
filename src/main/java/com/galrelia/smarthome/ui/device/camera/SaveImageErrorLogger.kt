/*
 * Error consumer that logs any image-save failure through Timber and does nothing else with it.
 */
package com.galrelia.smarthome.ui.device.camera

import io.reactivex.functions.Consumer
import timber.log.Timber

internal object SaveImageErrorLogger : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        Timber.e("DEVA1 save image error $t")
    }
}

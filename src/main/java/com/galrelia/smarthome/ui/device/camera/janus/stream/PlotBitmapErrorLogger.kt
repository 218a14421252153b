/*
 * An RxJava error consumer that writes every Throwable it receives to the Logger library at error
 * level.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import com.orhanobut.logger.Logger
import io.reactivex.functions.Consumer

object PlotBitmapErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Logger.e(e.toString())
    }
}

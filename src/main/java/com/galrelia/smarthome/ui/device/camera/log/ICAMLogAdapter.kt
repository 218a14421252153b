/*
 * Logger adapter that accepts every priority and tag and passes each message to a format strategy
 * with no thread info, no method frames and one fixed tag. Its log strategy hands output to a
 * write handler running on a dedicated HandlerThread for the given folder, with size and count
 * limits defaulting to 30 MB (1024 * 1024 * 30 bytes) and 10.
 */
package com.galrelia.smarthome.ui.device.camera.log

import android.os.HandlerThread
import com.orhanobut.logger.FormatStrategy
import com.orhanobut.logger.LogAdapter
import java.io.File

class ICAMLogAdapter(folder: File, maxFileSize: Int = 1024 * 1024 * 30, maxFileCount: Int = 10) : LogAdapter {
    private val formatStrategy: FormatStrategy

    init {
        val ht = HandlerThread("AndroidFileLogger." + folder)
        ht.start()
        val handler = ICAMLogStrategy.WriteHandler(ht.looper, folder, maxFileSize, maxFileCount)
        formatStrategy =
            ICAMFormatStrategy.newBuilder().showThreadInfo(false)
                .logStrategy(ICAMLogStrategy(handler)).methodCount(0).tag("VNGV_ICAM").build()
    }

    override fun isLoggable(priority: Int, tag: String?): Boolean {
        return true
    }

    override fun log(priority: Int, tag: String?, message: String) {
        formatStrategy.log(priority, tag, message)
    }
}

package com.galrelia.smarthome.ui.device.camera.log

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.orhanobut.logger.LogStrategy
import java.io.File

/**
 * Hands each formatted log line to a WriteHandler, which appends it to the files of a folder on
 * its own thread.
 */
class ICAMLogStrategy(private val handler: Handler) : LogStrategy {

    override fun log(priority: Int, tag: String?, message: String) {
        handler.sendMessage(handler.obtainMessage(priority, message))
    }

    /**
     * Appends to log_0.txt, log_1.txt, ...: a file that reaches maxFileSize bytes is closed and the
     * next one begun; past maxFileCount files the oldest is deleted.
     */
    class WriteHandler(
        looper: Looper,
        private val folder: File,
        private val maxFileSize: Int,
        private val maxFileCount: Int
    ) : Handler(looper) {

        override fun handleMessage(msg: Message) {
            folder.mkdirs()
            val files = folder.listFiles { f -> f.name.matches(Regex("log_\\d+\\.txt")) }
                ?.sortedBy { it.name.removePrefix("log_").removeSuffix(".txt").toInt() } ?: emptyList()
            var current = files.lastOrNull() ?: File(folder, "log_0.txt")
            if (current.exists() && current.length() >= maxFileSize) {
                val next = current.name.removePrefix("log_").removeSuffix(".txt").toInt() + 1
                current = File(folder, "log_$next.txt")
                files.take(maxOf(0, files.size + 1 - maxFileCount)).forEach { it.delete() }
            }
            current.appendText(msg.obj as String)
        }
    }
}

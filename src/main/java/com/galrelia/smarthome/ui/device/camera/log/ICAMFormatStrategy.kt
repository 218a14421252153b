/*
 * Builds one text line per log call from a timestamp, the numeric priority and a tag, then
 * optionally the thread name and some stack frames as class.method, then the message and a
 * newline. It hands that line to the builder's log strategy. The strategy keeps the Builder object
 * itself, so setters called after build() still change its output.
 */
package com.galrelia.smarthome.ui.device.camera.log

import com.orhanobut.logger.FormatStrategy
import com.orhanobut.logger.LogStrategy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats a camera log entry as one line, "time priority/tag: message", optionally with the
 * thread name and the calling methods, and passes it to the log strategy.
 */
class ICAMFormatStrategy private constructor(private val builder: Builder) : FormatStrategy {
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    override fun log(priority: Int, onceOnlyTag: String?, message: String) {
        val line = StringBuilder(dateFormat.format(Date())).append(' ').append(priority).append('/')
            .append(onceOnlyTag ?: builder.tag)
        if (builder.showThreadInfo) line.append(" [").append(Thread.currentThread().name).append(']')
        // Skips the first three frames and appends up to methodCount of the rest. methodCount must
        // not be negative, because take throws on a negative count.
        Thread.currentThread().stackTrace.drop(3).take(builder.methodCount).forEach {
            line.append(" ").append(it.className).append('.').append(it.methodName)
        }
        line.append(": ").append(message).append('\n')
        // With no log strategy set, the line is built and then dropped.
        builder.logStrategy?.log(priority, onceOnlyTag ?: builder.tag, line.toString())
    }

    class Builder {
        internal var showThreadInfo = true
        internal var methodCount = 2
        internal var logStrategy: LogStrategy? = null
        internal var tag = "ICAM"

        fun showThreadInfo(value: Boolean) = apply { showThreadInfo = value }
        fun methodCount(value: Int) = apply { methodCount = value }
        fun logStrategy(value: LogStrategy) = apply { logStrategy = value }
        fun tag(value: String) = apply { tag = value }
        fun build() = ICAMFormatStrategy(this)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/*
 * A single shared Runnable whose run method does nothing.
 */
package com.galrelia.smarthome.ui.setting.invitation

internal object NoOpRunnable: Runnable {
    override fun run() {}
}

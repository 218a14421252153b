package com.galrelia.smarthome.ui.setting.invitation

/**
 * A Runnable that does nothing, for callers that require one.
 */
internal object NoOpRunnable : Runnable {
    override fun run() {}
}

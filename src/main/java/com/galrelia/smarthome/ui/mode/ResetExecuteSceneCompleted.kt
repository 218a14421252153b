/*
 * Runnable that resets the fragment's isExecuteSceneCompleted flag to false.
 */
package com.galrelia.smarthome.ui.mode

class ResetExecuteSceneCompleted(private val fragment: ModeOfDeviceFragment) : Runnable {
    override fun run() {
        fragment.isExecuteSceneCompleted = false
    }
}

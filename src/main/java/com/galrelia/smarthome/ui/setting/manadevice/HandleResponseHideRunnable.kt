/*
 * A Runnable that hides the fragment's no-device message, passing empty text.
 */
package com.galrelia.smarthome.ui.setting.manadevice

class HandleResponseHideRunnable constructor(private val fragment: DeviceManagementFragment) :
    Runnable {
    override fun run() {
        fragment.showMsgNoDevice(false, "")
    }
}

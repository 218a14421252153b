/*
 * Fetches a device by token through the fragment's DeviceViewModel and stores it on the fragment,
 * with the whole lookup running on the IO dispatcher.
 */
package com.galrelia.smarthome.ui.device.control.ir

import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ControllerDeviceLoader(private val fragment: TestCommandFragment, private val token: String) {
    suspend fun load() {
        withContext(Dispatchers.IO) {
            val model = ViewModelProvider(fragment).get(DeviceViewModel::class.java)
            fragment.mControllerDevice = model.getDevice(token)
        }
    }
}

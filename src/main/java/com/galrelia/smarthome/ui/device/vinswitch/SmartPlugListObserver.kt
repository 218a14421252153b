/*
 * Reacts to a change signal by reading the view model's cached device list. A non-empty list fills
 * the fragment's device data and then requests device state. An empty list asks the server for the
 * list again.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import androidx.lifecycle.Observer
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.vm.device.sp.SmartPlugViewModel

class SmartPlugListObserver(
    private val viewModel: SmartPlugViewModel,
    private val fragment: SmartPlugSwitchFragment
) : Observer<Unit> {
    override fun onChanged(o: Unit?) {
        val list: List<DeviceEntity>? = viewModel.mListDevice.value
        // A null list is ignored, so no server fetch happens.
        if (list != null) {
            if (list.isNotEmpty()) {
                fragment.getStringData(fragment.mDevice, list)
                fragment.doGetStateDevice()
            } else {
                fragment.mSmartPlugVm?.getListDeviceServer(
                    fragment.mAccessToken,
                    fragment.mHomeToken
                )
            }
        }
    }
}

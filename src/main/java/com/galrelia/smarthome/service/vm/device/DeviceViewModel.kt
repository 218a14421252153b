/*
 * Runs device lookups on the IO dispatcher inside viewModelScope, so they stop when the view model
 * is cleared; repository callbacks post their results to fields inherited from
 * BaseDeviceViewModel.
 */
package com.galrelia.smarthome.service.vm.device

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceViewModel : BaseDeviceViewModel() {
    fun getDeviceDetail(deviceToken: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                getDeviceDetailBlock(deviceToken)
            }
        }
    }

    fun getDeviceDetailFull(deviceToken: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // With a null repository nothing happens: startLoading is not called and no value
                // is posted.
                mDeviceRemoteRepo?.let { repo ->
                    startLoading()
                    repo.getDeviceDetailFull(deviceToken) { err, device ->
                        finishLoading()

                        deviceFullTemp.postValue(device)
                    }
                }
            }
        }
    }

    fun getDeviceFwVersion(deviceToken: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Waits 200 ms before requesting the version.
                delay(200)
                mDeviceRemoteRepo?.getDeviceFwVersion(deviceToken) { err, version ->
                    deviceVersionTemp.postValue(version)
                }
            }
        }
    }
}

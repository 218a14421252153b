/*
 * Builds the candidate list for replacing the current device on a background dispatcher, then
 * updates the adapter and save button on the main thread. Candidates are nearby devices with the
 * current device's type token, minus the current device itself, plus one blank DeviceEntity at the
 * end. StateDeviceService supplies their last known state.
 */
package com.galrelia.smarthome.ui.device.replace

import androidx.appcompat.widget.AppCompatButton
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.mqtt.StateDeviceService
import com.galrelia.smarthome.service.mqtt.work.MqttStatusService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ReplaceDeviceFragment.handleListReplace(mLstDeviceNear: MutableList<DeviceEntity>?) {
    // Stops when the fragment is not attached to an activity.
    if (!isAdded) return
    withContext(Dispatchers.Default) {
        val type = mCurrentDevice?.deviceTypeToken ?: ""
        val tokenInit = mCurrentDevice?.deviceToken ?: ""
        val listNearByMode = mLstDeviceNear
            ?.filter { it.deviceTypeToken == type && it.deviceToken != tokenInit }
            ?.toMutableList()
        listNearByMode?.add(DeviceEntity())
        val listWithState = StateDeviceService.getInstance().getListLastState(listNearByMode)
        // Without an MQTT connection every device is shown as disconnected
        if (!MqttStatusService.status) {
            listWithState.forEach {
                it.isDisconnected = true
            }
        }
        withContext(Dispatchers.Main) {
            val token = mAdapter?.deviceTokenSelected ?: ""
            requireView().findViewById<AppCompatButton>(R.id.btn_save)?.isEnabled =
                (listWithState?.size ?: 0) > 1 && token.isNotEmpty()
            setLayoutManager(listWithState.size)
            mAdapter?.addItems(listWithState)
        }
    }
}

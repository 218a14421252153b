/*
 * Rebuilds the device list for the firmware update screen from the gateway status and the last
 * known device states. It keeps only devices whose current and latest firmware versions are both
 * set and differ. It then shows either the empty view or the list, filtered by the search keyword.
 * Each call cancels any pending timeout and schedules checkFirmwareUpdate for the current keyword.
 * UI changes are wrapped in runOnUiThread, so the function can be called from a background thread.
 */
package com.galrelia.smarthome.ui.setting.manadevice

import android.text.TextUtils
import android.util.Log
import android.view.View
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.mqtt.StateDeviceService
import com.galrelia.smarthome.service.mqtt.work.MqttStatusService
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.view.SearchEditText

internal fun DeviceManagementFragment.handleResponse() {
    Log.i("DeviceManagementFragment", "handleResponse - ")
    mGatewayStatus = MqttStatusService.getStatus()
    if (mGatewayStatus) {
        // A null result from getListLastState leaves the current list unchanged.
        StateDeviceService.getInstance().getListLastState(mDeviceEntities)?.let {
            mDeviceEntities = it
        }
    } else {
        mDeviceEntities?.forEach {
            it.isDisconnected = true
        }
    }
    // Keep only devices whose firmware differs from the latest version
    mDeviceEntities = filterDevices(mDeviceEntities)?.filter {
        // For example, firmware 1.2 with latest 1.3 stays in the list, while 1.3 with 1.3, or a
        // device missing either version, is removed.
        !TextUtils.isEmpty(it.firmwareVersion) && !TextUtils.isEmpty(it.latestVersion) &&
            it.firmwareVersion != it.latestVersion
    }?.toMutableList()
    if (TextUtils.isEmpty(mGatewayId)) {
        // find device state in mListStateNoGw
        if (!mListStateNoGw.isNullOrEmpty() && !mDeviceEntities.isNullOrEmpty()) {
            mDeviceEntities?.forEach { device ->
                val stateDevice = mListStateNoGw?.find { device.deviceToken == it.thing_token }
                if (stateDevice != null) {
                    // A matched device is marked disconnected when its state status is OFFLINE,
                    // null or empty. A device with no matching state keeps its earlier flag.
                    device.isDisconnected = stateDevice.status == "OFFLINE" ||
                        stateDevice.status.isNullOrEmpty()
                }
            }
        }
    }

    if (mDeviceEntities.isNullOrEmpty()) {
        LogUtils.d(
            "DeviceDisconnect - handleResponse: ${mDeviceEntities?.map { it.isDisconnected }}"
        )
        activity?.runOnUiThread {
            binding.apply {
                llNoData.tvMessage.text = requireContext().getString(R.string.no_data)
                recyclerView.visibility = View.GONE
                llNoData.root.visibility = View.VISIBLE
            }
        }

    } else {
        activity?.runOnUiThread {
            binding.apply {
                recyclerView.visibility = View.VISIBLE
                llNoData.root.visibility = View.GONE
            }
        }
        // The keyword falls back to empty when the view or the search field is gone, so no filter
        // is applied.
        val keyword = view?.findViewById<SearchEditText>(R.id.searchView)?.text?.toString() ?: ""
        val newData = mDeviceEntities!!.toMutableList()
        var filteredList = newData
        if (!TextUtils.isEmpty(keyword)) {
            filteredList =
                newData.filter { (StringUtils.unaccent(it.deviceName?.toLowerCase())).contains(StringUtils.unaccent(keyword.toLowerCase())) }
                    .toMutableList()
        }
        // Returns before the adapter and timer are touched once the fragment is destroyed. The
        // earlier visibility updates above are already queued.
        if(isDestroyed) return

        activity?.runOnUiThread {
            mAdapter.updateDevices(filteredList)
            binding.btnBulkUpdate.visibility = View.GONE
            // Stores a deadline, the current time plus TIME_OUT_COUNTDOWN, under the keyword. The
            // runnable uses the same delay.
            val now = System.currentTimeMillis() + TIME_OUT_COUNTDOWN
            mLastUpdateFirmwareTimeMap[keyword] = now
            // Removing the earlier runnable means only the latest call's keyword is checked when
            // the delay ends.
            if (mSearchFirmwareTimeoutRunnable != null) {
                mainTimer.removeCallbacks(mSearchFirmwareTimeoutRunnable!!)
            }
            mSearchFirmwareTimeoutRunnable = Runnable {
                checkFirmwareUpdate(keyword)
            }
            mainTimer.postDelayed(mSearchFirmwareTimeoutRunnable!!, TIME_OUT_COUNTDOWN)
        }
    }
}

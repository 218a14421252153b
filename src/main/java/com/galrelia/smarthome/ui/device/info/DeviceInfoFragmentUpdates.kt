/*
 * Refreshes the rows of DeviceInfoFragment's adapter from fetched device data. updateDetailDevice
 * writes product fields into rows picked by id, and updateVersionDevice fills only the firmware
 * row. Each then asks the adapter to redraw. Both switch to the main dispatcher, so callers may
 * invoke them from background coroutines.
 */
package com.galrelia.smarthome.ui.device.info

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.info.DeviceProductInfo
import com.galrelia.smarthome.service.model.ota.OtaDeviceFirmwareVersion
import com.galrelia.smarthome.ui.device.DeviceUtils.DeviceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DeviceInfoFragment.updateDetailDevice(info: DeviceProductInfo){
    // Rows are changed in place on the main thread; map's result is unused.
    withContext(Dispatchers.Main){
        //update all
        mAdapter?.mDatas?.map { data ->
            when(data.id){
                DeviceInfo.Battery.mode -> {
                    // A null dp_content or field makes the string template produce the literal
                    // text "null", so the row is still written.
                    data.info = "${info.dp_content?.battery_percentage}"
                }
                DeviceInfo.Wifi.mode -> {
                    data.info = "${info.dp_content?.wifi_signal}"
                }
                DeviceInfo.Online.mode -> {
                    // online is a nullable Boolean, so both null and false show the off label.
                    data.info = if (info.online==true) getString(R.string.action_on) else getString(R.string.action_off)
                }
                DeviceInfo.Name.mode -> {
                    data.info = "${info.name}"
                }
                DeviceInfo.Lock.mode -> {
                    data.info = "${info.dev_setting?.is_advanced}"
                }
                DeviceInfo.Power.mode -> {
                    data.info = "${info.power_consumption}"
                }
                else -> {}
            }
            data
        }
    }
    withContext(Dispatchers.Main){
        // The redraw runs only after every row has been written, and does nothing if mAdapter is
        // null.
        mAdapter?.notifyDataSetChanged()
    }
}
suspend fun DeviceInfoFragment.updateVersionDevice(version: OtaDeviceFirmwareVersion){
    withContext(Dispatchers.Main){
        //update ota
        mAdapter?.mDatas?.map {
            if (it.id==DeviceInfo.FirmwareVersion.mode){
                // A missing version blanks the row, unlike the detail rows, which show "null".
                it.info = version.firmware_version ?: ""
            }
        }
    }
    withContext(Dispatchers.Main){
        mAdapter?.notifyDataSetChanged()
    }
}

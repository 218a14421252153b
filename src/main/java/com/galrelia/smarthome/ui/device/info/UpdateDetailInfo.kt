/*
 * Copies fields from a fetched product info into the adapter's existing detail rows, matching each
 * row's id against a DeviceUtils.DeviceInfo mode. Rows matching no mode are left untouched. The
 * function only changes data and does not notify the adapter.
 */
package com.galrelia.smarthome.ui.device.info

import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.info.DeviceProductInfo
import com.galrelia.smarthome.ui.device.DeviceUtils

fun DeviceInfoFragment.updateDetailInfo(info: DeviceProductInfo) {
    mAdapter?.mDatas?.forEach {
        when (it.id) {
            DeviceUtils.DeviceInfo.Manufacture.mode -> {
                it.info = info.deviceInfo?.manufacturer ?: ""
            }
            DeviceUtils.DeviceInfo.Serial.mode -> {
                // Gateways show their own device token as the serial. Other devices use the
                // reported serial number, or empty text when it is missing.
                it.info = if (mDevice?.deviceTypeToken == ThingType.Gateway.type
                    || mDevice?.deviceTypeToken == ThingType.Gateway.type
                ) {
                    mDevice?.deviceToken ?: ""
                } else {
                    info.deviceInfo?.serialNumber ?: ""
                }
            }
            DeviceUtils.DeviceInfo.DateActive.mode -> {
                // Each date is parsed and formatted back with mSd. An empty date keeps the row's
                // earlier text, unlike Manufacture, which falls back to empty.
                val warrantyActiveDate = info.deviceInfo?.warrantyActiveDate ?: ""
                if (warrantyActiveDate.isNotEmpty()) it.info = mSd.format(mSd.parse(warrantyActiveDate))
            }
            DeviceUtils.DeviceInfo.DateProduce.mode -> {
                val manufactureDate = info.deviceInfo?.manufacturedTime ?: ""
                if (manufactureDate.isNotEmpty()) it.info = mSd.format(mSd.parse(manufactureDate))
            }
            DeviceUtils.DeviceInfo.Guarantee.mode -> {
                val warrantyExpiryDate = info.deviceInfo?.warrantyExpiryDate ?: ""
                if (warrantyExpiryDate.isNotEmpty()) it.info = mSd.format(mSd.parse(warrantyExpiryDate))
            }
            DeviceUtils.DeviceInfo.MacAddress.mode -> {
                // VsmCamera devices always use macAddress. Other devices use macAddress when
                // isDeviceWifi accepts the token, and macZigbee otherwise.
                if ((mDevice?.deviceTypeToken
                        ?: "") == ThingType.VsmCamera.type
                )
                    it.info = info.deviceInfo?.macAddress ?: ""
                else {
                    val macAddress =
                        if (isDeviceWifi(mDevice?.deviceTypeToken ?: "")) info.deviceInfo?.macAddress
                            ?: "" else info.deviceInfo?.macZigbee ?: ""
                    it.info = macAddress
                    // A literal "null" text in any letter case, for example "NULL", is blanked.
                    if (it.info.lowercase() == "null") it.info = ""
                }
            }
            DeviceUtils.DeviceInfo.FirmwareVersion.mode -> {
                // When no firmwareVersion is reported, the row keeps its old text, while
                // HardwareVersion falls back to empty.
                info.properties?.firmwareVersion?.let { version -> it.info = version }
            }
            DeviceUtils.DeviceInfo.HardwareVersion.mode -> {
                it.info = info.properties?.hardwareVersion ?: ""
            }
            DeviceUtils.DeviceInfo.ModelId.mode -> {
                it.info = info.deviceInfo?.modelName ?: ""
            }
            DeviceUtils.DeviceInfo.ChangeWifi.mode -> {
                // The ChangeWifi and CameraStorageSettings rows also show the firmware version,
                // under the same rule of keeping the old text when it is missing.
                info.properties?.firmwareVersion?.let { version -> it.info = version }
            }
            DeviceUtils.DeviceInfo.CameraStorageSettings.mode ->{
                info.properties?.firmwareVersion?.let { version -> it.info = version }
            }
        }
    }
}

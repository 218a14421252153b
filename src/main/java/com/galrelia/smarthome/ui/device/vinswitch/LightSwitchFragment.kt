/*
 * The light-switch variant of the add-switch screen. It offers two selectable types, an RGB lamp
 * and a dimmer, and accepts only QR codes whose type is one of the matching thing types. A matched
 * type is resolved to service info before handing it to checkOpenhabAvailable. The list, its
 * adapter and that check come from BaseAddSwitchFragment.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.adddevice.QrCodeAddDeviceService
import com.galrelia.smarthome.service.model.SensorTypeInfo
import com.galrelia.smarthome.service.model.SwitchType
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.utils.AppUtils

class LightSwitchFragment : BaseAddSwitchFragment() {
    override fun getTitle(): String {
        return getString(R.string.list_light)
    }

    override fun getListSensors() {

        // Entries are appended in this order, so the RGB lamp is listed before the dimmer.
        mListSensorInfo?.add(SensorTypeInfo(1, SensorTypeInfo.SensorType.Vinsmart, SwitchType.VINSMART_RGB.type, getString(R.string.vsm_rgb_lamp), R.drawable.ic_vinsmart_sensor, R.color.vinsmart_red))
        mListSensorInfo?.add(SensorTypeInfo(2, SensorTypeInfo.SensorType.Vinsmart, SwitchType.VINSMART_DIMMER.type, getString(R.string.vsm_dimmer), R.drawable.ic_vinsmart_sensor, R.color.vinsmart_red))
        if (mListSensorInfo == null) return
        mSensorTypeAdapter?.setDatas(mListSensorInfo!!)
    }


    override fun isRightFromQrCode(type: String): Boolean {
        // Only these two thing types are accepted from a scanned code.
        return type == ThingType.VinsmartRgbController.type || type == ThingType.VinSmartDimmer.type
    }

    override fun onMatchType(type: String) {
        val service = QrCodeAddDeviceService.getInfoFromType(context, type)
        // A null result means QrCodeAddDeviceService gave no info for this type, so the user sees
        // an invalid-data alert instead of continuing.
        if (service == null) {
            AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.data_invalid))
        } else {
            checkOpenhabAvailable(service)
        }
    }
}

/*
 * Curtain version of the switch picker. It lists four curtain entries and accepts seven curtain
 * ThingType values from scanned QR codes. A tapped entry or an accepted code resolves to a
 * SensorTypeInfo and goes through the base class's gateway and openHAB check.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.adddevice.QrCodeAddDeviceService
import com.galrelia.smarthome.service.model.SensorTypeInfo
import com.galrelia.smarthome.service.model.SwitchType
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.utils.AppUtils

class CurtainConfigFragment: BaseAddSwitchFragment() {
    override fun getTitle(): String {
        return getString(R.string.list_curtain)
    }

    /**
     * Each entry pairs a SwitchType value with a display string, the shared Vinsmart icon and
     * colour. The entries are added in the order they appear in the list.
     */
    override fun getListSensors() {
        mListSensorInfo?.add(
            SensorTypeInfo(
                2, SensorTypeInfo.SensorType.Vinsmart, SwitchType.VINSMART_CUR1_NEW.type,
                getString(R.string.vsm_curtain_1), R.drawable.ic_vinsmart_sensor,
                R.color.vinsmart_red
            )
        )
        mListSensorInfo?.add(
            SensorTypeInfo(
                4, SensorTypeInfo.SensorType.Vinsmart, SwitchType.VINSMART_CUR2_NEW.type,
                getString(R.string.vsm_curtain_2), R.drawable.ic_vinsmart_sensor,
                R.color.vinsmart_red
            )
        )
        mListSensorInfo?.add(
            SensorTypeInfo(
                5, SensorTypeInfo.SensorType.Vinsmart, SwitchType.VINSMART_CUR1_SWITCH.type,
                getString(R.string.name_of_device_type_switch1_cur_scene), R.drawable.ic_vinsmart_sensor,
                R.color.vinsmart_red
            )
        )
        mListSensorInfo?.add(
            SensorTypeInfo(
                7, SensorTypeInfo.SensorType.Vinsmart, SwitchType.VINSMART_CUR2_SWITCH_NEW.type,
                getString(R.string.name_of_device_type_switch2_cur_scene), R.drawable.ic_vinsmart_sensor,
                R.color.vinsmart_red
            )
        )
        // If the list was never created, the adds above did nothing and the adapter keeps its
        // current data.
        mListSensorInfo ?: return
        mSensorTypeAdapter?.setDatas(mListSensorInfo!!)
    }

    /**
     * Only these seven types are accepted; any other type, including "", makes the base observer
     * ignore the QR result.
     */
    override fun isRightFromQrCode(type: String): Boolean =
        type == ThingType.Curtain1.type || type == ThingType.Curtain1New.type || type == ThingType.Curtain2Layer.type || type == ThingType.Curtain2LayerNew.type ||
                type == ThingType.CurtainSwitch2.type || type == ThingType.CurtainSwitch1New.type || type == ThingType.CurtainSwitch2New.type

    /**
     * Same steps as the base onMatchType: an unknown type shows a data-invalid alert, and a known
     * one goes to checkOpenhabAvailable.
     */
    override fun onMatchType(type: String) {
        val info = QrCodeAddDeviceService.getInfoFromType(context, type)
        if (info == null) {
            AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.data_invalid))
        } else {
            checkOpenhabAvailable(info)
        }
    }
}
